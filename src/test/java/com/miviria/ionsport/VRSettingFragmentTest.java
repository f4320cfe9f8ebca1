/*
 * Exercises the smart-glasses settings screens against a simulated Bluetooth LE device.
 * openSettings saves the glasses as a sensor, opens the screen, starts the watch service it
 * requested and connects the fake GATT. It then answers the service's two config reads by pushing
 * bytes through the characteristic-changed callback. The tests check how those bytes fill the
 * spinners, shift pickers and page summary, which command bytes an update writes back, and how
 * BlockDisplayItem splits an eight-byte cycle config into blocks per layout. The gatt field links
 * openSettings and answer, so answer works only after openSettings has set it.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.datas.BlockDisplayItem;
import com.miviria.ionsport.datas.VRSettingConfig.DisplayItem;
import com.miviria.ionsport.frgs.VRPageSettingFragment;
import com.miviria.ionsport.frgs.VRSettingFragment;
import com.miviria.ionsport.services.MyWatchService;
import com.miviria.ionsport.services.utils.MyWatchGattAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VRSettingFragmentTest {
    // the glasses' groups: normal (female, backlight 3, shift -3/4, unit, language, right eye) and cycle (four blocks)
    private static final byte[] NORMAL = {0x20, 0x00, 2, 3, -3, 4, 0x07, 0x09};
    /**
     * Byte 3 selects layout 3, whose four blocks sit at offsets 4 to 7 (see
     * blockLayoutsOffsetsAndOutOfRangeBytes), and bytes 4 to 7 carry one item value per block.
     */
    private static final byte[] CYCLE = {0x20, 0x02, 0x0B, 3, 1, 2, 3, 4};

    /**
     * GATT of the fake connection, set in openSettings and used by answer and by the checks on
     * written bytes.
     */
    private BluetoothGatt gatt;

    /** From the list to the settings screen, the glasses answering the service's reads. */
    private VRSettingFragment openSettings(MWMainActivity activity) {
        BluetoothAdapter adapter = Ble.on(activity);
        BluetoothDevice glasses = Ble.device(adapter, "00:11:22:33:44:0C", "Smart Glasses");
        activity.getPref().tempSensors(new ArrayList<>(Arrays.asList(Ble.saved("Smart Glasses", glasses.getAddress(), 3))));
        Screens.open(activity, R.string.vr_setting);
        // Robolectric records a started service without running it, so the test builds and starts
        // the watch service from that same intent.
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(MyWatchService.class, start).create().startCommand(0, 1);
        // The service's connect call leaves one GATT on the device. Its service and
        // characteristics must be discoverable before the connection change below, which starts
        // the exchange.
        gatt = shadowOf(glasses).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(Ble.service(MyWatchGattAttributes.UUID_BLE_SERVICE_MYWATCH,
                MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0002, MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0003));
        shadowOf(glasses).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Once connected, the service asks for group 0 first and for group 2 only after that
        // answer, so the two answers must come in this order.
        assertArrayEquals(new byte[]{0x20, 0x00}, shadowOf(gatt).getLatestWrittenBytes());
        answer(NORMAL);
        assertArrayEquals(new byte[]{0x20, 0x02}, shadowOf(gatt).getLatestWrittenBytes());
        answer(CYCLE);
        Screens.idle();
        Fragment shown = Screens.shown(activity);
        assertTrue(shown instanceof VRSettingFragment);
        return (VRSettingFragment) shown;
    }

    private void answer(byte[] config) {
        BluetoothGattCharacteristic c = gatt.getService(MyWatchGattAttributes.UUID_BLE_SERVICE_MYWATCH)
                .getCharacteristic(MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0003);
        c.setValue(config);
        // Setting the value and calling onCharacteristicChanged directly acts as a notification
        // from the glasses; idling then lets the screen take in the result.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        Screens.idle();
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static DialogFragment pickers(MWMainActivity activity) {
        // The shift pickers come up as a dialog fragment tagged with the settings fragment's class
        // name.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("VRSettingFragment");
    }

    @Test
    public void settingsFromTheGlassesAndTheGroupZeroCommand() {
        MWMainActivity activity = Screens.start();
        VRSettingFragment settings = openSettings(activity);
        // Spinner positions sit one below the bytes read: gender 2 gives position 1, and backlight
        // 3 gives position 2.
        assertEquals(1, ((Spinner) settings.getView().findViewById(R.id.fragVrSetting_spinnerGender)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) settings.getView().findViewById(R.id.fragVrSetting_spinnerBacklight)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) settings.getView().findViewById(R.id.fragVrSetting_spinnerEye)).getSelectedItemPosition());
        assertEquals("-3", text(settings, R.id.fragVrSetting_shiftX));
        assertEquals("4", text(settings, R.id.fragVrSetting_shiftY));
        assertEquals("4/Speed/Heart rate/Cadence/Power", text(settings, R.id.fragVrSetting_pageShow));

        settings.getView().findViewById(R.id.fragVrSetting_shiftX).performClick();
        Screens.idle();
        NumberPicker x = Screens.find(pickers(activity).getDialog().getWindow().getDecorView(), NumberPicker.class);
        // The X picker lists -11 to 11, which is 23 entries, so picker value 16 means 16 - 11 = 5,
        // the value the shift X text then shows.
        assertEquals(Arrays.asList("-11", "11"), Arrays.asList(x.getDisplayedValues()[0], x.getDisplayedValues()[22]));
        x.setValue(16);
        ((AlertDialog) pickers(activity).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals("5", text(settings, R.id.fragVrSetting_shiftX));
        settings.getView().findViewById(R.id.fragVrSetting_shiftY).performClick();
        Screens.idle();
        NumberPicker y = Screens.find(pickers(activity).getDialog().getWindow().getDecorView(), NumberPicker.class);
        // Y has a narrower range: 17 entries starting at -8, that is -8 to 8.
        assertEquals(17, y.getDisplayedValues().length);
        assertEquals("-8", y.getDisplayedValues()[0]);
        // Dismissed without confirming, so shift Y stays 4 in the command checked below.
        pickers(activity).dismiss();
        Screens.idle();

        ((Spinner) settings.getView().findViewById(R.id.fragVrSetting_spinnerGender)).setSelection(0);
        ((Spinner) settings.getView().findViewById(R.id.fragVrSetting_spinnerBacklight)).setSelection(0);
        ((Spinner) settings.getView().findViewById(R.id.fragVrSetting_spinnerEye)).setSelection(0);
        // The write happens within the click itself, so the latest written bytes are already the
        // new group 0 command.
        settings.getView().findViewById(R.id.fragVrSetting_update).performClick();
        // 0x21, group 0, male, backlight 1, shift 5 and 4, left eye with unit and language kept, byte 7 as read
        assertArrayEquals(new byte[]{0x21, 0x00, 1, 1, 5, 4, 0x03, 0x09}, shadowOf(gatt).getLatestWrittenBytes());

        // paused and resumed twice: one refresh receiver
        for (int i = 0; i < 2; i++) {
            // Capping the fragment at STARTED pauses it and lifting the cap to RESUMED resumes it;
            // commitNow applies each step at once.
            activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(settings, Lifecycle.State.STARTED).commitNow();
            activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(settings, Lifecycle.State.RESUMED).commitNow();
        }
        // Counts the receivers on the application that listen for the refresh action.
        assertEquals(1, shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction("PREF_VR_SETTING_REFRESH")).count());
    }

    @Test
    public void pageLayoutsBlocksAndTheEightByteCommand() {
        MWMainActivity activity = Screens.start();
        VRSettingFragment settings = openSettings(activity);
        // The page info row opens the page layout screen for the cycle group read from the
        // glasses.
        settings.getView().findViewById(R.id.fragVrSetting_pageInfo).performClick();
        Screens.idle();
        Fragment page = Screens.shown(activity);
        assertTrue(page instanceof VRPageSettingFragment);
        assertEquals("Bike", text(page, R.id.fragWatchSettingDetail_pageInfo));
        RecyclerView splits = page.getView().findViewById(R.id.fragWatchSettingDetail_pageSplit);
        RecyclerView blocks = page.getView().findViewById(R.id.fragWatchSettingDetail_recycle);
        // There are six layouts to choose from, and the cycle group's layout byte 3 gives four
        // block rows.
        assertEquals(6, splits.getAdapter().getItemCount());
        assertEquals(4, blocks.getAdapter().getItemCount());

        // A RecyclerView creates no child views until it is measured and laid out, so getChildAt
        // below depends on this.
        splits.measure(0, 0);
        splits.layout(0, 0, 2000, 200);
        // Choosing layout 1, whose two blocks sit at offsets 4 and 6, shrinks the block list to
        // two rows.
        splits.getChildAt(1).performClick();
        Screens.idle();
        assertEquals(2, blocks.getAdapter().getItemCount());
        blocks.measure(0, 0);
        blocks.layout(0, 0, 720, 600);
        ((Spinner) blocks.getChildAt(0).findViewById(R.id.itemVrDisplayItem_item)).setSelection(DisplayItem.vr_item_time.ordinal());
        ((Spinner) blocks.getChildAt(1).findViewById(R.id.itemVrDisplayItem_item)).setSelection(DisplayItem.vr_item_power.ordinal());
        // The two chosen items go to the blocks at offsets 4 and 6.
        Screens.idle();

        Button update = page.getView().findViewById(R.id.fragWatchSettingDetail_update);
        update.performClick();
        // Layout 1 uses bytes 4 and 6, so the chosen time and power items land there, and the
        // unused bytes 5 and 7 are 0.
        assertArrayEquals(new byte[]{0x21, 0x02, 0x0B, 1, 6, 0, 4, 0}, shadowOf(gatt).getLatestWrittenBytes());
        // Right after a write the button is disabled and grey; after 1000 ms on the main looper it
        // is enabled and yellow again.
        assertFalse(update.isClickable());
        assertEquals(activity.getColor(R.color.gray_bg), ((ColorDrawable) update.getBackground()).getColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(update.isClickable());
        assertEquals(activity.getColor(R.color.star_yellow), ((ColorDrawable) update.getBackground()).getColor());
    }

    @Test
    public void blockLayoutsOffsetsAndOutOfRangeBytes() {
        // Byte offset of each block for layouts 0 to 5: layout 0 has a single block at 4, and
        // layout 3 has all four at 4 to 7.
        int[][] offsets = {{4}, {4, 6}, {4, 6, 7}, {4, 5, 6, 7}, {4, 5}, {4, 5, 7}};
        // The drawable each block shows, in the same order as the offsets.
        int[][] images = {{R.drawable.ic_sp_1}, {R.drawable.ic_sp_2_lr_1, R.drawable.ic_sp_2_lr_2},
                {R.drawable.ic_sp_3_lr_1, R.drawable.ic_sp_3_lr_2, R.drawable.ic_sp_3_lr_3},
                {R.drawable.ic_sp_4_1, R.drawable.ic_sp_4_3, R.drawable.ic_sp_4_2, R.drawable.ic_sp_4_4},
                {R.drawable.ic_sp_2_1, R.drawable.ic_sp_2_2}, {R.drawable.ic_sp_3_1, R.drawable.ic_sp_3_2, R.drawable.ic_sp_3_3}};
        for (int split = 0; split < 6; split++) {
            ArrayList<BlockDisplayItem> blocks = BlockDisplayItem.newInstance(new byte[]{0x21, 2, 0x0B, (byte) split, 1, 2, 3, 4});
            assertEquals(offsets[split].length, blocks.size());
            for (int i = 0; i < blocks.size(); i++) {
                assertEquals(offsets[split][i], blocks.get(i).getBlockIndex());
                assertEquals(images[split][i], blocks.get(i).getDisplayId());
                // The input puts bytes 1 to 4 at offsets 4 to 7, so a block's value, the byte at
                // its offset, equals offset - 3. The block's item is DisplayItem.values() at that
                // value.
                assertEquals(offsets[split][i] - 3, blocks.get(i).getBlockValue());
                assertEquals(DisplayItem.values()[offsets[split][i] - 3], blocks.get(i).getDisplayItem());
            }
        }
        ArrayList<BlockDisplayItem> odd = BlockDisplayItem.newInstance(new byte[]{0x21, 2, 0x0B, 3, (byte) 0xFF, 99, 0, 7});
        // 0xFF reads as the signed byte -1 and has no item, and 99 has no item either. A value of
        // 7 maps to vr_item_altitude.
        assertEquals(-1, odd.get(0).getBlockValue());
        assertEquals(null, odd.get(0).getDisplayItem());
        assertEquals(null, odd.get(1).getDisplayItem());
        assertEquals(DisplayItem.vr_item_altitude, odd.get(3).getDisplayItem());
        // A layout byte of 6 is beyond layouts 0 to 5, and a seven-byte array is one byte short;
        // both give no blocks.
        assertTrue(BlockDisplayItem.newInstance(new byte[]{0x21, 2, 0x0B, 6, 1, 2, 3, 4}).isEmpty());
        assertTrue(BlockDisplayItem.newInstance(new byte[]{0x21, 2, 0x0B, 0, 1, 2, 3}).isEmpty());
    }
}
