/*
 * Tests the device scan screen. Ble.on switches on the shadow adapter, the screen registers an LE
 * scan callback, and the test feeds that callback advertisements. Only one glasses row is listed,
 * the one with the strongest signal. After ten seconds on the clock the scan ends and its icon
 * reappears; tapping a row opens the sensor type dialog, and the chosen type is saved among
 * MwPref's temp sensors. The last test checks that a scan refused by the system also ends.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GPSWatchFragmentNewTest {

    /**
     * This taps the first row and idles until the dialog tagged "DialogFragmentSensorType" is up.
     * Types are 1-based and dialog positions are 0-based, so type 3 clicks position 2.
     */
    private static void pickType(MWMainActivity activity, RecyclerView list, int type) {
        list.getChildAt(0).performClick();
        Screens.idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DialogFragmentSensorType")).getDialog();
        ((AlertDialog) dialog).getListView().performItemClick(null, type - 1, type - 1);
        Screens.idle();
    }

    @Test
    public void findsTheStrongestGlassesAndSavesThePickedType() {
        MWMainActivity activity = Screens.start();
        BluetoothAdapter adapter = Ble.on(activity);
        Fragment scan = Screens.open(activity, R.string.device_scan);
        View scanIcon = scan.getView().findViewById(R.id.fragGpsWatch_scan);
        // While scanning, the header reads "searching" and the scan icon is hidden.
        assertEquals(activity.getString(R.string.searching),
                ((TextView) scan.getView().findViewById(R.id.fragGpsWatch_header)).getText().toString());
        assertEquals(View.INVISIBLE, scanIcon.getVisibility());

        // The scan starts off the main thread, so the test waits until its callback is registered
        // before sending advertisements.
        Screens.waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        // Four advertisements arrive: 0A twice at -80, another name at -30 and 0C at -50. The list
        // ends with one row, 0C. The -30 device is not shown, and of the two glasses the stronger
        // -50 one is kept.
        callback.onLeScan(Ble.device(adapter, "00:11:22:33:44:0A", "Smart Glasses"), -80, new byte[0]);
        callback.onLeScan(Ble.device(adapter, "00:11:22:33:44:0B", "Polar H10"), -30, new byte[0]);
        callback.onLeScan(Ble.device(adapter, "00:11:22:33:44:0C", "Smart Glasses"), -50, new byte[0]);
        callback.onLeScan(Ble.device(adapter, "00:11:22:33:44:0A", "Smart Glasses"), -80, new byte[0]);
        Screens.idle();

        RecyclerView list = scan.getView().findViewById(R.id.fragGpsWatch_devices);
        Screens.waitFor(() -> list.getChildCount() == 1);
        assertEquals("00:11:22:33:44:0C",
                ((TextView) list.getChildAt(0).findViewById(R.id.itemBleDevice_address)).getText().toString());

        // Ten seconds of clock time end the scan, which shows the scan icon again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        Screens.waitFor(() -> scanIcon.getVisibility() == View.VISIBLE);

        pickType(activity, list, 3);
        assertEquals(1, activity.getPref().getTempSensors().size());
        assertEquals(3, activity.getPref().getTempSensors().get(0).getSensorType());
        assertEquals("00:11:22:33:44:0C", activity.getPref().getTempSensors().get(0).getAddress());

        // The same address picked again, even with another type, is refused with a toast, and the
        // count stays at one.
        pickType(activity, list, 1);
        assertEquals("Sensor exist.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.getPref().getTempSensors().size());

        // a second scan starts afresh, on the same scan thread: weaker glasses are found now
        long threads = scanThreads();
        // Tapping the icon restarts the scan, and the rows from the first scan are dropped.
        scanIcon.performClick();
        Screens.waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(Ble.device(adapter, "00:11:22:33:44:0A", "Smart Glasses"), -80, new byte[0]);
        Screens.waitFor(() -> list.getChildCount() == 1 && "00:11:22:33:44:0A".equals(
                ((TextView) list.getChildAt(0).findViewById(R.id.itemBleDevice_address)).getText().toString()));
        // The count of threads named "GPSWatchFragmentNew" is unchanged, so the second scan
        // started no new one.
        assertEquals(threads, scanThreads());
    }

    private static long scanThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("GPSWatchFragmentNew")).count();
    }

    @Test
    public void aScanThatCannotStartEndsAndOffersTheButtonAgain() {
        MWMainActivity activity = Screens.start();
        Ble.on(activity);
        // Bluetooth on, but LE scans refused
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        Fragment scan = Screens.open(activity, R.string.device_scan);
        View scanIcon = scan.getView().findViewById(R.id.fragGpsWatch_scan);
        Screens.waitFor(() -> scanIcon.getVisibility() == View.VISIBLE);
    }
}
