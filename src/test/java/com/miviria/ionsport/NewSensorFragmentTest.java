/*
 * Robolectric tests for picking a Bluetooth LE sensor from the scan list, using simulated
 * advertisements from the Ble helpers. They do not use the test server. openRow taps a sensor
 * type's row on the sensors screen, checks that the scan screen opened, and lays out its list so
 * that rows exist. The first test saves a device for one type and rejects the same device for a
 * second type. The second test covers a phone without Bluetooth.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.frgs.NewSensorFragment;
import com.miviria.ionsport.frgs.SensorsFragment;
import com.miviria.ionsport.utils.consts.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewSensorFragmentTest {

    /**
     * measure(0, 0) passes UNSPECIFIED specs; the fixed layout then gives the list room to bind
     * its rows.
     */
    private static RecyclerView openRow(MWMainActivity activity, Fragment sensors, int frame) {
        sensors.getView().findViewById(frame).performClick();
        Screens.idle();
        Fragment scan = Screens.shown(activity);
        assertTrue(scan instanceof NewSensorFragment);
        RecyclerView list = scan.getView().findViewById(R.id.fragNewSensor_list);
        list.measure(0, 0);
        list.layout(0, 0, 720, 1000);
        return list;
    }

    @Test
    public void aPickedDeviceOfTheTypesServiceIsSavedOnce() {
        MWMainActivity activity = Screens.start();
        BluetoothAdapter adapter = Ble.on(activity);
        // This device advertises both the heart-rate and the cycling-power service.
        BluetoothDevice polar = Ble.device(adapter, "00:11:22:33:44:01", "Polar H10");
        Ble.advertise(adapter, polar, -60, Consts.HEART_RATE_SERVICE_UUID);
        Ble.advertise(adapter, polar, -60, Consts.SERVICE_CYCLING_POWER);
        Ble.advertise(adapter, Ble.device(adapter, "00:11:22:33:44:02", "Wahoo CADENCE"), -50,
                Consts.SERVICE_CYCLING_SPEED_AND_CADENCE_UUID);
        // A heart-rate device with no name.
        Ble.advertise(adapter, Ble.device(adapter, "00:11:22:33:44:03", null), -40, Consts.HEART_RATE_SERVICE_UUID);
        Fragment sensors = Screens.open(activity, R.string.sensors);

        RecyclerView list = openRow(activity, sensors, R.id.fragTempSensor_frameHr);
        // Only the named heart-rate device is listed: the unnamed one and the cadence device are
        // left out.
        assertEquals(1, list.getAdapter().getItemCount());
        TextView name = list.getChildAt(0).findViewById(R.id.itemBleDevice_name);
        assertEquals("Polar H10", name.getText().toString());
        list.getChildAt(0).performClick();
        Screens.idle();
        assertTrue(Screens.shown(activity) instanceof SensorsFragment);
        // The picked device is saved as sensor type 1, and its name appears on the heart-rate row.
        assertEquals(1, activity.getPref().getTempSensors().get(0).getSensorType());
        assertEquals("Polar H10", ((TextView) sensors.getView().findViewById(R.id.fragTempSensor_vHr)).getText().toString());

        // The same device also advertises power, so it appears here too. Picking it again is
        // refused with a toast, and no second sensor is saved.
        list = openRow(activity, sensors, R.id.fragTempSensor_framePower);
        list.getChildAt(0).performClick();
        Screens.idle();
        assertEquals("Sensor exist.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.getPref().getTempSensors().size());
        assertEquals("", ((TextView) sensors.getView().findViewById(R.id.fragTempSensor_vPower)).getText().toString());

        // rotated, the screen comes back without a sensor type: it scans for nothing
        openRow(activity, sensors, R.id.fragTempSensor_frameCadence);
        assertTrue(Screens.shown(Screens.recreate()) instanceof NewSensorFragment);
    }

    @Test
    public void aPhoneWithoutBluetoothScansNothing() {
        // Bluetooth support is switched off before the activity starts.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MWMainActivity activity = Screens.start();
        // Permissions are granted so that the empty list comes from the missing adapter rather
        // than a denied permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        RecyclerView list = openRow(activity, Screens.open(activity, R.string.sensors), R.id.fragTempSensor_frameHr);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
