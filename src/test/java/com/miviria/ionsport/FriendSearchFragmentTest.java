/*
 * Drives the friend search screen against the test server from ServerTest. Each test types a
 * keyword, taps the search icon and waits on the list view. The tests cover paging when the last
 * row is reached, the retry footer after a failed request, a second keyword replacing one still
 * loading, and an empty keyword that sends nothing.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendSearchFragmentTest extends ServerTest {

    /**
     * The screen is opened by its title string. The helper returns the fragment so callers can
     * look up the list and the layouts in its view.
     */
    private Fragment search(MWMainActivity activity, String keyword) {
        Fragment search = Screens.open(activity, R.string.friend_search);
        ((EditText) search.getView().findViewById(R.id.friendSearchFrag_searchText)).setText(keyword);
        search.getView().findViewById(R.id.friendSearchFrag_searchImage).performClick();
        return search;
    }

    private static String name(ListView list, int position) {
        // The row is built straight from the adapter with no convertView, so any position can be
        // read even if it is not laid out on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.itemFriend_name)).getText().toString();
    }

    @Test
    public void aKeywordListsMatchesAndTheEndOfTheListAsksForTheNextPage() {
        MWMainActivity activity = Screens.start();
        Fragment search = search(activity, "CHEN");
        ListView list = search.getView().findViewById(R.id.friendSearchFrag_list);
        // Twenty rows and no footer means the first page has arrived and the loading footer is
        // gone. The upper-case keyword still matches "Chen Wei".
        Screens.waitFor(() -> list.getCount() == 20 && list.getFooterViewsCount() == 0);
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.friendSearchFrag_searchLayout).getVisibility());
        assertEquals("Chen Wei", name(list, 0));

        // Selecting index 19, the last row, brings the end of the list into view, which asks for
        // the next page. That gives 20 + 4 = 24 rows, and row 0 is unchanged, so the page is
        // appended.
        list.setSelection(19);
        Screens.waitFor(() -> list.getCount() == 24 && list.getFooterViewsCount() == 0);
        assertEquals("Chen Wei", name(list, 0));
        assertEquals("Chen Tao", name(list, 23));
    }

    @Test
    public void aFailedRequestShowsTheNoDataFooterAndTappingItRetries() {
        MWMainActivity activity = Screens.start();
        String password = activity.getPref().getPassword();
        // A wrong password makes the request fail. The real password is kept from the line above
        // and restored before the retry.
        activity.getPref().setPassword("not-the-password");
        Fragment search = search(activity, "lin");
        ListView list = search.getView().findViewById(R.id.friendSearchFrag_list);
        Screens.waitFor(() -> list.getFooterViewsCount() == 1);
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.friendSearchFrag_searchLayout).getVisibility());
        // The no-data footer is the last child and is itself a TextView.
        View footer = list.getChildAt(list.getChildCount() - 1);
        assertEquals(activity.getString(R.string.no_data_retry), ((TextView) footer).getText().toString());

        activity.getPref().setPassword(password);
        // The password is restored before the tap, so the retried request succeeds.
        footer.performClick();
        Screens.waitFor(() -> list.getFooterViewsCount() == 0);
        // a part of a name matches; the signed-in "Mei Lin" is never among the matches
        assertEquals(1, list.getCount());
        assertEquals("Chen Ling", name(list, 0));
    }

    @Test
    public void aNewKeywordWhileThePreviousIsLoadingTakesOver() throws Exception {
        MWMainActivity activity = Screens.start();
        Fragment search = search(activity, "CHEN");
        ((EditText) search.getView().findViewById(R.id.friendSearchFrag_searchText)).setText("lin");
        search.getView().findViewById(R.id.friendSearchFrag_searchImage).performClick();
        ListView list = search.getView().findViewById(R.id.friendSearchFrag_list);
        // Both keywords reached the server, and the list holds the single match for the second
        // one.
        Screens.waitFor(() -> server.requests("search_friend.php") == 2 && list.getCount() == 1);
        // the first keyword's answer, if still on its way, changes nothing
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Thread.sleep(20)) Screens.idle();
        assertEquals(1, list.getCount());
        assertEquals("Chen Ling", name(list, 0));
    }

    @Test
    public void anEmptyKeywordDoesNothing() {
        MWMainActivity activity = Screens.start();
        Fragment search = search(activity, "");
        Screens.idle();
        // An empty keyword leaves the load bar hidden and makes no request.
        assertEquals(View.GONE, search.getView().findViewById(R.id.friendSearchFrag_loadBar).getVisibility());
        assertEquals(0, server.requests("search_friend.php"));
    }
}
