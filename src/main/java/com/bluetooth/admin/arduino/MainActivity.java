/*
 * Runs a landscape remote-control screen that turns button presses and, when enabled, phone tilt
 * into "$...#" command strings and broadcasts them for sending, while showing what comes back. The
 * Bluetooth switch, search button and spinner choose a device address. The connect button starts
 * MyService with that address, and MyService's broadcasts return through MyReceiver, which updates
 * the connect button and parses distance and volume readings. Static fields hold the connection
 * flag, the tilt state, the tilt switch and the speed level across all handlers. onCreate wires
 * views and listeners first, and onResume registers the receiver that hears connection results and
 * data.
 */
package com.bluetooth.admin.arduino;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MainActivity extends Activity
{
   Intent intent;

   // define button
   private Button mButtonRun,
                 mButtonRight,
                 mButtonBack,
                 mButtonLeft,
                 mButtonStop,
                 mButtonServoLeft,
                 mButtonServoMiddle,
                 mButtonServoRight,
                 mButtonLED,
                 mButtonFire,
                 mButtonBeep,
                 mButtonSing,
                 mButtonAdd,
                 mButtonReduce,
                 mButtonLevo,
                 mButtonDextro;
   MyService mService;
   IBinder serviceBinder;
   /***********broadcasting define**********/
   MyReceiver receiver;
   /**
    * Command codes shared with the service side. Codes 1 and 2 go out on the
    * "android.intent.action.cmd" broadcast. MyReceiver acts only on 3, 4 and 6 arriving on its own
    * action; any other code, or a missing one that Bundle.getInt reads as 0, is ignored.
    */
   static final int     CMD_STOP_SERVICE        = 1;  //stop service
   static final int     CMD_SEND_DATA           = 2;  //send data
   static final int     CMD_SYSTEM_EXIT         = 3;  //exit
   static final int     CMD_SHOW_TOAST          = 4;  //show toast
   static final int     CMD_CONNECT_BLUETOOTH   = 5;  //connect state
   static final int     CMD_RECEIVE_DATA        = 6;  //receive data
   
   /********* handle define*********/
   //show connect state
   private static final int msgShowConnect      = 1;
   /**
    * MyHandler has branches only for msgShowConnect and msgReceiveData, so a message with any
    * other what value, msgSendData included, falls to its default and does nothing.
    */
   private static final int msgReceiveData      = 2;
   private static final int msgSendData         = 3;

   /********define layout**********/
   TextView tvCSB;        //distance variable
   TextView tvVolume;     //voice variable
   TextView tvSpeed;
   /**
    * Shows the raw accelerometer readings, but only while tilt control is switched on, since the
    * sensor listener returns early otherwise.
    */
   TextView tvDuoji;
   private Switch bluetoothSwitch;
   private Button bluetoothSearch;
   private Switch switchWeight;
   private Spinner bluetoothList;
   private Button bluetoothConnect;
   private ArrayAdapter<String> adapter;
   private BluetoothAdapter bluetoothAdapter;
   /**
    * Set by the spinner's selection and passed as the "Mac" extra to MyService. While it is null,
    * the connect button only shows a toast asking for a search first.
    */
   private String strMacAddress;     //device Mac address
   /**
    * Backing list of the spinner adapter. Addresses are added and removed through adapter rather
    * than through this list directly.
    */
   private List<String> list = new ArrayList<String>();

   /**
    * Static, so it outlives a recreated activity instance. It is set only by MyReceiver's two
    * result strings and cleared by the disconnect click, and it decides whether the connect button
    * starts or stops the service.
    */
   private static boolean booleanConnect = false;    //bluetooth connect state
   /**
    * Speed level shown by tvSpeed. It starts at 0 and, after any add or reduce press, stays within
    * 1 to 3.
    */
   private static int g_speed = 0;			//speed data

    //Display a toast
   public void showToast(String str)
   {
       Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
   }

    //handler class
  private  static class MyHandler extends Handler
  {
     /**
      * A weak reference, so a queued message does not keep the activity alive; the class is static
      * for the same reason, since it then holds no implicit reference to the outer activity.
      */
     WeakReference<MainActivity> mActivity;

     MyHandler(MainActivity activity)
     {
        mActivity = new WeakReference<MainActivity>(activity);
     }
     @Override
     public void handleMessage(Message msg)
     {
         final MainActivity theActivity = mActivity.get();
         switch (msg.what)
         {
            // Toasts the text first, then re-enables the connect button and relabels it only when
            // the text equals one of the two fixed result strings; any other text leaves the
            // button as it is.
            case msgShowConnect:
                Toast.makeText(theActivity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                //connected
                if ("连接成功".equals(msg.obj.toString()))
                {
                    theActivity.bluetoothConnect.setEnabled(true);
                    theActivity.bluetoothConnect.setText("close");
                }
                else if ("连接失败".equals(msg.obj.toString()))
                {
                    theActivity.bluetoothConnect.setEnabled(true);
                    theActivity.bluetoothConnect.setText("connect");
                }
                break;
             case msgReceiveData:
                 // A frame is parsed only if a "$" occurs before the first "#": "$x#" passes,
                 // while "#x$" or a string without any "#" is skipped.
                 int start = msg.obj.toString().indexOf("$");
                 int end = msg.obj.toString().indexOf("#");

                 if((start>=0)&&(end>0)&&(end>start))
                 {
                     // Both searches start at index 23, so a string of 23 characters or fewer
                     // gives -1 for the comma and is skipped without error. The "#" found from
                     // index 23 on must also come after that comma.
                     if((msg.obj.toString().indexOf(",", 23)>=0)&&(msg.obj.toString().indexOf("#", 23)>msg.obj.toString().indexOf(",", 23)))
                     {
                         // The first 23 characters are skipped. The tail is read as
                         // "distance,volume#": a tail of "45,60#" shows 45 and 60. A tail without
                         // a comma before its '#' shows nothing.
                         String str = msg.obj.toString().substring(23);
                         // The first comma in str is the same comma found by the test above,
                         // shifted down by 23, so the volume slice always ends after it starts.
                         String strCSB = str.substring(0, str.indexOf(","));
                         String strVolume = str.substring(str.indexOf(",") + 1, str.indexOf("#"));

                         theActivity.tvCSB.setText(strCSB);
                         theActivity.tvVolume.setText(strVolume);
                     }
                 }
                 break;
            default:
                break;
         }
     }
  }

    //define a class inherits from BroadcastReceiver
    public class MyReceiver extends BroadcastReceiver
    {
        /**
         * Handles the service's reports on the action registered in onResume. Each branch reads
         * "cmd" from the extras again; a missing "cmd" yields 0, which matches no branch.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("android.intent.action.bluetooth.admin.bluetooth"))
            {
                Bundle bundle = intent.getExtras();

                //connection status
                if(bundle.getInt("cmd") == CMD_SHOW_TOAST)
                {
                    String str = bundle.getString("str");
                    showToast(str);

                    // The two result strings flip booleanConnect and re-enable the button that the
                    // connect click disabled. Any other text is only toasted and leaves the
                    // connection state unchanged.
                    if("connect success".equals(str))
                    {
                        booleanConnect = true;
                        bluetoothConnect.setEnabled(true);
                        bluetoothConnect.setText("close");
                    }
                    else if("connect failed".equals(str))
                    {
                        booleanConnect = false;
                        bluetoothConnect.setEnabled(true);
                        bluetoothConnect.setText("connect");
                    }
                }
                //exit
                else if(bundle.getInt("cmd") == CMD_SYSTEM_EXIT)
                {
                    // Ends the whole process rather than only this activity, so onDestroy and its
                    // unregistering do not run on this path.
                    System.exit(0);
                }
                //receive data
                else if(bundle.getInt("cmd") == CMD_RECEIVE_DATA)
                {
                    String strtemp = bundle.getString("str");
                    int start = strtemp.indexOf("$");
                    int end = strtemp.indexOf("#");

                    if((start>=0)&&(end>0)&&(end>start))
                    {
                        // Only text from index 23 on is read. A string whose only "#" lies before
                        // index 23 passes the "$"/"#" check above but fails here, because
                        // indexOf("#", 23) is then -1.
                        if((strtemp.indexOf(",", 23)>=0)&&(strtemp.indexOf("#", 23)>strtemp.indexOf(",", 23)))
                        {
                            //extern data
                            String str = strtemp.substring(23);
                            //distance data
                            String strCSB = str.substring(0, str.indexOf(","));
                            // volume data
                            String strVolume = str.substring(str.indexOf(",") + 1, str.indexOf("#"));

                            tvCSB.setText(strCSB);
                            tvVolume.setText(strVolume);
                        }
                    }
                }
            }
        }
    }

    //define the car's states
    public enum enCarState
    {
        /**
         * Drive states for tilt control. Each state sends a different first field in its command
         * string: enStop 0, enRun 1, enBack 2, enLeft 3, enRight 4.
         */
        enStop, enRun, enLeft, enRight, enBack
    }

    /**
     * Static and starts at enStop. Only the accelerometer listener changes it, and each branch
     * there fires only when the state differs, so tilting sends one command per change rather than
     * one per sensor event.
     */
    private static enCarState g_carstate = enCarState.enStop;

    /**
     * Read by the sensor listener to decide whether to act at all; written under rwlock by the
     * gravity switch.
     */
    private static boolean g_weightswitch = false;
    //handle definition
    private MyHandler myHandler = new MyHandler(this);

    /**
     * Its write lock is taken both around the tilt decision block and around each g_weightswitch
     * change, so a switch toggle and a decision in progress cannot interleave.
     */
    private ReadWriteLock  rwlock=new ReentrantReadWriteLock();

    //accelerometer listening
    final SensorEventListener myAccelerometerListener = new SensorEventListener()
    {
        //visit sensor data
        @Override
        public void onSensorChanged(SensorEvent sensorEvent)
        {
            //judge the sensor type
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER && g_weightswitch)
            {
                //visit x,y,z
                float X_lateral = sensorEvent.values[0];   //x
                float Y_longitudinal = sensorEvent.values[1]; //y
                float Z_vertical = sensorEvent.values[2]; //z
               
                //set to textview
                String str = String.format("X:%f, Y:%f, Z:%f", X_lateral, Y_longitudinal, Z_vertical);

                // The readings appear as six-decimal floats, for example "X:0.500000, Y:-1.200000,
                // Z:9.700000".
                tvDuoji.setText("Acme Arduino smart car_V1.0\r\n"+str);

                // The lock spans all five checks, so one event's state change, button colours and
                // command go out as a single unit relative to switch toggles.
                rwlock.writeLock().lock();

                //Stop
                if(!enCarState.enStop.equals(g_carstate))
                {
                    // Stop matches either of two ranges: 5<X<8.5 with -1<Y<2 and -1<Z<8.3, or
                    // -1<X<1 with -2<Y<2 and Z<-9. The && operators bind tighter than ||, so the
                    // second range forms one clause. For example X=6, Y=0, Z=5 stops the car
                    // unless it is already stopped.
                    if(((X_lateral > 5&&X_lateral<8.5) && (Y_longitudinal > -1&&Y_longitudinal<2) &&(Y_longitudinal > -2&&Y_longitudinal<2)&&(Z_vertical < 8.3&&Z_vertical>-1)) ||
                            (X_lateral >-1&&X_lateral<1)&&(Y_longitudinal >-2&&Y_longitudinal<2)&&(Z_vertical< -9))
                    {
                        // Highlights only the Stop button among the five drive buttons and clears
                        // the other four, then sends the all-zero command string.
                        g_carstate = enCarState.enStop;
                        mButtonRun.setBackgroundColor(Color.parseColor("#00000000"));
                        mButtonLeft.setBackgroundColor(Color.parseColor("#00000000"));
                        mButtonRight.setBackgroundColor(Color.parseColor("#00000000"));
                        mButtonBack.setBackgroundColor(Color.parseColor("#00000000"));
                        mButtonStop.setBackgroundColor(Color.parseColor("#CC000000"));

                        Log.e("Weight", "Stop");
                        SendBlueToothProtocol("$0,0,0,0,0,0,0,0,0,0,0,0,0#");
                    }
                }

                //run
                if(!enCarState.enRun.equals(g_carstate))
                {
                    // Run needs 0<X<5, -2<Y<2 and Z>7; for example X=3, Y=0, Z=9 matches and sends
                    // a first field of 1.
                    if((X_lateral > 0&&X_lateral<5)&&(Y_longitudinal < 2&&Y_longitudinal>-2)&&(Z_vertical > 7))
                    {
                        // g_carstate changes at once, so the checks that follow in this same event
                        // compare against the new state instead of the old one.
                        g_carstate = enCarState.enRun;
                        mButtonRun.setBackgroundColor(Color.parseColor("#CC000000"));
                        mButtonLeft.setBackgroundColor(Color.parseColor("#00000000"));
                        mButtonRight.setBackgroundColor(Color.parseColor("#00000000"));
                        mButtonBack.setBackgroundColor(Color.parseColor("#00000000"));
                        mButtonStop.setBackgroundColor(Color.parseColor("#00000000"));

                        SendBlueToothProtocol("$1,0,0,0,0,0,0,0,0,0,0,0,0#");
                        Log.e("Weight", "Run");
                    }
                }

                //Left
                if(!enCarState.enLeft.equals(g_carstate))
                {
                    // Left and right share 5<X<8 and differ only in Y, while Z is not tested.
                    // -7<Y<-3 gives left with first field 3; for example X=6, Y=-5 matches.
                    if((X_lateral > 5&&X_lateral<8)&&(Y_longitudinal < -3&&Y_longitudinal>-7))
                    {
                        g_carstate = enCarState.enLeft;
                        mButtonRun.setBackgroundColor(Color.parseColor("#00000000"));
                        mButtonLeft.setBackgroundColor(Color.parseColor("#CC000000"));
                        mButtonRight.setBackgroundColor(Color.parseColor("#00000000"));
                        mButtonBack.setBackgroundColor(Color.parseColor("#00000000"));
                        mButtonStop.setBackgroundColor(Color.parseColor("#00000000"));

                        SendBlueToothProtocol("$3,0,0,0,0,0,0,0,0,0,0,0,0#");
                        Log.e("Weight", "Left");
                    }
                }

                //Right
                if(!enCarState.enRight.equals(g_carstate))
                {
                    // Mirror of the left test on the positive side: 2<Y<7 gives right with first
                    // field 4. A Y value from -3 to 2 matches neither.
                    if((X_lateral > 5&&X_lateral<8)&&(Y_longitudinal > 2&&Y_longitudinal<7))
                    {
                        g_carstate = enCarState.enRight;
                        mButtonRun.setBackgroundColor(Color.parseColor("#00000000"));
                        mButtonLeft.setBackgroundColor(Color.parseColor("#00000000"));
                        mButtonRight.setBackgroundColor(Color.parseColor("#CC000000"));
                        mButtonBack.setBackgroundColor(Color.parseColor("#00000000"));
                        mButtonStop.setBackgroundColor(Color.parseColor("#00000000"));

                        SendBlueToothProtocol("$4,0,0,0,0,0,0,0,0,0,0,0,0#");
                        Log.e("Weight", "Right");
                    }
                }

                //Back
                if(!enCarState.enBack.equals(g_carstate))
                {
                    // Back needs X>8.5, -2<Y<2 and -5<Z<2.5, and sends first field 2; X=9, Y=0,
                    // Z=0 matches. Readings outside every range leave g_carstate and the buttons
                    // unchanged and send nothing.
                    if((X_lateral > 8.5)&&(Y_longitudinal < 2&&Y_longitudinal>-2)&&(Z_vertical < 2.5&&Z_vertical>-5))
                    {
                        g_carstate = enCarState.enBack;
                        mButtonRun.setBackgroundColor(Color.parseColor("#00000000"));
                        mButtonLeft.setBackgroundColor(Color.parseColor("#00000000"));
                        mButtonRight.setBackgroundColor(Color.parseColor("#00000000"));
                        mButtonBack.setBackgroundColor(Color.parseColor("#CC000000"));
                        mButtonStop.setBackgroundColor(Color.parseColor("#00000000"));

                        SendBlueToothProtocol("$2,0,0,0,0,0,0,0,0,0,0,0,0#");
                        Log.e("Weight", "Back");
                    }
                }
                rwlock.writeLock().unlock();
            }
        }

        // Accuracy changes are ignored; only new readings can change the drive state.
        @Override
        public void onAccuracyChanged(Sensor sensor, int i)
        {
        }
    };

    //SensorManager
    private SensorManager sm;
    
	/**
	 * Builds the screen and wires every listener. The touch listeners are attached whether or not
	 * Bluetooth exists, but the spinner adapter, the switches, search, connect and sensor
	 * registration happen only when a default adapter exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested once
        // content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Fixes landscape from the start; onConfigurationChanged requests it again whenever the
        // configuration changes.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		setContentView(R.layout.activity_main);

        //voice variable
        tvCSB = findViewById(R.id.textViewCSBLEN);
        tvVolume = findViewById(R.id.textViewVolumeValue);
        tvDuoji = findViewById(R.id.textViewduoji);
        bluetoothSwitch = findViewById(R.id.bluetoothswitch);     //bluetoo open switch
        bluetoothSearch = findViewById(R.id.buttonSearchBluetooth);  //search button
        bluetoothList = findViewById(R.id.list_bluetooth);           //listview
        bluetoothConnect = findViewById(R.id.buttonConnect);          //connect button
        switchWeight = findViewById(R.id.switchweight);               //gravity sensor switch
        tvSpeed = findViewById(R.id.textViewSpeed);                 //speed textview

        // One ButtonListener serves all sixteen buttons and dispatches on the view id.
        ButtonListener buttonListener = new ButtonListener();

        //register button
        mButtonRun = findViewById(R.id.button_run);
        mButtonBack = findViewById(R.id.button_back);
        mButtonLeft = findViewById(R.id.button_left);
        mButtonRight = findViewById(R.id.button_right);
        mButtonStop = findViewById(R.id.button_stop);

        mButtonLevo = findViewById(R.id.button_levo);
        mButtonDextro = findViewById(R.id.button_dextro);

        mButtonServoLeft = findViewById(R.id.button_ServoLeft);
        mButtonServoMiddle = findViewById(R.id.button_ServoMiddle);
        mButtonServoRight = findViewById(R.id.button_ServoRight);

        mButtonLED = findViewById(R.id.button_LED);
        mButtonFire = findViewById(R.id.button_Fire);
        mButtonBeep = findViewById(R.id.button_beep);
        mButtonSing = findViewById(R.id.button_sing);

        mButtonAdd = findViewById(R.id.button_add);
        mButtonReduce = findViewById(R.id.button_reduce);

        //register button changed listening
        mButtonRun.setOnTouchListener(buttonListener);
        mButtonBack.setOnTouchListener(buttonListener);
        mButtonLeft.setOnTouchListener(buttonListener);
        mButtonRight.setOnTouchListener(buttonListener);
        mButtonStop.setOnTouchListener(buttonListener);

        mButtonLevo.setOnTouchListener(buttonListener);
        mButtonDextro.setOnTouchListener(buttonListener);

        mButtonServoLeft.setOnTouchListener(buttonListener);
        mButtonServoMiddle.setOnTouchListener(buttonListener);
        mButtonServoRight.setOnTouchListener(buttonListener);

        mButtonLED.setOnTouchListener(buttonListener);
        mButtonFire.setOnTouchListener(buttonListener);
        mButtonBeep.setOnTouchListener(buttonListener);
        mButtonSing.setOnTouchListener(buttonListener);

        mButtonAdd.setOnTouchListener(buttonListener);
        mButtonReduce.setOnTouchListener(buttonListener);

        // getDefaultAdapter returns null on devices without Bluetooth, which is the only case that
        // skips the rest of the setup.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();     //get bluetooth adapter
        if (bluetoothAdapter ==null)
        {
            Toast.makeText(this, "未发现蓝牙设备", Toast.LENGTH_SHORT).show();
        }
        else
        {
            // Syncs the switch to the adapter's state. No change listener is set yet, so this
            // causes no enable request and no toast.
            if (bluetoothAdapter.isEnabled())      //if bluetooth open,Switch open
            {
                bluetoothSwitch.setChecked(true);
            }

            // The adapter is backed by list, and strMacAddress stays null until the spinner
            // reports a selection.
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            bluetoothList.setAdapter(adapter);
            bluetoothList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // The spinner lists the addresses themselves, so the selected item is the
                    // exact string later passed to MyService.
                    strMacAddress = adapter.getItem(position);
                    parent.setVisibility(View.VISIBLE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) { }
            });

            //bluetooth switch state
            bluetoothSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                {
                    if (b)
                    {
                        // Switching on only asks the system to enable Bluetooth through
                        // ACTION_REQUEST_ENABLE, while switching off calls disable() directly
                        // without asking.
                        if (!bluetoothAdapter.isEnabled())
                        {
                            Intent enableIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivity(enableIntent);
                        }
                        else
                        {
                            Toast.makeText(MainActivity.this, "Bluetooth is open", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        bluetoothAdapter.disable();
                        Toast.makeText(MainActivity.this, "Bluetooth is close", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Toggles tilt control. The flag changes under the write lock; the five drive buttons
            // are disabled while tilt is on and enabled again when it is off, and the other eleven
            // buttons stay usable either way.
            switchWeight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                {
                    if(b)
                    {
                        rwlock.writeLock().lock();
                        g_weightswitch = true;
                        rwlock.writeLock().unlock();

                        Toast.makeText(MainActivity.this, "gravity open", Toast.LENGTH_SHORT).show();

                        mButtonLeft.setEnabled(false);
                        mButtonRun.setEnabled(false);
                        mButtonBack.setEnabled(false);
                        mButtonRight.setEnabled(false);
                        mButtonStop.setEnabled(false);
                    }
                    else
                    {
                        rwlock.writeLock().lock();
                        g_weightswitch = false;
                        rwlock.writeLock().unlock();

                        Toast.makeText(MainActivity.this, "gravity close", Toast.LENGTH_SHORT).show();

                        mButtonLeft.setEnabled(true);
                        mButtonRun.setEnabled(true);
                        mButtonBack.setEnabled(true);
                        mButtonRight.setEnabled(true);
                        mButtonStop.setEnabled(true);
                    }
                }
            });

            bluetoothSearch.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    //If  no find bluetooth device,toast
                    if (bluetoothAdapter == null)
                    {
                        Toast.makeText(MainActivity.this, "No device find", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        if (!bluetoothAdapter.isEnabled())
                        {
                            Toast.makeText(MainActivity.this, "Bluetooth devcie is not open", Toast.LENGTH_SHORT).show();
                        }
                        Set<BluetoothDevice> pairedDevices=bluetoothAdapter.getBondedDevices();
                        //If already have a paired device
                        if (pairedDevices.size()>0)
                        {
                            // Removing each address before adding it keeps every bonded address
                            // listed once, however often search is pressed.
                            for (BluetoothDevice bluetoothDevice:pairedDevices)
                            {
                                adapter.remove(bluetoothDevice.getAddress());
                                adapter.add(bluetoothDevice.getAddress());
                            }
                        }
                        else
                        {
                            // With no bonded devices, discovery runs and mReceiver collects its
                            // ACTION_FOUND results and its end. It is registered once, until onDestroy.
                            Log.i("seach","hhhhhh");
                            // create an IntentFilter for ACTION_FOUND and ACTION_DISCOVERY_FINISHED
                            IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                            // register mReceiver
                            if (!mReceiverRegistered)
                            {
                                registerReceiver(mReceiver, intentFilter);
                                mReceiverRegistered = true;
                            }
                            // Discovery runs asynchronously: this call returns at once, and
                            // results arrive later through mReceiver.
                            bluetoothAdapter.startDiscovery();
                        }
                    }
                }
            });


            bluetoothConnect.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    //If no click on list,not connect,prompt user
                    if (strMacAddress==null)
                    {
                        Toast.makeText(MainActivity.this, "Please search device first!", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // A first click starts MyService with the chosen address and disables the
                        // button until MyReceiver gets a result string. A click while connected
                        // marks the link disconnected at once and broadcasts CMD_STOP_SERVICE
                        // without waiting for a reply.
                        if(!booleanConnect)
                        {
                            Intent intent = new Intent(MainActivity.this, MyService.class);
                            intent.putExtra("Mac", strMacAddress);
                            startService(intent);
                            bluetoothConnect.setEnabled(false);
                        }
                        else
                        {
                            booleanConnect = false;
                            bluetoothConnect.setText("connect");
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.cmd");
                            intent.putExtra("cmd", CMD_STOP_SERVICE);
                            sendBroadcast(intent);
                        }
                    }
                }
            });
         
            //get SensorManager class
            sm = (SensorManager)getSystemService(SENSOR_SERVICE);
            //register listening
            sm.registerListener(myAccelerometerListener,
                    sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
	}

	//keep landscape orientation on rotation
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Either reported orientation leads to the same landscape request, so every configuration
		// change asks for landscape again.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		}
		else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		}
	}
	
	/** Called when the activity is becoming visible to the user. */
    @Override
    protected void onStart()
    {
    	// It is called after onCreate

        super.onStart();
        // Only logs; no state is set up here.
        Log.i("OnStart", "Start");
			
    }
    
    /** Called when the activity is about to be destroyed. */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.i("onDestroy", "Destroy");
        // Releases the receiver last registered in onResume, the search receiver and the
        // accelerometer listener.
        if (receiver != null)
        {
        	//Cancel the broadcast
        	unregisterReceiver(receiver);
        }
        if (mReceiverRegistered)
        {
            unregisterReceiver(mReceiver);
        }
        // sm stays null without Bluetooth
        if (sm != null)
        {
            sm.unregisterListener(myAccelerometerListener);
        }
    }
    
    /** Called when the activity will start interacting with the user. */
    @Override
    protected void onResume() 
    { 
        super.onResume();
        Log.i("onResume", "Resume");

        //Drop the receiver registered by an earlier resume
        if (receiver != null)
        {
            unregisterReceiver(receiver);
        }
        //Create MyReceiver
        receiver = new MyReceiver();
        //Create IntentFilter
        IntentFilter filter = new IntentFilter();
        //Specify the response of the broadcast String
        filter.addAction("android.intent.action.bluetooth.admin.bluetooth");
        //In Activity registration Receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // On Android 13 and later, RECEIVER_NOT_EXPORTED keeps broadcasts of this action from
            // other apps from reaching MyReceiver.
            MainActivity.this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            // Before Android 13, only senders holding this app's signature permission get through.
            MainActivity.this.registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    //broadcast a protocol string to the service
    public void SendBlueToothProtocol(String value)
    {
        // Wraps the string in a CMD_SEND_DATA broadcast on "android.intent.action.cmd", the same
        // action the disconnect click uses. The byte extra is always 0 and the text goes in
        // "value". Every command string in this class is "$", thirteen comma-separated digits and
        // "#".
        Intent intent = new Intent();
        intent.setAction("android.intent.action.cmd");
        intent.putExtra("cmd", CMD_SEND_DATA);
        intent.putExtra("command",(byte) 0x00);
        intent.putExtra("value", value);
        sendBroadcast(intent);
    }

	/**
	 * Drives the car by press and hold: ACTION_DOWN highlights the button and sends its command.
	 * The four direction buttons and the two rotate buttons send the all-zero string again on
	 * ACTION_UP, and Stop sends it on ACTION_DOWN.
	 */
	class ButtonListener implements View.OnClickListener, View.OnTouchListener
	{

		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.button_run)
			{
			}
		}

		// need to judge the key's state(touch, relieved)
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Returns false for every view, so the touch is not consumed and the button's own
			// handling, such as its pressed state, still runs.
			switch (v.getId())
			{
				case R.id.button_run:
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						mButtonRun.setBackgroundColor(Color.parseColor("#00000000"));
						// Releasing Run sends the all-zero string, so its command lasts only while
						// the button is held; Left, Right, Back, Levo and Dextro do the same.
						SendBlueToothProtocol("$0,0,0,0,0,0,0,0,0,0,0,0,0#");
					}
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						// A press sets this button's highlight and clears the Left and Right
						// highlights.
						mButtonRun.setBackgroundColor(Color.parseColor("#CC0000"));
						mButtonLeft.setBackgroundColor(Color.parseColor("#00000000"));
						mButtonRight.setBackgroundColor(Color.parseColor("#00000000"));
						SendBlueToothProtocol("$1,0,0,0,0,0,0,0,0,0,0,0,0#");

					}
					break;

				case R.id.button_left:
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						mButtonLeft.setBackgroundColor(Color.parseColor("#00000000"));
						SendBlueToothProtocol("$0,0,0,0,0,0,0,0,0,0,0,0,0#");

					}
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						mButtonLeft.setBackgroundColor(Color.parseColor("#CC0000"));
						mButtonRight.setBackgroundColor(Color.parseColor("#00000000"));
						SendBlueToothProtocol("$3,0,0,0,0,0,0,0,0,0,0,0,0#");

					}
					break;

				// Stop sends the all-zero string when pressed rather than when released; release
				// only clears its colour.
				case R.id.button_stop:
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						mButtonStop.setBackgroundColor(Color.parseColor("#00000000"));
					}
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						mButtonStop.setBackgroundColor(Color.parseColor("#CC0000"));
						mButtonLeft.setBackgroundColor(Color.parseColor("#00000000"));
						mButtonRight.setBackgroundColor(Color.parseColor("#00000000"));
						SendBlueToothProtocol("$0,0,0,0,0,0,0,0,0,0,0,0,0#");

					}
					break;

				case R.id.button_right:
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						mButtonRight.setBackgroundColor(Color.parseColor("#00000000"));
						SendBlueToothProtocol("$0,0,0,0,0,0,0,0,0,0,0,0,0#");

					}
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						mButtonRight.setBackgroundColor(Color.parseColor("#CC0000"));
						mButtonLeft.setBackgroundColor(Color.parseColor("#00000000"));
						SendBlueToothProtocol("$4,0,0,0,0,0,0,0,0,0,0,0,0#");

					}
					break;

				case R.id.button_back:
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						mButtonBack.setBackgroundColor(Color.parseColor("#00000000"));
						SendBlueToothProtocol("$0,0,0,0,0,0,0,0,0,0,0,0,0#");

					}
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						mButtonBack.setBackgroundColor(Color.parseColor("#CC0000"));
						mButtonLeft.setBackgroundColor(Color.parseColor("#00000000"));
						mButtonRight.setBackgroundColor(Color.parseColor("#00000000"));
						SendBlueToothProtocol("$2,0,0,0,0,0,0,0,0,0,0,0,0#");

					}
					break;

				case R.id.button_levo:
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						mButtonLevo.setBackgroundColor(Color.parseColor("#00000000"));
						SendBlueToothProtocol("$0,0,0,0,0,0,0,0,0,0,0,0,0#");

					}
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						mButtonLevo.setBackgroundColor(Color.parseColor("#CC0000"));
						mButtonLeft.setBackgroundColor(Color.parseColor("#00000000"));
						mButtonRight.setBackgroundColor(Color.parseColor("#00000000"));

						// Levo and dextro use the second field, 1 for levo and 2 for dextro, and
						// keep the first field at 0.
						SendBlueToothProtocol("$0,1,0,0,0,0,0,0,0,0,0,0,0#");
					}
					break;

				case R.id.button_dextro:
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						mButtonDextro.setBackgroundColor(Color.parseColor("#00000000"));
						SendBlueToothProtocol("$0,0,0,0,0,0,0,0,0,0,0,0,0#");

					}
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						mButtonDextro.setBackgroundColor(Color.parseColor("#CC0000"));
						mButtonLeft.setBackgroundColor(Color.parseColor("#00000000"));
						mButtonRight.setBackgroundColor(Color.parseColor("#00000000"));
						SendBlueToothProtocol("$0,2,0,0,0,0,0,0,0,0,0,0,0#");
					}
					break;

				// From here on, release only clears the colour, so the press command is not
				// followed by an all-zero string. ServoLeft sets field 6, ServoMiddle field 11 and
				// ServoRight field 7.
				case R.id.button_ServoLeft:
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						mButtonServoLeft.setBackgroundColor(Color.parseColor("#00000000"));

					}
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						mButtonServoLeft.setBackgroundColor(Color.parseColor("#CC0000"));
						mButtonLeft.setBackgroundColor(Color.parseColor("#00000000"));
						mButtonRight.setBackgroundColor(Color.parseColor("#00000000"));
						SendBlueToothProtocol("$0,0,0,0,0,1,0,0,0,0,0,0,0#");

					}
					break;

				case R.id.button_ServoMiddle:
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						mButtonServoMiddle.setBackgroundColor(Color.parseColor("#00000000"));

					}
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						mButtonServoMiddle.setBackgroundColor(Color.parseColor("#CC0000"));
						mButtonLeft.setBackgroundColor(Color.parseColor("#00000000"));
						mButtonRight.setBackgroundColor(Color.parseColor("#00000000"));
						SendBlueToothProtocol("$0,0,0,0,0,0,0,0,0,0,1,0,0#");

					}
					break;

				case R.id.button_ServoRight:
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						mButtonServoRight.setBackgroundColor(Color.parseColor("#00000000"));

					}
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						mButtonServoRight.setBackgroundColor(Color.parseColor("#CC0000"));
						mButtonLeft.setBackgroundColor(Color.parseColor("#00000000"));
						mButtonRight.setBackgroundColor(Color.parseColor("#00000000"));
						SendBlueToothProtocol("$0,0,0,0,0,0,1,0,0,0,0,0,0#");

					}
					break;

				case R.id.button_LED:
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						mButtonLED.setBackgroundColor(Color.parseColor("#00000000"));

					}
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						mButtonLED.setBackgroundColor(Color.parseColor("#CC0000"));
						mButtonLeft.setBackgroundColor(Color.parseColor("#00000000"));
						mButtonRight.setBackgroundColor(Color.parseColor("#00000000"));
						// LED sets field 9; Fire, below, sets field 10.
						SendBlueToothProtocol("$0,0,0,0,0,0,0,0,1,0,0,0,0#");
					}
					break;

				case R.id.button_Fire:
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						mButtonFire.setBackgroundColor(Color.parseColor("#00000000"));

					}
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						mButtonFire.setBackgroundColor(Color.parseColor("#CC0000"));
						mButtonLeft.setBackgroundColor(Color.parseColor("#00000000"));
						mButtonRight.setBackgroundColor(Color.parseColor("#00000000"));
						SendBlueToothProtocol("$0,0,0,0,0,0,0,0,0,1,0,0,0#");

					}
					break;

				case R.id.button_beep:
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						mButtonBeep.setBackgroundColor(Color.parseColor("#00000000"));

					}
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						mButtonBeep.setBackgroundColor(Color.parseColor("#CC0000"));
						mButtonLeft.setBackgroundColor(Color.parseColor("#00000000"));
						mButtonRight.setBackgroundColor(Color.parseColor("#00000000"));
						// Beep sets field 3 and Sing sets field 8.
						SendBlueToothProtocol("$0,0,1,0,0,0,0,0,0,0,0,0,0#");

					}
					break;

				case R.id.button_sing:
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						mButtonSing.setBackgroundColor(Color.parseColor("#00000000"));

					}
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						mButtonSing.setBackgroundColor(Color.parseColor("#CC0000"));
						mButtonLeft.setBackgroundColor(Color.parseColor("#00000000"));
						mButtonRight.setBackgroundColor(Color.parseColor("#00000000"));
						SendBlueToothProtocol("$0,0,0,0,0,0,0,1,0,0,0,0,0#");

					}
					break;

				case R.id.button_add:
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						mButtonAdd.setBackgroundColor(Color.parseColor("#00000000"));

					}
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						mButtonAdd.setBackgroundColor(Color.parseColor("#CC0000"));
						mButtonLeft.setBackgroundColor(Color.parseColor("#00000000"));
						mButtonRight.setBackgroundColor(Color.parseColor("#00000000"));
						// Add sets field 4 and Reduce sets field 5, each on every press.
						SendBlueToothProtocol("$0,0,0,1,0,0,0,0,0,0,0,0,0#");

						// The level rises by one per press and caps at 3; from 3, a press still
						// sends the command, but the level stays at 3.
						g_speed++;
						if(g_speed>3)
						{
							g_speed = 3;
						}
						SwitchSpeedPic(g_speed);
					}
					break;
				case R.id.button_reduce:
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						mButtonReduce.setBackgroundColor(Color.parseColor("#00000000"));

					}
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						mButtonReduce.setBackgroundColor(Color.parseColor("#CC0000"));
						mButtonLeft.setBackgroundColor(Color.parseColor("#00000000"));
						mButtonRight.setBackgroundColor(Color.parseColor("#00000000"));
						SendBlueToothProtocol("$0,0,0,0,1,0,0,0,0,0,0,0,0#");

						// Reducing from 1 gives 0, which is reset to 1, so the level never drops
						// below 1. From the starting 0, a first reduce also lands on 1.
						g_speed--;
						if(g_speed<=0)
						{
							g_speed = 1;
						}
						SwitchSpeedPic(g_speed);
					}
					break;
				default:
					break;
			}
			return false;
		}

	}

    //switch speed display status
    private void SwitchSpeedPic(int speed)
    {
        // Levels 0 to 3 each pick their own drawable; any other value shows the same drawable as
        // level 0.
        switch(speed)
        {
            case 0:
                Drawable speedPic0 = getResources().getDrawable(R.drawable.speed0);
                // Bounds are needed because setCompoundDrawables draws with the drawable's own
                // bounds; here they are set to its minimum size.
                speedPic0.setBounds(0, 0, speedPic0.getMinimumWidth(), speedPic0.getMinimumHeight());
                tvSpeed.setCompoundDrawables(speedPic0, null, null, null);
                break;
            case 1:
                Drawable speedPic1 = getResources().getDrawable(R.drawable.speed40);
                speedPic1.setBounds(0, 0, speedPic1.getMinimumWidth(), speedPic1.getMinimumHeight());
                tvSpeed.setCompoundDrawables(speedPic1, null, null, null);
                break;
            case 2:
                Drawable speedPic2 = getResources().getDrawable(R.drawable.speed80);
                speedPic2.setBounds(0, 0, speedPic2.getMinimumWidth(), speedPic2.getMinimumHeight());
                tvSpeed.setCompoundDrawables(speedPic2, null, null, null);
                break;
            case 3:
                Drawable speedPic3 = getResources().getDrawable(R.drawable.speed110);
                speedPic3.setBounds(0, 0, speedPic3.getMinimumWidth(), speedPic3.getMinimumHeight());
                tvSpeed.setCompoundDrawables(speedPic3, null, null, null);
                break;
            default:
                Drawable speedPic = getResources().getDrawable(R.drawable.speed0);
                speedPic.setBounds(0, 0, speedPic.getMinimumWidth(), speedPic.getMinimumHeight());
                tvSpeed.setCompoundDrawables(speedPic, null, null, null);
                break;
        }
    }

    /*************** Broadcast settings *******************/
    private boolean mReceiverRegistered = false;
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered for ACTION_FOUND and ACTION_DISCOVERY_FINISHED by the search button, when no
            // bonded devices exist.
            Log.e("fond:","mReceiver");
            //收到的广播类型
            String action = intent.getAction();
            //发现设备的广播
            if(BluetoothDevice.ACTION_FOUND.equals(action))
            {
                //从intent中获取设备
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                //判断是否配对过
                if(device.getBondState() != BluetoothDevice.BOND_BONDED)
                {
                    //添加到列表
                    adapter.add(device.getAddress());
                }
            }
            //搜索完成的广播
            else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                // Only an empty spinner is reported; the addresses found stay listed so the user
                // can select one.
                Log.e("fond:","ACTION_DISCOVERY_FINISHED");
                //如果列表为空
                if(adapter.getCount() == 0)
                {
                    Toast.makeText(MainActivity.this, "No search device", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
}
