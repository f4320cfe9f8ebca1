/*
 * Checks two text helpers on the started main activity under Robolectric. The string manager
 * answers only for the ids it loads, and the custom text view takes the shared DIN typeface. A
 * font that can't be loaded leaves the view's typeface as it was.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Typeface;
import android.widget.ListView;

import com.miviria.ionsport.utils.MWStringMgr;
import com.miviria.ionsport.utils.MwTextView;
import com.miviria.ionsport.utils.TypefaceCache;
import com.miviria.ionsport.utils.UtilsMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringsAndFontsTest {

    @Test
    public void stringMgrResolvesItsIdsOnly() {
        MWMainActivity activity = Screens.start();
        // the constructor resolves every id it lists, and throws on a missing one
        MWStringMgr strings = new MWStringMgr(activity);
        assertEquals("km", strings.getString(R.string.km));
        assertEquals(activity.getString(R.string.friend_ranking_txt), strings.getString(R.string.friend_ranking_txt));
        // R.string.setting is a real resource that the activity can resolve, yet the manager
        // answers null because the id isn't among the ones it loads.
        assertNull(strings.getString(R.string.setting));
    }

    @Test
    public void mwTextViewTakesTheFontItsLayoutNames() {
        MWMainActivity activity = Screens.start();
        ListView list = (ListView) Screens.shown(activity).getView();
        MwTextView row = (MwTextView) list.getChildAt(0);

        Typeface din = UtilsMgr.getDinTf(activity);
        assertNotNull(din);
        // assertSame proves the first list row holds the very Typeface object that getDinTf
        // returns, not just an equal one.
        assertSame(din, row.getTypeface());
        // A font asset that doesn't exist gives null from the cache.
        assertNull(TypefaceCache.get(activity, "fonts/none.ttf"));
        MwTextView plain = new MwTextView(activity);
        Typeface before = plain.getTypeface();
        plain.setCustomFontFamily(activity, "fonts/none.ttf");
        // Setting that missing family on a fresh view keeps the typeface the view had before.
        assertSame(before, plain.getTypeface());
    }
}
