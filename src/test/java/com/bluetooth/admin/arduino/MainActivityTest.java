/*
 * Robolectric tests that drive MainActivity through its views, a shadow accelerometer and the
 * shadow Bluetooth adapter. Each check reads the broadcast log for CMD_SEND_DATA intents on
 * "android.intent.action.cmd", whose "value" is a 13-field "$...#" frame. The helpers
 * resetStatics, launch, frames and touch are static so that MyServiceTest can reuse them. Each
 * test first calls frames() to discard whatever the launch broadcast, then compares the frames its
 * own input produced.
 */
package com.bluetooth.admin.arduino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private static final String ZERO = "$0,0,0,0,0,0,0,0,0,0,0,0,0#";

    private Application app;
    private BluetoothAdapter bluetooth;
    private Sensor accelerometer;

    // Robolectric keeps MainActivity's statics from one test to the next.
    static void resetStatics() throws Exception
    {
        // Names must match MainActivity's declared statics exactly; a rename makes
        // getDeclaredField throw and every setUp fail.
        Object[][] values = {{"booleanConnect", false}, {"g_speed", 0},
                {"g_carstate", MainActivity.enCarState.enStop}, {"g_weightswitch", false}};
        for (Object[] value : values)
        {
            Field field = MainActivity.class.getDeclaredField((String) value[0]);
            field.setAccessible(true);
            // A null receiver works because the fields are static, and the boxed values are
            // unwrapped for the int and boolean fields.
            field.set(null, value[1]);
        }
    }

    @Before
    public void setUp() throws Exception
    {
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        bluetooth = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts enabled, so a launch shows the switch checked unless a test turns it
        // off first.
        shadowOf(bluetooth).setEnabled(true);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registers an accelerometer with the shadow SensorManager so the activity finds one, and
        // so tilt() has listeners to reach.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
    }

    // Starts the app the way the launcher does.
    static ActivityController<MainActivity> launch()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher entry ever points away from MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() runs create, start, resume and makes the window visible, so views can be touched
        // straight away.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    // The frames broadcast since the last call.
    static List<String> frames()
    {
        List<String> frames = new ArrayList<String>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
        {
            if ("android.intent.action.cmd".equals(intent.getAction())
                    && intent.getIntExtra("cmd", 0) == MainActivity.CMD_SEND_DATA)
            {
                frames.add(intent.getStringExtra("value"));
            }
        }
        // Clearing the log makes each call return only what arrived since the previous call.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        return frames;
    }

    static void touch(View view, int action)
    {
        // A single event at (1,1), inside any laid-out view, with zero down and event times.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    private static int colour(View view)
    {
        // Throws ClassCastException if the view's background is not a plain colour drawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private void tilt(float x, float y, float z)
    {
        // Delivers one synchronous reading to every registered accelerometer listener.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
    }

    @Test
    public void startShowsLayoutAndAdapterState()
    {
        MainActivity activity = launch().get();
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(((Switch) activity.findViewById(R.id.bluetoothswitch)).isChecked());

        shadowOf(bluetooth).setEnabled(false);
        // A second launch with the adapter off shows the switch unchecked.
        assertFalse(((Switch) launch().get().findViewById(R.id.bluetoothswitch)).isChecked());

        // Without an adapter a toast says so, and the drive buttons still send.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ShadowToast.reset();
        activity = launch().get();
        // Exactly one toast at launch, the one reporting that no adapter exists.
        assertEquals(1, ShadowToast.shownToastCount());
        frames();
        touch(activity.findViewById(R.id.button_run), MotionEvent.ACTION_DOWN);
        // ACTION_DOWN alone sends only the run frame. The stop frame would come with ACTION_UP.
        assertEquals(Arrays.asList("$1,0,0,0,0,0,0,0,0,0,0,0,0#"), frames());
    }

    @Test
    public void bluetoothSwitchClosesAndAsksToOpen()
    {
        MainActivity activity = launch().get();
        Switch bluetoothSwitch = activity.findViewById(R.id.bluetoothswitch);

        bluetoothSwitch.setChecked(false);
        assertFalse(bluetooth.isEnabled());
        assertEquals("Bluetooth is close", ShadowToast.getTextOfLatestToast());

        bluetoothSwitch.setChecked(true);
        // Turning the switch on while the adapter is off asks the system to enable it, rather than
        // doing so directly.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        bluetoothSwitch.setChecked(false);
        shadowOf(bluetooth).setEnabled(true);
        bluetoothSwitch.setChecked(true);
        // With the adapter already on, turning the switch on only toasts.
        assertEquals("Bluetooth is open", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchListsPairedDevicesOnce()
    {
        shadowOf(bluetooth).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(
                ShadowBluetoothDevice.newInstance("00:11:22:33:44:01"),
                ShadowBluetoothDevice.newInstance("00:11:22:33:44:02"))));
        shadowOf(bluetooth).setEnabled(false);
        MainActivity activity = launch().get();
        View search = activity.findViewById(R.id.buttonSearchBluetooth);

        search.performClick();
        assertEquals("Bluetooth devcie is not open", ShadowToast.getTextOfLatestToast());
        search.performClick();
        Spinner list = activity.findViewById(R.id.list_bluetooth);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++)
        {
            items.add((String) list.getItemAtPosition(i));
        }
        // The bonded set is a HashSet with no fixed order, so items are sorted before comparing.
        // Getting exactly two entries after two clicks shows that no address is added twice.
        Collections.sort(items);
        assertEquals(Arrays.asList("00:11:22:33:44:01", "00:11:22:33:44:02"), items);
    }

    @Test
    public void searchWithoutPairedDevicesDiscovers()
    {
        MainActivity activity = launch().get();
        Spinner list = activity.findViewById(R.id.list_bluetooth);
        activity.findViewById(R.id.buttonSearchBluetooth).performClick();
        // With no bonded devices, search falls back to discovery.
        assertTrue(bluetooth.isDiscovering());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Idling the main looper delivers the broadcast to the activity's registered receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No search device", ShadowToast.getTextOfLatestToast());

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:33:44:09")));
        shadowOf(Looper.getMainLooper()).idle();
        // A found device is added to the list even after the finished toast.
        assertEquals(1, list.getCount());
        assertEquals("00:11:22:33:44:09", list.getItemAtPosition(0));
    }

    @Test
    public void driveButtonsSendWhilePressed()
    {
        MainActivity activity = launch().get();
        int[] buttons = {R.id.button_run, R.id.button_back, R.id.button_left, R.id.button_right,
                R.id.button_levo, R.id.button_dextro};
        // Drive buttons set the first field to 1-4 and the rotation buttons set the second field
        // to 1 or 2.
        String[] sent = {"$1,0,0,0,0,0,0,0,0,0,0,0,0#", "$2,0,0,0,0,0,0,0,0,0,0,0,0#",
                "$3,0,0,0,0,0,0,0,0,0,0,0,0#", "$4,0,0,0,0,0,0,0,0,0,0,0,0#",
                "$0,1,0,0,0,0,0,0,0,0,0,0,0#", "$0,2,0,0,0,0,0,0,0,0,0,0,0#"};
        frames();
        for (int i = 0; i < buttons.length; i++)
        {
            View button = activity.findViewById(buttons[i]);
            touch(button, MotionEvent.ACTION_DOWN);
            assertEquals(Color.parseColor("#CC0000"), colour(button));
            touch(button, MotionEvent.ACTION_UP);
            // Each press sends its frame and each release sends ZERO, giving exactly two frames
            // per button.
            assertEquals(Arrays.asList(sent[i], ZERO), frames());
        }

        View stop = activity.findViewById(R.id.button_stop);
        touch(stop, MotionEvent.ACTION_DOWN);
        touch(stop, MotionEvent.ACTION_UP);
        // Stop sends only the ZERO frame in total, even though it gets both a down and an up
        // event.
        assertEquals(Arrays.asList(ZERO), frames());
    }

    @Test
    public void optionButtonsSendOnceOnPress()
    {
        MainActivity activity = launch().get();
        int[] buttons = {R.id.button_beep, R.id.button_ServoLeft, R.id.button_ServoRight, R.id.button_sing,
                R.id.button_LED, R.id.button_Fire, R.id.button_ServoMiddle};
        // each sets its own field to 1: beep 3rd, servo left 6th, ... servo middle 11th
        int[] field = {2, 5, 6, 7, 8, 9, 10};
        frames();
        for (int i = 0; i < buttons.length; i++)
        {
            // A fresh list of 13 zeros each pass. For example, beep at index 2 gives
            // "$0,0,1,0,0,0,0,0,0,0,0,0,0#".
            String[] sent = "0,0,0,0,0,0,0,0,0,0,0,0,0".split(",");
            sent[field[i]] = "1";
            touch(activity.findViewById(buttons[i]), MotionEvent.ACTION_DOWN);
            touch(activity.findViewById(buttons[i]), MotionEvent.ACTION_UP);
            // One frame per press-and-release, which shows that the release sends nothing.
            assertEquals(Arrays.asList("$" + String.join(",", sent) + "#"), frames());
        }
    }

    @Test
    public void speedStaysBetweenOneAndThree()
    {
        MainActivity activity = launch().get();
        TextView speed = activity.findViewById(R.id.textViewSpeed);
        frames();
        for (int i = 0; i < 4; i++)
        {
            touch(activity.findViewById(R.id.button_add), MotionEvent.ACTION_DOWN);
        }
        // Four presses still leave the top icon, so the level is clamped at three, yet all four
        // presses send the fourth-field frame.
        assertEquals(R.drawable.speed110, shadowOf(speed.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(Collections.nCopies(4, "$0,0,0,1,0,0,0,0,0,0,0,0,0#"), frames());

        touch(activity.findViewById(R.id.button_reduce), MotionEvent.ACTION_DOWN);
        // One step down from three shows speed80.
        assertEquals(R.drawable.speed80, shadowOf(speed.getCompoundDrawables()[0]).getCreatedFromResId());
        for (int i = 0; i < 2; i++)
        {
            touch(activity.findViewById(R.id.button_reduce), MotionEvent.ACTION_DOWN);
        }
        // Two more steps go to one and then hold there, still sending a frame each time: three
        // reduce frames in total.
        assertEquals(R.drawable.speed40, shadowOf(speed.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(Collections.nCopies(3, "$0,0,0,0,1,0,0,0,0,0,0,0,0#"), frames());
    }

    @Test
    public void tiltDrivesOncePerBand()
    {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        Switch gravity = activity.findViewById(R.id.switchweight);
        View run = activity.findViewById(R.id.button_run);

        tilt(2, 0, 9);
        // With the gravity switch off, tilt readings send nothing.
        assertEquals(0, frames().size());

        gravity.setChecked(true);
        // Gravity mode disables the run button so touch and tilt cannot both drive.
        assertFalse(run.isEnabled());
        tilt(2, 0, 9);
        tilt(3, 1, 8);
        // Both readings fall in the forward band, so only the first one sends a frame.
        assertEquals(Arrays.asList("$1,0,0,0,0,0,0,0,0,0,0,0,0#"), frames());
        assertEquals(Color.parseColor("#CC000000"), colour(run));
        // The label shows the latest reading's z value.
        assertTrue(((TextView) activity.findViewById(R.id.textViewduoji)).getText().toString().contains("Z:8"));

        tilt(6, -5, 0);
        tilt(6, 5, 0);
        tilt(9, 0, 0);
        tilt(0, 0, -10);
        // Each reading enters a new band and sends one frame: left 3, right 4, back 2, then flat
        // on its face gives stop.
        assertEquals(Arrays.asList("$3,0,0,0,0,0,0,0,0,0,0,0,0#", "$4,0,0,0,0,0,0,0,0,0,0,0,0#",
                "$2,0,0,0,0,0,0,0,0,0,0,0,0#", ZERO), frames());
        assertEquals(Color.parseColor("#CC000000"), colour(activity.findViewById(R.id.button_stop)));

        gravity.setChecked(false);
        assertTrue(run.isEnabled());
        tilt(2, 0, 9);
        // Turning gravity off re-enables run, and tilts are ignored again.
        assertEquals(0, frames().size());

        controller.destroy();
        assertFalse(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .hasListener(activity.myAccelerometerListener));
    }

    @Test
    @Config(qualifiers = "land")
    public void rotationKeepsLandscape()
    {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // Asks for portrait so the test can see the activity put landscape back.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);
        // The manifest hands the change to onConfigurationChanged instead of a new activity.
        assertSame(activity, controller.get());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
    }
}
