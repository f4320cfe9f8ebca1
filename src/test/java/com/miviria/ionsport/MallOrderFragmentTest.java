/*
 * Robolectric tests for the orders screen, the order detail screen and the return and message
 * screens, run against the test server inherited from ServerTest. The orders helper opens the
 * list, waits for its four cards and forces a layout. Tests re-lay the list after each server
 * round trip, so that bound children show the changed status. Cancelling goes through a tagged
 * dialog fragment, and the results are read from the latest alert's title. The detail tests check
 * the county and town spinners and the convenience-store picker, and check that saved shipping
 * data comes back when the screen is reopened.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.datas.MallOrderInfo;
import com.miviria.ionsport.frgs.MallOrderDetailFragment;
import com.miviria.ionsport.frgs.MessageFragment;
import com.miviria.ionsport.frgs.ReturnOrderFragment;
import com.miviria.ionsport.frgs.utils.CancelOrderTask;
import com.miviria.ionsport.views.SpinnerViewCountryTown;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;


@RunWith(RobolectricTestRunner.class)
public class MallOrderFragmentTest extends ServerTest {

    /**
     * Throws a ClassCastException if the view found by id is not a TextView.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Returns true only for VISIBLE; both INVISIBLE and GONE count as not shown.
     */
    private static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The orders screen laid out tall enough for every card. */
    private static RecyclerView orders(MWMainActivity activity) {
        // The server holds four orders for the signed-in user, so the poll ends once all of them
        // are in the adapter.
        RecyclerView list = Screens.open(activity, R.string.orders).getView().findViewById(R.id.mallOrderFrag_list);
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 4);
        relayout(list);
        return list;
    }

    /**
     * Uses an exact 720 by 8000 size so every card is bound as a child. Callers repeat it after
     * data changes so that getChildAt reflects rebound rows.
     */
    private static void relayout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 8000);
    }

    /**
     * Needs the cancel dialog fragment to be showing under its tag, otherwise the lookup yields
     * null and this throws. It fills the first EditText in the dialog's window and presses the
     * positive button.
     */
    private static void confirmCancel(MWMainActivity activity, String reason) {
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DialogFragmentCancelOrder")).getDialog();
        EditText box = Screens.find(dialog.getWindow().getDecorView(), EditText.class);
        box.setText(reason);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns null when no dialog exists or when the dialog has no AppCompat title, so waitFor can
     * poll on it without throwing.
     */
    private static String latestAlertTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog == null ? null : dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void cardsAndCancellingAnOrderThatAllowsIt() {
        MWMainActivity activity = Screens.start();
        RecyclerView list = orders(activity);
        View pending = list.getChildAt(0);
        assertEquals("Order #9001", text(pending, R.id.itemRecycleOrder_id));
        assertEquals("2026-12-10 09:30:00", text(pending, R.id.itemRecycleOrder_dateCreate));
        assertEquals("Trail runner 2", text(pending, R.id.itemRecycleOrder_firstItemName));
        assertEquals("NT 3280", text(pending, R.id.itemRecycleOrder_firstItemPrice));
        // With two items, one is shown as the first item and the rest are counted here.
        assertEquals("and 1 more", text(pending, R.id.itemRecycleOrder_lessItemNumber));
        assertEquals("2 items", text(pending, R.id.itemRecycleOrder_totalItem));
        assertEquals("Total NT$ 3970", text(pending, R.id.itemRecycleOrder_orderAmount));
        assertEquals("Pending", text(pending, R.id.itemRecycleOrder_status));
        // cancel: pending or processing and not non-cancelable; return: returnable
        boolean[] cancel = {true, false, false, false}, back = {false, false, false, true};
        for (int i = 0; i < 4; i++) {
            assertEquals("cancel " + i, cancel[i], shown(list.getChildAt(i), R.id.itemRecycleOrder_cancelOrder));
            assertEquals("return " + i, back[i], shown(list.getChildAt(i), R.id.itemRecycleOrder_returnable));
        }
        // The second card hides the frame that counts the extra items.
        assertFalse(shown(list.getChildAt(1), R.id.itemRecycleOrder_lessFrame));

        // refused (the token no longer matches): the failure dialog
        String password = activity.getPref().getPassword();
        activity.getPref().setPassword("changed");
        pending.findViewById(R.id.itemRecycleOrder_cancelOrder).performClick();
        Screens.idle();
        confirmCancel(activity, "ordered twice");
        Screens.waitFor(() -> "The order could not be cancelled".equals(latestAlertTitle()));
        // Closes the failure alert before the retry opens its own dialog.
        ShadowDialog.getLatestDialog().dismiss();

        // With the password restored, the same cancel is accepted.
        activity.getPref().setPassword(password);
        // Waits until the list is filled again with a bound first card before laying it out
        // afresh.
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 4 && list.getChildAt(0) != null);
        relayout(list);
        list.getChildAt(0).findViewById(R.id.itemRecycleOrder_cancelOrder).performClick();
        Screens.idle();
        confirmCancel(activity, "ordered twice");
        // The layout runs inside the poll because the new status appears only once the first card
        // is rebound.
        Screens.waitFor(() -> {
            relayout(list);
            return "Cancelled".equals(text(list.getChildAt(0), R.id.itemRecycleOrder_status));
        });
        assertEquals("The order was cancelled", latestAlertTitle());
        // A cancelled order no longer offers cancel.
        assertFalse(shown(list.getChildAt(0), R.id.itemRecycleOrder_cancelOrder));
    }

    @Test
    public void theServerRefusesToCancelAShippedOrder() {
        MWMainActivity activity = Screens.start();
        // The one-slot array lets the callback lambda write the result; null means the callback
        // has not run yet.
        Boolean[] result = {null};
        // Order 9003 is the third card, whose cancel button is hidden in the first test; here the
        // task is sent directly, to check the server's answer.
        CancelOrderTask task = new CancelOrderTask(activity, 9003, "too late");
        task.setTaskCallback(ok -> result[0] = ok);
        task.execute();
        Screens.waitFor(() -> result[0] != null);
        // The callback reports false when the server refuses.
        assertFalse(result[0]);
    }

    @Test
    public void returnTimeLineDetailAndMessages() {
        MWMainActivity activity = Screens.start();
        RecyclerView list = orders(activity);
        // The fourth card is the only one that shows the return button.
        list.getChildAt(3).findViewById(R.id.itemRecycleOrder_returnable).performClick();
        Screens.idle();
        Fragment ret = Screens.shown(activity);
        assertTrue(ret instanceof ReturnOrderFragment);
        ((EditText) ret.getView().findViewById(R.id.returnOrder_reason)).setText("too small");
        ret.getView().findViewById(R.id.returnOrder_send).performClick();
        // The return request changes the card's status, so the poll re-lays the list until the new
        // text is bound.
        Screens.waitFor(() -> {
            relayout(list);
            return "Return requested".equals(text(list.getChildAt(3), R.id.itemRecycleOrder_status));
        });
        RecyclerView timeLine = list.getChildAt(3).findViewById(R.id.itemRecycleOrder_returnTimeLine);
        // After the request, the card shows a timeline of four steps and no longer offers a
        // return.
        assertEquals(4, timeLine.getAdapter().getItemCount());
        assertFalse(shown(list.getChildAt(3), R.id.itemRecycleOrder_returnable));

        // Tapping a card's frame opens its detail screen, which loads the title asynchronously.
        list.getChildAt(0).findViewById(R.id.itemRecycleOrder_frame).performClick();
        Screens.idle();
        Fragment detail = Screens.shown(activity);
        assertTrue(detail instanceof MallOrderDetailFragment);
        Screens.waitFor(() -> "Order #9001".equals(text(detail.getView(), R.id.mallOrderDetail_title)));
        activity.getSupportFragmentManager().popBackStack();
        Screens.idle();

        // The contact button opens the order's message thread.
        list.getChildAt(0).findViewById(R.id.itemRecycleOrder_contact).performClick();
        Screens.idle();
        Fragment messages = Screens.shown(activity);
        assertTrue(messages instanceof MessageFragment);
        ListView lines = messages.getView().findViewById(R.id.messageFrag_list);
        Screens.waitFor(() -> lines.getCount() == 1);
        // Each line is shown as the sender's name, a colon and the text.
        assertEquals("IonSport: Thank you for your order.", lines.getItemAtPosition(0));
        ((EditText) messages.getView().findViewById(R.id.messageFrag_text)).setText("When will it ship?");
        messages.getView().findViewById(R.id.messageFrag_send).performClick();
        Screens.waitFor(() -> lines.getCount() == 2);
        // The sent message is appended as the second line, under the user's name.
        assertEquals("Mei Lin: When will it ship?", lines.getItemAtPosition(1));
    }

    @Test
    public void aBillingCountyNotInTheListShowsTheFirstCounty() throws Exception {
        MWMainActivity activity = Screens.start();
        HashMap<String, ArrayList<String>> counties = new HashMap<>();
        counties.put("臺北市", new ArrayList<>(Arrays.asList("中正區", "大同區")));
        // The order's billing county is not a key in the one-county map passed in here.
        SpinnerViewCountryTown area = new SpinnerViewCountryTown(activity, null,
                MallOrderInfo.newInstance("{\"billing_address_v2_1\":\"高雄市\",\"billing_address_v2_2\":\"苓雅區\"}"), counties);
        // The spinners fall back to the map's first county and that county's first town.
        assertEquals("臺北市", ((Spinner) area.findViewById(R.id.spinnerViewCC_item1)).getSelectedItem());
        assertEquals("中正區", ((Spinner) area.findViewById(R.id.spinnerViewCC_item2)).getSelectedItem());
    }

    @Test
    public void shippingInformationKeepsTheTownAndSavesTheStore() {
        MWMainActivity activity = Screens.start();
        RecyclerView list = orders(activity);
        list.getChildAt(0).findViewById(R.id.itemRecycleOrder_frame).performClick();
        Screens.idle();
        Fragment detail = Screens.shown(activity);
        FrameLayout area = detail.getView().findViewById(R.id.mallOrderDetail_area);
        Screens.waitFor(() -> area.getChildCount() == 1);
        Spinner county = area.findViewById(R.id.spinnerViewCC_item1);
        Spinner town = area.findViewById(R.id.spinnerViewCC_item2);
        assertEquals("臺北市", county.getSelectedItem());
        assertEquals("中正區", town.getSelectedItem());

        // Picking the second county refills the town spinner with its three towns.
        county.setSelection(1);
        Screens.idle();
        assertEquals(3, town.getCount());
        assertEquals("東區", town.getSelectedItem());
        // Switching county again keeps the selected town instead of resetting it to the first
        // entry.
        county.setSelection(2);
        Screens.idle();
        assertEquals("臺中市", county.getSelectedItem());
        assertEquals("東區", town.getSelectedItem());

        View cvs = detail.getView().findViewById(R.id.mallOrderDetail_cvs);
        // The store spinner's selected row and the address line below it show the order's current
        // store.
        assertEquals("7-11", text(((Spinner) cvs.findViewById(R.id.viewSpinnerPayment_item)).getSelectedView(), android.R.id.text1));
        assertEquals("Chishang store, No. 1, Zhongshan Rd., Chishang", text(cvs, R.id.viewSpinnerPayment_subContent));
        // Saving sends the shipping data and reports success with a toast.
        detail.getView().findViewById(R.id.mallOrderDetail_save).performClick();
        Screens.waitFor(() -> "Shipping information saved".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

        activity.getSupportFragmentManager().popBackStack();
        Screens.idle();
        // Reopening the order checks that the county, town and store came back from the server as
        // saved.
        list.getChildAt(0).findViewById(R.id.itemRecycleOrder_frame).performClick();
        Screens.idle();
        Fragment again = Screens.shown(activity);
        FrameLayout area2 = again.getView().findViewById(R.id.mallOrderDetail_area);
        Screens.waitFor(() -> area2.getChildCount() == 1);
        assertEquals("臺中市", ((Spinner) area2.findViewById(R.id.spinnerViewCC_item1)).getSelectedItem());
        assertEquals("東區", ((Spinner) area2.findViewById(R.id.spinnerViewCC_item2)).getSelectedItem());
        assertEquals("Chishang store", text(again.getView(), R.id.mallOrderDetail_store));

        // another store type opens the store picker page in the app
        ((Spinner) again.getView().findViewById(R.id.viewSpinnerPayment_item)).setSelection(2);
        Screens.idle();
        View page = Screens.shown(activity).getView();
        assertTrue(page instanceof WebView);
        Uri url = Uri.parse(shadowOf((WebView) page).getLastLoadedUrl());
        assertEquals("/api/wc_v1/chooseCVSStore.php", url.getPath());
        assertEquals("FAMIC2C", url.getQueryParameter("cvs"));
        assertEquals("1001", url.getQueryParameter("uid"));
    }
}
