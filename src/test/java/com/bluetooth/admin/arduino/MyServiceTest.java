/*
 * End-to-end Robolectric tests running MainActivity against a real MyService over the shadow
 * Bluetooth socket. setUp makes the car a bonded device and takes the socket that the shadow will
 * hand the service, so the test can read what was sent and feed replies. connect() goes through
 * search, selection and the connect button, then starts the service from the intent the activity
 * recorded. Because the service connects and reads on its own thread, results reach the activity
 * only after broadcasts are idled on the main looper, which await() does.
 */
package com.bluetooth.admin.arduino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.DataInputStream;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest
{
    private static final String ADDRESS = "00:11:22:33:44:01";

    private BluetoothSocket socket;
    private MainActivity activity;
    private Button connect;

    @Before
    public void setUp() throws Exception
    {
        MainActivityTest.resetStatics();
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice car = bluetooth.getRemoteDevice(ADDRESS);
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(car));
        // the one socket that the shadow hands out for the car
        socket = car.createRfcommSocketToServiceRecord(MyService.SPP_UUID);
        activity = MainActivityTest.launch().get();
        connect = activity.findViewById(R.id.buttonConnect);
    }

    private static void await(BooleanSupplier done) throws InterruptedException
    {
        // Polls up to 500 times at 10 ms, about five seconds. It returns quietly on timeout,
        // leaving the next assert to fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            // Delivers broadcasts the service thread has posted, such as the connect toast and
            // data frames.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Picks the car in the list, presses connect and hands the start to the service as the host does.
    private ServiceController<MyService> connect() throws Exception
    {
        activity.findViewById(R.id.buttonSearchBluetooth).performClick();
        ((Spinner) activity.findViewById(R.id.list_bluetooth)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        connect.performClick();
        // The button stays disabled until the service reports success or failure.
        assertFalse(connect.isEnabled());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ADDRESS, start.getStringExtra("Mac"));
        // Creates the service and delivers the recorded intent with flags 0 and start id 1.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, start).create().startCommand(0, 1);
        // Either result re-enables the button, so this waits for the connect thread to finish.
        await(() -> connect.isEnabled());
        return service;
    }

    @Test
    public void connectDriveReceiveAndClose() throws Exception
    {
        connect.performClick();
        // Pressing connect before any search only toasts.
        assertEquals("Please search device first!", ShadowToast.getTextOfLatestToast());

        ServiceController<MyService> service = connect();
        assertEquals("connect success", ShadowToast.getTextOfLatestToast());
        assertEquals("close", connect.getText().toString());

        MainActivityTest.touch(activity.findViewById(R.id.button_run), MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idle();
        // 27 bytes is the length of one frame: '$', 13 digits, 12 commas and '#'.
        byte[] sent = new byte[27];
        // readFully blocks until all 27 bytes the service wrote are available.
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(sent);
        assertEquals("$1,0,0,0,0,0,0,0,0,0,0,0,0#", new String(sent));

        // a frame without the volume field shows nothing
        shadowOf(socket).getInputStreamFeeder().write("$0,0,0,0,0,0,0,0,0,0,0,45#$0,0,0,0,0,0,0,0,0,0,0,45,60#".getBytes());
        TextView distance = activity.findViewById(R.id.textViewCSBLEN);
        // Both frames carry 45 as their 12th field; only the second has the 13th field, 60.
        await(() -> "45".equals(distance.getText().toString()));
        assertEquals("60", ((TextView) activity.findViewById(R.id.textViewVolumeValue)).getText().toString());

        connect.performClick();
        // Pressing the button again closes the link and resets its label.
        assertEquals("connect", connect.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // The activity's stop command reaches the service only after the looper delivers it.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Destroying the service closes the socket.
        assertFalse(socket.isConnected());
    }

    @Test
    public void failedConnectEnablesConnectAgain() throws Exception
    {
        // A closed socket makes the service's connect() throw, so the failure path runs.
        socket.close();
        ServiceController<MyService> service = connect();
        assertEquals("connect failed", ShadowToast.getTextOfLatestToast());
        assertEquals("connect", connect.getText().toString());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
