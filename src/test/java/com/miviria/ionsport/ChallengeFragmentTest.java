/*
 * Checks the challenge screens end to end against the server that ServerTest provides, and checks
 * the ChallengeInfo and ChallengeUser parsers directly. Rows are read as a user sees them: each
 * adapter position is rendered anew, and its visible TextViews and ProgressBars are joined in tree
 * order. A header row therefore yields only its title, and a challenge row yields its name, bar
 * and detail.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.miviria.ionsport.datas.ChallengeInfo;
import com.miviria.ionsport.datas.ChallengeUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChallengeFragmentTest extends ServerTest {

    /** Each row as the user sees it: a header's text, or a row's texts joined by "|". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes the adapter build a new row, so no recycled state leaks
            // into the text.
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            collect(row, text);
            rows.add(text.toString());
        }
        return rows;
    }

    private static void collect(View v, StringBuilder text) {
        // A gone header or content drops out whole, which is why a header row reads as a single
        // word.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) text.append(text.length() > 0 ? "|" : "").append(((TextView) v).getText());
        // A bar reads as its progress followed by "%", such as 42%.
        if (v instanceof ProgressBar) text.append(text.length() > 0 ? "|" : "").append(((ProgressBar) v).getProgress()).append("%");
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), text);
        }
    }

    @Test
    public void theSectionsFromTheServerAndATapOpensTheParticipants() {
        MWMainActivity activity = Screens.start();
        Fragment challenges = Screens.open(activity, R.string.challenges);
        ListView list = challenges.getView().findViewById(R.id.challengeFrag_list);
        // Six rows: two running challenges with no header above them, then the Upcoming header,
        // one upcoming challenge, the Ended header and one ended challenge.
        Screens.waitFor(() -> list.getCount() == 6);
        List<String> rows = rows(list);
        // Name, then bar, then detail, where the bar and the text both show the percent cast to
        // int.
        assertEquals("December 100 km|42%|42.5 / 100.0 (42%)", rows.get(0));
        assertEquals("Ride 300 km in winter|25%|75.0 / 300.0 (25%)", rows.get(1));
        assertEquals("Upcoming", rows.get(2));
        // Only the shape of the date is checked, because the date itself depends on the data.
        assertTrue(rows.get(3), rows.get(3).matches("New Year 10 days\\|Starts \\d{4}-\\d\\d-\\d\\d · 1 joined"));
        assertEquals("Ended", rows.get(4));
        assertTrue(rows.get(5), rows.get(5).matches("Autumn 50 workouts\\|Ended \\d{4}-\\d\\d-\\d\\d · goal reached"));

        // Taps position 0, the first running challenge, with a null view, which performItemClick
        // accepts.
        list.performItemClick(null, 0, 0);
        Screens.idle();
        ListView people = Screens.shown(activity).getView().findViewById(R.id.challengeFrag_list);
        // Eleven rows: three section headers and eight participants.
        Screens.waitFor(() -> people.getCount() == 11);
        List<String> seen = rows(people);
        assertEquals("Ranking", seen.get(0));
        // The index shown belongs to its section: the second row under Finished and the second
        // under Not finished both show 2.
        assertEquals("1|Chen Hao|120.0 / 100.0", seen.get(1));
        assertEquals("3|Chen Kai|64.0 / 100.0", seen.get(3));
        assertEquals("Finished", seen.get(4));
        assertEquals("2|Chen Wei|100.4 / 100.0", seen.get(6));
        assertEquals("Not finished", seen.get(7));
        // Only this section appends the remainder: 100.0 minus 42.5 leaves 57.5.
        assertEquals("2|Mei Lin|42.5 / 100.0 · 57.5 to go", seen.get(9));
    }

    @Test
    public void parsersKeepTheirSectionOrderAndDropEntriesWithoutIds() {
        // The JSON lists the sections as past, future, now, so the parser has to reorder them.
        ArrayList<ChallengeInfo> infos = ChallengeInfo.getInstances("{\"challenge_past\":[{\"challenge_id\":9}],"
                + "\"challenge_future\":[{\"challenge_name\":\"no id\"},{\"challenge_id\":8}],"
                + "\"challenge_now\":[{\"challenge_id\":7}]}");
        // Five entries: id 7 with no header before it, the future header, id 8 (the entry without
        // an id is dropped), the past header and id 9.
        assertEquals(5, infos.size());
        assertEquals(7, infos.get(0).getChallengeId());
        assertEquals("challenge_future", infos.get(1).getChallengeHeader());
        assertEquals(8, infos.get(2).getChallengeId());
        assertEquals("challenge_past", infos.get(3).getChallengeHeader());
        assertEquals(ChallengeInfo.STATUS_PAST, infos.get(4).getChallengeStatus());
        // A section with no entries yields an empty list, not a header on its own.
        assertTrue(ChallengeInfo.getInstances("{\"challenge_now\":[]}").isEmpty());

        // The {} entry has no user_id, and group_rank comes first in the result even though it
        // comes second in the JSON.
        ArrayList<ChallengeUser> users = ChallengeUser.getInstances("{\"challenge_not_finish\":[{\"user_id\":1},{},{\"user_id\":3}],"
                + "\"group_rank\":[{\"user_id\":3}]}");
        // Five entries: the group header, user 3, the not-finish header, then users 1 and 3.
        assertEquals(5, users.size());
        assertEquals("group_rank", users.get(0).getHeader());
        assertEquals("challenge_not_finish", users.get(2).getHeader());
        assertEquals(1, users.get(3).getIndex());
        assertEquals(3, users.get(4).getIndex());
        // Participant entries keep a null header, which the views use to choose the content
        // branch.
        assertNull(users.get(4).getHeader());
    }
}
