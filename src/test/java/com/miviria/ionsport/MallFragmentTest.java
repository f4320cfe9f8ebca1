/*
 * Robolectric tests that drive the mall screen of the main activity against the test server
 * inherited from ServerTest, and check what the user sees. Each test starts the activity through
 * the Screens helpers and waits until an adapter is filled. Where a RecyclerView's rows are read,
 * the test first measures and lays it out, because reading a row needs its child view to exist.
 * The tests cover the banner, grid and list groups and a group's "more" page, and keyword search
 * with its history order. They also cover the slide banner's timed advance, and which product tags
 * survive parsing.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.datas.ProductTag;
import com.miviria.ionsport.frgs.MallGroupListFragment;
import com.miviria.ionsport.utils.prefs.MwPref;
import com.miviria.ionsport.views.SlideBannerView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MallFragmentTest extends ServerTest {

    /**
     * Reads a child's text by id. It throws a ClassCastException if the view is not a TextView,
     * and a NullPointerException if the id is not found under the row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Asserts that the screen now on top is the group list, then polls until its grid has both an
     * adapter and at least one laid-out child, so callers can safely read getChildAt(0).
     */
    private static RecyclerView products(MWMainActivity activity) {
        Fragment list = Screens.shown(activity);
        assertTrue(list instanceof MallGroupListFragment);
        RecyclerView grid = list.getView().findViewById(R.id.mallGroupList_list);
        Screens.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        return grid;
    }

    /**
     * Types the keyword and taps search, then idles the main looper so the fragment transaction it
     * starts is done before the caller inspects the top screen.
     */
    private static void search(Fragment mall, String keyword) {
        ((EditText) mall.getView().findViewById(R.id.mallFrag_searchText)).setText(keyword);
        mall.getView().findViewById(R.id.mallFrag_search).performClick();
        Screens.idle();
    }

    @Test
    public void bannerGridAndListGroupsAndAGroupsMore() {
        MWMainActivity activity = Screens.start();
        Fragment mall = Screens.open(activity, R.string.mall);
        RecyclerView groups = mall.getView().findViewById(R.id.mallFrag_groups);
        // The server's mall returns four groups, and the assertions below read them in adapter
        // order: banner, grid, list, then a second grid.
        Screens.waitFor(() -> groups.getAdapter().getItemCount() == 4);
        // The 720-pixel width is exact and the 20000-pixel height is AT_MOST, leaving room for all
        // four rows to be bound as children. A short height would leave later getChildAt calls
        // returning null.
        groups.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        groups.layout(0, 0, 720, 20000);

        View banner = groups.getChildAt(0);
        // The banner adapter reports Integer.MAX_VALUE items rather than the number of banners.
        assertEquals(Integer.MAX_VALUE, ((RecyclerView) banner.findViewById(R.id.viewSlideBanner_list)).getAdapter().getItemCount());
        View grid = groups.getChildAt(1);
        assertEquals("Running shoes", text(grid, R.id.recyclerProductGrid_title));
        assertEquals(4, ((RecyclerView) grid.findViewById(R.id.recyclerProductGrid_list)).getAdapter().getItemCount());
        // a grid row takes 0.258 of the display height, rows are products / 2
        MwPref pref = activity.getPref();
        // The display height is converted to pixels and truncated to an int, then scaled and
        // truncated again. For example, 1000 px gives a row of 258, so four products take two
        // rows, or 516.
        int row = (int) ((int) pref.convertDpToPixel(pref.getDisplayHeight()) * 0.258);
        assertEquals(2 * row, grid.findViewById(R.id.recyclerProductGrid).getLayoutParams().height);
        // three products take two rows
        assertEquals(2 * row, groups.getChildAt(3).findViewById(R.id.recyclerProductGrid).getLayoutParams().height);
        View list = groups.getChildAt(2);
        assertEquals("Cycling", text(list, R.id.itemRecycleMallGroup_title));
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.itemRecycleMallGroup_list)).getAdapter().getItemCount());
        // The fourth group has no "more" link, so its button stays hidden.
        assertEquals(View.GONE, groups.getChildAt(3).findViewById(R.id.recyclerProductGrid_more).getVisibility());

        // Tapping the first grid's "more" opens that group's full product list.
        grid.findViewById(R.id.recyclerProductGrid_more).performClick();
        Screens.idle();
        RecyclerView shoes = products(activity);
        assertEquals("All running shoes", text(Screens.shown(activity).getView(), R.id.mallGroupList_title));
        assertEquals(5, shoes.getAdapter().getItemCount());
        assertEquals("Trail runner 2", text(shoes.getChildAt(0), R.id.itemMallProduct_name));
        assertEquals("NT$ 3280", text(shoes.getChildAt(0), R.id.itemMallProduct_price));
        assertEquals("Sale", ((TextView) ((LinearLayout) shoes.getChildAt(0).findViewById(R.id.itemMallProduct_tags)).getChildAt(0)).getText().toString());

        // the first grid's row, recycled for the group without "more"
        groups.getAdapter().bindViewHolder(groups.getChildViewHolder(grid), 3);
        // Rebinding must reset "more" to GONE. A view left VISIBLE from position 1 would show the
        // link on a group that has none.
        assertEquals(View.GONE, grid.findViewById(R.id.recyclerProductGrid_more).getVisibility());
    }

    @Test
    public void aKeywordOpensItsProductsAndLeadsTheHistory() {
        MWMainActivity activity = Screens.start();
        Fragment mall = Screens.open(activity, R.string.mall);
        // Each search opens a result screen, and popping back returns to the mall before the next
        // keyword.
        search(mall, "run");
        assertEquals("Search: run", text(Screens.shown(activity).getView(), R.id.mallGroupList_title));
        assertEquals(4, products(activity).getAdapter().getItemCount());
        activity.getSupportFragmentManager().popBackStack();
        Screens.idle();
        search(mall, "bike");
        activity.getSupportFragmentManager().popBackStack();
        Screens.idle();
        // The history keeps the newest keyword first.
        assertEquals(Arrays.asList("bike", "run"), activity.getPref().getCategorySearchKeys());

        RecyclerView history = mall.getView().findViewById(R.id.mallFrag_history);
        // Zero specs are UNSPECIFIED, so the history rows take their natural size before the fixed
        // 720 by 100 layout.
        history.measure(0, 0);
        history.layout(0, 0, 720, 100);
        // Child 1 is the older keyword, because "bike" leads the list.
        assertEquals("run", text(history.getChildAt(1), R.id.itemHistoryTextView_content));
        history.getChildAt(1).findViewById(R.id.itemHistoryTextView_content).performClick();
        Screens.idle();
        // Reusing "run" moves it to the front without adding a duplicate, so the list still holds
        // two keys.
        assertEquals(Arrays.asList("run", "bike"), activity.getPref().getCategorySearchKeys());
        assertEquals("Search: run", text(Screens.shown(activity).getView(), R.id.mallGroupList_title));
    }

    @Test
    public void theSlideBannerAdvancesEveryTwoSecondsButNotWhileScrolled() {
        MWMainActivity activity = Screens.start();
        Fragment mall = Screens.open(activity, R.string.mall);
        FrameLayout holder = mall.getView().findViewById(R.id.mallFrag_banner);
        // The banner view is added to the holder only after the mall data arrives.
        Screens.waitFor(() -> holder.getChildCount() == 1);
        SlideBannerView bannerView = (SlideBannerView) holder.getChildAt(0);
        RecyclerView banners = bannerView.findViewById(R.id.viewSlideBanner_list);
        LinearLayoutManager layout = (LinearLayoutManager) banners.getLayoutManager();
        Screens.idle();
        assertEquals(0, layout.findFirstCompletelyVisibleItemPosition());

        // A 2500 ms idle covers the first two-second tick plus its smooth scroll. The second 2000
        // ms idle lands just past the next tick, at about 4500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(1, layout.findFirstCompletelyVisibleItemPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, layout.findFirstCompletelyVisibleItemPosition());

        long t = SystemClock.uptimeMillis();
        // A down event followed by two 40-pixel moves to the left exceeds the touch slop, which
        // puts the list into the dragging state.
        banners.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 50, 0));
        banners.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 560, 50, 0));
        banners.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 520, 50, 0));
        assertEquals(RecyclerView.SCROLL_STATE_DRAGGING, banners.getScrollState());
        int held = layout.findFirstVisibleItemPosition();
        // 4500 ms would span two ticks, yet the first visible position stays where the drag left
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals(held, layout.findFirstVisibleItemPosition());

        // taken off the screen, the banner no longer advances
        holder.removeAllViews();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        // Duration.ZERO as the next scheduled time means the main looper's queue is empty, so
        // nothing is left rescheduling the advance.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void productTagsLackingAKeyAreDropped() throws Exception {
        // Of the five tags, only the first has a title, a background colour and a font colour. The
        // others each lack one key, and the last has a null title.
        ArrayList<ProductTag> tags = ProductTag.getInstances(new JSONArray("[{\"title\":\"Sale\",\"background_color\":\"#C0392B\","
                + "\"font_color\":\"#FFFFFF\"},{\"title\":\"x\",\"font_color\":\"#FFFFFF\"},{\"title\":\"y\",\"background_color\":\"#000000\"},"
                + "{\"background_color\":\"#000000\",\"font_color\":\"#FFFFFF\"},{\"title\":null,\"background_color\":\"#000000\",\"font_color\":\"#FFFFFF\"}]"));
        assertEquals(1, tags.size());
        assertEquals("Sale", tags.get(0).getTitle());
        assertEquals("#C0392B", tags.get(0).getColorBackground());
        // Null input yields an empty list rather than null.
        assertTrue(ProductTag.getInstances(null).isEmpty());
    }
}
