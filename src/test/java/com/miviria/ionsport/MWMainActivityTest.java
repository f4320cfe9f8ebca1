/*
 * Tests the main activity. Starting it shows the MoreOptionFragmentNew list with the setting and
 * privacy entries and the app title. The UI handler passes messages only to a registered
 * MWFragment whose msgId equals what. Permission results are rebroadcast as BC_ACTION_PERMISSION
 * intents, and UtilsMgr.checkPermissions for code 101 needs both BLUETOOTH_SCAN and
 * BLUETOOTH_CONNECT granted.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Message;
import android.widget.ListView;

import com.miviria.ionsport.frgs.MoreOptionFragmentNew;
import com.miviria.ionsport.frgs.utils.FragUtils;
import com.miviria.ionsport.frgs.utils.MWFragment;
import com.miviria.ionsport.utils.UtilsMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MWMainActivityTest {

    @Test
    public void startOpensTheScreenList() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MWApplication);
        MWMainActivity activity = Screens.start();

        assertTrue(Screens.shown(activity) instanceof MoreOptionFragmentNew);
        // The fragment's tag is FragUtils' name for MORE_OPTION_NEW, so a lookup by that tag finds
        // it.
        assertEquals(FragUtils.getName(FragUtils.FragID.MORE_OPTION_NEW), Screens.shown(activity).getTag());
        // The fragment's root view is the ListView itself.
        ListView list = (ListView) Screens.shown(activity).getView();
        List<Object> entries = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            entries.add(list.getItemAtPosition(i));
        }
        assertTrue(entries.contains(activity.getString(R.string.setting)));
        assertTrue(entries.contains(activity.getString(R.string.privacy_policy)));
        assertEquals("IonSport", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void uiMessagesReachTheRegisteredScreenWithThatId() {
        MWMainActivity activity = Screens.start();
        List<Integer> got = new ArrayList<>();
        // The probe registers for id 4242 and records every message it is given.
        MWFragment probe = new MWFragment() {
            @Override
            public void msgDispatch(Message msg) {
                got.add(msg.what);
            }

            @Override
            public int msgId() {
                return 4242;
            }
        };
        activity.addFrag(probe);
        activity.getUIHandler().sendEmptyMessage(4242);
        // No screen has msgId 4243, so this message reaches no one.
        activity.getUIHandler().sendEmptyMessage(4243);
        Screens.idle();
        assertEquals(1, got.size());
        assertEquals(4242, (int) got.get(0));

        // Once removed, the probe gets no more messages, so the count stays at 1.
        activity.removeFrag(probe);
        activity.getUIHandler().sendEmptyMessage(4242);
        Screens.idle();
        assertEquals(1, got.size());
    }

    @Test
    public void permissionResultsAreBroadcast() {
        MWMainActivity activity = Screens.start();
        List<Intent> got = new ArrayList<>();
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter("BC_ACTION_PERMISSION"));

        // Mixed results give a requestResult of false, and the requestCode is passed along
        // unchanged.
        activity.onRequestPermissionsResult(102, new String[]{"a", "b"},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Results that are all granted give true.
        activity.onRequestPermissionsResult(2, new String[]{"a"}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Empty arrays give false, so a request with no answers is not taken as granted.
        activity.onRequestPermissionsResult(109, new String[0], new int[0]);
        Screens.idle();

        assertEquals(3, got.size());
        assertEquals(102, got.get(0).getIntExtra("requestCode", 0));
        assertEquals(false, got.get(0).getBooleanExtra("requestResult", true));
        assertEquals(true, got.get(1).getBooleanExtra("requestResult", false));
        assertEquals(false, got.get(2).getBooleanExtra("requestResult", true));

        // Code 101 fails with neither permission and with BLUETOOTH_SCAN alone, and passes once
        // BLUETOOTH_CONNECT is also granted.
        assertFalse(UtilsMgr.checkPermissions(activity, 101));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertFalse(UtilsMgr.checkPermissions(activity, 101));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(UtilsMgr.checkPermissions(activity, 101));
        // Code 102 still fails with just these two granted.
        assertFalse(UtilsMgr.checkPermissions(activity, 102));
    }
}
