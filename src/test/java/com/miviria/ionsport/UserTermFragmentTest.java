/*
 * Opens the privacy policy screen from the main activity's menu and checks the address its WebView
 * last loaded. That address is the policy page's path with auth, token, uid and lang query
 * parameters built from MwBase and the stored preferences. Clicking the screen's own back view
 * then returns to the more-options screen.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.miviria.ionsport.connects.mwapiv1.MwBase;
import com.miviria.ionsport.frgs.MoreOptionFragmentNew;
import com.miviria.ionsport.frgs.UserTermFragment;
import com.miviria.ionsport.utils.prefs.MwPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserTermFragmentTest {

    @Test
    public void loadsThePolicyThenWithTheUsersParametersAndBackPops() {
        MWMainActivity activity = Screens.start();
        Fragment term = Screens.open(activity, R.string.privacy_policy);
        assertTrue(term instanceof UserTermFragment);

        WebView webView = term.getView().findViewById(R.id.fragUserTerm_webView);
        // The shadow keeps only the most recent load, which must be the one carrying the user's
        // parameters.
        Uri resumed = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("/artapp/privacy_policy_app.php", resumed.getPath());
        MwPref pref = activity.getPref();
        assertEquals(MwBase.getAuth(), resumed.getQueryParameter("auth"));
        // The expected token is recomputed from the stored signature and password, so the test and
        // the screen must read the same preference values.
        assertEquals(MwBase.getToken(pref.getSignature(), pref.getPassword()), resumed.getQueryParameter("token"));
        assertEquals(pref.getUid(), resumed.getQueryParameter("uid"));
        assertEquals("2", resumed.getQueryParameter("lang"));

        term.getView().findViewById(R.id.fragUserTerm_back).performClick();
        // The back navigation runs on the main looper, so the looper is idled before checking
        // which screen is shown.
        Screens.idle();
        assertTrue(Screens.shown(activity) instanceof MoreOptionFragmentNew);
    }
}
