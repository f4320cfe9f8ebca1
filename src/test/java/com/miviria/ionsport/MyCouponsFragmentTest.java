/*
 * Robolectric tests for the coupon screen against the test server: the listed coupons for the
 * default user, the empty label for a user with none, and the offline path. Each test opens the
 * screen from the started activity and waits on the list or the label.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.frgs.MyCouponsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyCouponsFragmentTest extends ServerTest {

    @Test
    public void listsTheUsersCouponsFromTheServer() {
        MWMainActivity activity = Screens.start();
        Fragment coupons = Screens.open(activity, R.string.my_coupons);
        assertTrue(coupons instanceof MyCouponsFragment);
        RecyclerView list = coupons.getView().findViewById(R.id.fragMyCoupons_list);
        // The default user has three coupons, so the empty label stays hidden.
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 3);
        TextView title = list.getChildAt(0).findViewById(R.id.itemCoupon_title);
        assertEquals("10% off running shoes", title.getText().toString());
        assertEquals(View.GONE, coupons.getView().findViewById(R.id.fragMyCoupons_empty).getVisibility());
    }

    @Test
    public void showsTheEmptyLabelWhenTheUserHasNone() {
        MWMainActivity activity = Screens.start();
        // Switches the session to user 1002, who has no coupons, before the screen opens.
        server.signIn(activity.getPref(), 1002);
        Fragment coupons = Screens.open(activity, R.string.my_coupons);
        View empty = coupons.getView().findViewById(R.id.fragMyCoupons_empty);
        Screens.waitFor(() -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void offlineShowsTheToastAndSendsNothing() {
        MWMainActivity activity = Screens.start();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the offline case is simulated.
        shadowOf(cm).setActiveNetworkInfo(null);
        Screens.open(activity, R.string.my_coupons);
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        // The server counts no coupon request, so the fetch is skipped entirely.
        assertEquals(0, server.requests("get_my_coupons.php"));
    }
}
