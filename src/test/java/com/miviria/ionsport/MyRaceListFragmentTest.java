/*
 * Robolectric tests for the race list against the test server. One opens it for the user's own
 * races; another reaches it through friend search for someone else's races. The list's first row
 * is a header naming whose races follow, and the load bar is hidden once loading ends. The second
 * test also recreates the activity and checks that the owner is kept and that the old background
 * thread ends.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.miviria.ionsport.frgs.MyRaceListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyRaceListFragmentTest extends ServerTest {

    @Test
    public void listsTheUsersOwnRacesUnderMyRaces() {
        MWMainActivity activity = Screens.start();
        Fragment races = Screens.open(activity, R.string.race_header_tab_my);
        assertTrue(races instanceof MyRaceListFragment);
        View loadBar = races.getView().findViewById(R.id.fragMyRacesList_loadBar);
        ListView list = races.getView().findViewById(R.id.fragMyRacesList_list);

        Screens.waitFor(() -> loadBar.getVisibility() == View.GONE);
        // Row 0 is the header and is itself a TextView.
        assertEquals("My races", ((TextView) list.getChildAt(0)).getText().toString());
        // Counts the header plus three races.
        assertEquals(1 + 3, list.getCount());
    }

    @Test
    public void tappingAPersonInFriendSearchListsTheirRaces() throws Exception {
        MWMainActivity activity = Screens.start();
        Fragment search = Screens.open(activity, R.string.friend_search);
        ((EditText) search.getView().findViewById(R.id.friendSearchFrag_searchText)).setText("chen wei");
        search.getView().findViewById(R.id.friendSearchFrag_searchImage).performClick();
        ListView people = search.getView().findViewById(R.id.friendSearchFrag_list);
        // The search returns exactly one person, whose row opens their race list.
        Screens.waitFor(() -> people.getChildCount() == 1);
        people.getChildAt(0).performClick();
        Screens.idle();

        Fragment races = Screens.shown(activity);
        assertTrue(races instanceof MyRaceListFragment);
        ListView list = races.getView().findViewById(R.id.fragMyRacesList_list);
        Screens.waitFor(() -> races.getView().findViewById(R.id.fragMyRacesList_loadBar).getVisibility() == View.GONE);
        assertEquals("Chen Wei's races", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(1 + 2, list.getCount());
        assertEquals("Taichung Night Run", ((TextView) list.getChildAt(1).findViewById(R.id.itemRace_name)).getText().toString());

        // a rotation keeps whose races they are, and ends the old activity's background thread
        Thread background = activity.getBGHandler().getLooper().getThread();
        Fragment rotated = Screens.shown(Screens.recreate());
        // The join has a two-second limit so a thread that never ends fails the assertion instead
        // of hanging the test.
        background.join(2000);
        assertFalse(background.isAlive());
        ListView again = rotated.getView().findViewById(R.id.fragMyRacesList_list);
        Screens.waitFor(() -> rotated.getView().findViewById(R.id.fragMyRacesList_loadBar).getVisibility() == View.GONE);
        // After recreation, the header still names the friend rather than the user.
        assertEquals("Chen Wei's races", ((TextView) again.getChildAt(0)).getText().toString());
        assertEquals(1 + 2, again.getCount());
    }
}
