/*
 * Runs the Bluetooth serial link as a started service with no binding. onStartCommand hands the
 * address to a background thread, which connects, reports the outcome and then reads framed text
 * until the stream ends. Outgoing commands arrive on the main thread through CommandReceiver,
 * which writes to the socket that the thread published. onDestroy unregisters the receiver and
 * closes the socket, which is the only way the read loop is stopped from outside.
 */
package com.bluetooth.admin.arduino;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Holds the Bluetooth link to the car. MainActivity starts it with the device address in "Mac" and
 * talks to it only by broadcasts: commands come in on "android.intent.action.cmd", and the connect
 * result and each "$...#" frame from the car go back on the activity's action.
 */
public class MyService extends Service
{
    //serial port profile
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Set by the connect thread, used by the receiver on the main thread.
    private volatile BluetoothSocket socket;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * service.
     */
    private CommandReceiver cmdReceiver;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Started-only service: binding is not supported, and clients must use startService plus
        // broadcasts.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        cmdReceiver = new CommandReceiver();
        IntentFilter filter = new IntentFilter("android.intent.action.cmd");
        // From Android 13 a runtime receiver must declare whether it is exported. Older versions
        // get a package-scoped permission, so only holders of that permission can send it
        // commands.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(cmdReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(cmdReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String mac = intent.getStringExtra("Mac");
        // connect() blocks, so the link is opened and then read on its own thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                connectAndRead(mac);
            }
        }).start();
        // If the process is killed, the service is not recreated until someone starts it again
        // explicitly.
        return START_NOT_STICKY;
    }

    private void connectAndRead(String mac)
    {
        InputStream in;
        try
        {
            // The socket is published before connect() completes, so onDestroy can close it while
            // connect is still blocking.
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                    .createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            in = socket.getInputStream();
        }
        catch (IOException e)
        {
            sendToActivity(MainActivity.CMD_SHOW_TOAST, "connect failed");
            // Ends the service; onDestroy then unregisters the receiver and closes the unconnected
            // socket.
            stopSelf();
            return;
        }
        sendToActivity(MainActivity.CMD_SHOW_TOAST, "connect success");

        // A frame runs from '$' to '#'. Bytes outside a frame are dropped.
        StringBuilder frame = new StringBuilder();
        try
        {
            int c;
            while ((c = in.read()) != -1)
            {
                if (c == '$')
                {
                    // Starts a new frame, discarding any partial or junk bytes gathered so far.
                    frame.setLength(0);
                }
                frame.append((char) c);
                if (c == '#')
                {
                    // Checks that the frame really began with '$'. For example, "ab$1#" sends
                    // "$1#", while "ab#" is dropped because its first char is 'a'.
                    if (frame.charAt(0) == '$')
                    {
                        sendToActivity(MainActivity.CMD_RECEIVE_DATA, frame.toString());
                    }
                    frame.setLength(0);
                }
            }
        }
        catch (IOException e)
        {
            //link closed
            Log.i("MyService", "read ended: " + e.getMessage());
        }
    }

    /**
     * Safe to call from the connect thread. The activity reads "cmd" to pick toast or data
     * handling and "str" for the text.
     */
    private void sendToActivity(int cmd, String str)
    {
        Intent intent = new Intent("android.intent.action.bluetooth.admin.bluetooth");
        intent.putExtra("cmd", cmd);
        intent.putExtra("str", str);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy()
    {
        // Unregistered first, so no command can reach a socket that is being closed.
        unregisterReceiver(cmdReceiver);
        if (socket != null)
        {
            try
            {
                // Closing also makes the blocking in.read() on the connect thread throw, which
                // ends connectAndRead.
                socket.close();
            }
            catch (IOException e)
            {
                Log.e("MyService", "close failed", e);
            }
        }
        super.onDestroy();
    }

    //commands from MainActivity
    private class CommandReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int cmd = intent.getIntExtra("cmd", 0);
            if (cmd == MainActivity.CMD_SEND_DATA)
            {
                // Read once into a local, because the connect thread may replace the volatile
                // field between the check and the write.
                BluetoothSocket link = socket;
                // The socket exists before connect() finishes; commands sent in that window, or
                // after a failure, are silently dropped.
                if (link != null && link.isConnected())
                {
                    try
                    {
                        // The text is encoded with the platform default charset, and the write
                        // runs on the main thread.
                        link.getOutputStream().write(intent.getStringExtra("value").getBytes());
                    }
                    catch (IOException e)
                    {
                        Log.e("MyService", "send failed", e);
                    }
                }
            }
            else if (cmd == MainActivity.CMD_STOP_SERVICE)
            {
                stopSelf();
            }
        }
    }
}
