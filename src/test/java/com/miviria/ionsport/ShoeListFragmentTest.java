/*
 * Checks the shoe list filled from the server. Each row's header, name, distance and time in use
 * are read from a view built by the adapter. A second test signs in another user to check miles,
 * and formats time in use for purchase dates set relative to today.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miviria.ionsport.datas.Shoes;
import com.miviria.ionsport.views.ShoesItemViewNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ShoeListFragmentTest extends ServerTest {

    /**
     * Returns header (empty when the header view is hidden), name, distance and time in use.
     * getView gets no recycled view, so each call builds a fresh row.
     */
    private static String[] row(ListView list, int position) {
        View v = list.getAdapter().getView(position, null, list);
        String header = v.findViewById(R.id.itemShoesView_header).getVisibility() == View.VISIBLE
                ? ((TextView) v.findViewById(R.id.itemShoesView_headerText)).getText().toString() : "";
        return new String[]{header, ((TextView) v.findViewById(R.id.itemShoesView_name)).getText().toString(),
                ((TextView) v.findViewById(R.id.itemShoesView_value)).getText().toString(),
                ((TextView) v.findViewById(R.id.itemShoesView_useTime)).getText().toString()};
    }

    @Test
    public void headersDistancesAndTimeInUse() {
        MWMainActivity activity = Screens.start();
        ListView list = (ListView) Screens.open(activity, R.string.user_shoes).getView();
        // The list fills only after the server request returns, so the test waits for its four
        // rows.
        Screens.waitFor(() -> list.getCount() == 4);
        assertEquals("Default shoes", row(list, 0)[0]);
        assertEquals("Asics Metaspeed", row(list, 0)[1]);
        assertEquals("Active", row(list, 1)[0]);
        assertEquals("640.0km", row(list, 1)[2]);
        // The purchase date is relative to today, so only the shape is checked: whole years, then
        // an optional months part, each followed by a space.
        assertTrue(row(list, 1)[3], row(list, 1)[3].matches("\\d+ yr \\d+ mo |\\d+ yr "));
        assertEquals("", row(list, 2)[0]);
        assertEquals("0.0km", row(list, 2)[2]);
        assertEquals("", row(list, 2)[3]);
        assertEquals("Retired", row(list, 3)[0]);
    }

    @Test
    public void useTimeAndUnitRules() throws Exception {
        MWMainActivity activity = Screens.start();
        // Signs in user 1002, whose list holds a single shoe.
        server.signIn(activity.getPref(), 1002);
        ListView list = (ListView) Screens.open(activity, R.string.user_shoes).getView();
        Screens.waitFor(() -> list.getCount() == 1);
        // 10 km in miles
        assertEquals("6.2mi", row(list, 0)[2]);

        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -3);
        assertEquals("3 d", useTime(activity, c));
        c = Calendar.getInstance();
        c.add(Calendar.YEAR, -2);
        c.add(Calendar.MONTH, -5);
        assertEquals("2 yr 5 mo ", useTime(activity, c));
        // A purchase dated today still shows 1 d, three days back shows 3 d, and two years five
        // months back shows both parts with trailing spaces.
        assertEquals("1 d", useTime(activity, Calendar.getInstance()));
    }

    /**
     * Builds one shoe from JSON with header_type -1 and an own_date formatted yyyy-MM-dd in the US
     * locale, then reads the time-in-use text of its row view.
     */
    private static String useTime(MWMainActivity activity, Calendar bought) {
        Shoes shoes = Shoes.getInstances("[{\"header_type\":-1,\"model\":{\"brand_name\":\"A\",\"name\":\"B\"},\"own_date\":\""
                + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(bought.getTime()) + "\"}]").get(0);
        View v = new ShoesItemViewNew(activity, null, shoes).getView();
        return ((TextView) v.findViewById(R.id.itemShoesView_useTime)).getText().toString();
    }
}
