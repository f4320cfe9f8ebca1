/*
 * Exercises the sensors screen opened from the main list. Its rows and list are filled from the
 * sensors saved in MwPref. A tap on a row removes its saved sensor or, when the row is empty,
 * opens the add screen after the scan permissions are granted. The wheel field and the list's
 * delete button write back to the same preferences. A refresh broadcast after saving a sensor
 * replaces the saved sensors its type conflicts with.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.datas.MWBleDevice;
import com.miviria.ionsport.frgs.MoreOptionFragmentNew;
import com.miviria.ionsport.frgs.NewSensorFragment;
import com.miviria.ionsport.frgs.SensorsFragment;
import com.miviria.ionsport.utils.prefs.MwPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SensorsFragmentTest {

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /**
     * Sensor type numbers of the saved list in stored order, so removals and replacements show up
     * as a changed list.
     */
    private static ArrayList<Integer> types(MwPref pref) {
        ArrayList<Integer> types = new ArrayList<>();
        for (MWBleDevice d : pref.getTempSensors()) types.add(d.getSensorType());
        return types;
    }

    @Test
    public void rowsFromTheSavedSensorsOpenAddRemoveAndTheWheel() {
        MWMainActivity activity = Screens.start();
        Ble.on(activity);
        MwPref pref = activity.getPref();
        // Two saved sensors of types 1 and 4 fill the heart rate and speed rows; the cadence row
        // stays empty and the list holds two items.
        pref.tempSensors(new ArrayList<>(Arrays.asList(Ble.saved("Polar H10", "00:11:22:33:44:01", 1),
                Ble.saved("Wahoo Speed", "00:11:22:33:44:02", 4))));

        Fragment sensors = Screens.open(activity, R.string.sensors);
        assertEquals("Polar H10", text(sensors, R.id.fragTempSensor_vHr));
        assertEquals("Remove", text(sensors, R.id.fragTempSensor_statusHr));
        assertEquals("Wahoo Speed", text(sensors, R.id.fragTempSensor_vSpeed));
        assertEquals("", text(sensors, R.id.fragTempSensor_vCadence));
        RecyclerView list = sensors.getView().findViewById(R.id.fragTempSensor_list);
        assertEquals(2, list.getAdapter().getItemCount());

        // The cadence row has no saved sensor, so its tap opens the add screen headed with the
        // cadence sensor name. Popping the back stack returns to this screen.
        sensors.getView().findViewById(R.id.fragTempSensor_frameCadence).performClick();
        Screens.idle();
        Fragment added = Screens.shown(activity);
        assertTrue(added instanceof NewSensorFragment);
        assertEquals(activity.getString(R.string.item_sensor_cadence), text(added, R.id.fragNewSensor_header));
        activity.getSupportFragmentManager().popBackStack();
        Screens.idle();

        // The heart rate row has a saved sensor, so its tap removes it. Only type 4 remains, the
        // row's status turns to Add, and the list drops to one item.
        sensors.getView().findViewById(R.id.fragTempSensor_frameHr).performClick();
        Screens.idle();
        assertEquals(Arrays.asList(4), types(pref));
        assertEquals("", text(sensors, R.id.fragTempSensor_vHr));
        assertEquals("Add", text(sensors, R.id.fragTempSensor_statusHr));
        assertEquals(1, list.getAdapter().getItemCount());

        EditText wheel = sensors.getView().findViewById(R.id.fragTempSensor_wheelV);
        wheel.setText("2105");
        // The value is taken on the Done action. 2105 is stored, and text that is not a plain
        // number leaves 2105 in place.
        wheel.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(2105, pref.getWheel());
        wheel.setText("27.5 inch");
        wheel.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(2105, pref.getWheel());

        // the list's delete asks first, then saves
        list.measure(0, 0);
        // Measured and laid out by hand so the RecyclerView creates the child view whose delete
        // button is clicked.
        list.layout(0, 0, 720, 400);
        list.getChildAt(0).findViewById(R.id.itemSensor_del).performClick();
        Screens.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms, and the last saved sensor is removed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(pref.getTempSensors().isEmpty());

        // The back control returns to the more options screen.
        sensors.getView().findViewById(R.id.fragTempSensor_back).performClick();
        Screens.idle();
        assertTrue(Screens.shown(activity) instanceof MoreOptionFragmentNew);
    }

    @Test
    public void theFirstTapAsksForTheScanPermissionsAndScansOnceGranted() {
        MWMainActivity activity = Screens.start();
        BluetoothAdapter adapter = Ble.on(activity);
        // Both nearby permissions are denied first, so the first tap must ask for them.
        String[] nearby = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        shadowOf(activity.getApplication()).denyPermissions(nearby);
        Fragment sensors = Screens.open(activity, R.string.sensors);

        sensors.getView().findViewById(R.id.fragTempSensor_frameHr).performClick();
        Screens.idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The request uses code 102 and includes both permissions. Answering with all denied
        // leaves the sensors screen in place.
        assertEquals(102, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(nearby)));
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(102, asked.requestedPermissions, denied);
        Screens.idle();
        assertTrue(Screens.shown(activity) instanceof SensorsFragment);

        // Once they are granted, the same tap opens the add screen and registers exactly one scan
        // callback on the adapter's scanner.
        shadowOf(activity.getApplication()).grantPermissions(nearby);
        sensors.getView().findViewById(R.id.fragTempSensor_frameHr).performClick();
        Screens.idle();
        assertTrue(Screens.shown(activity) instanceof NewSensorFragment);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void aComboReplacesSpeedAndCadenceAndTheyReplaceIt() {
        MWMainActivity activity = Screens.start();
        Ble.on(activity);
        MwPref pref = activity.getPref();
        // Saved types 1, 2, 4 and 5; each row shows the name of its own sensor.
        pref.tempSensors(new ArrayList<>(Arrays.asList(Ble.saved("HR", "00:11:22:33:44:01", 1),
                Ble.saved("Speed", "00:11:22:33:44:02", 4), Ble.saved("Cadence", "00:11:22:33:44:03", 2),
                Ble.saved("Combo", "00:11:22:33:44:04", 5))));
        Fragment sensors = Screens.open(activity, R.string.sensors);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity);

        // what NewSensorFragment sends after saving a combo
        lbm.sendBroadcast(new Intent("PREF_REFRESH_SENSORS").putExtra("PREF_REFRESH_SENSORS", 5));
        Screens.idle();
        // A refresh naming type 5 drops the separate cadence and speed sensors (types 2 and 4).
        // Heart rate and the combo remain, and the speed and cadence rows go empty.
        assertEquals(Arrays.asList(1, 5), types(pref));
        assertEquals("", text(sensors, R.id.fragTempSensor_vSpeed));
        assertEquals("", text(sensors, R.id.fragTempSensor_vCadence));
        assertEquals("Combo", text(sensors, R.id.fragTempSensor_vCombo));

        ArrayList<MWBleDevice> saved = pref.getTempSensors();
        // A new speed sensor is appended, and the refresh names type 4. That removes the combo,
        // leaving heart rate and the new speed sensor.
        saved.add(Ble.saved("Speed 2", "00:11:22:33:44:05", 4));
        pref.tempSensors(saved);
        lbm.sendBroadcast(new Intent("PREF_REFRESH_SENSORS").putExtra("PREF_REFRESH_SENSORS", 4));
        Screens.idle();
        assertEquals(Arrays.asList(1, 4), types(pref));
        assertEquals("", text(sensors, R.id.fragTempSensor_vCombo));
        assertEquals("Speed 2", text(sensors, R.id.fragTempSensor_vSpeed));
    }
}
