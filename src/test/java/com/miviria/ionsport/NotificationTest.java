/*
 * Robolectric tests for push notification payloads. One launches the main activity with payload
 * extras and checks the message dialog and the web page its command opens. The other parses the
 * notification and server forms of PopupEvent, including a round trip through a Parcel and the
 * inputs that yield null.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.webkit.WebView;
import android.widget.TextView;

import com.miviria.ionsport.datas.PopupEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Test
    public void aLaunchPayloadShowsItsMessageAndRunsItsCommand() {
        // The command is a JSON object after an "mwapp:" prefix, and its params value is itself a
        // JSON string.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MWMainActivity.class)
                .putExtra("display_msg", "Your friend liked your run")
                .putExtra("cmd_app", "mwapp:{\"cmd\":\"webview\",\"url\":\"https://www.sportsapp.example/news.php\",\"params\":\"{\\\"id\\\":7}\"}");
        MWMainActivity activity = Robolectric.buildActivity(MWMainActivity.class, launch).setup().visible().get();
        Screens.idle();
        assertEquals("Your friend liked your run",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        WebView page = (WebView) Screens.shown(activity).getView();
        // The params object's key is appended to the page URL as a query string.
        assertEquals("https://www.sportsapp.example/news.php?id=7", org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void bothPayloadFormsParse() throws Exception {
        // In the notification form the fields sit at the top level, and distance is read as a
        // number.
        PopupEvent n = PopupEvent.newInstanceForNotification(new JSONObject(
                "{\"event_type\":\"3\",\"display_msg\":\"hi\",\"cmd_app\":\"mwapp:{}\",\"distance\":5000,\"type\":\"9\"}"));
        assertEquals("3", n.getEventNum());
        assertEquals("hi", n.getDisplayMessage());
        assertEquals(5000, n.getDistance());
        Parcel parcel = Parcel.obtain();
        n.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the first written field.
        parcel.setDataPosition(0);
        PopupEvent passed = PopupEvent.CREATOR.createFromParcel(parcel);
        assertEquals(Arrays.asList("3", 5000, "hi", "mwapp:{}"),
                Arrays.asList(passed.getEventNum(), passed.getDistance(), passed.getDisplayMessage(), passed.getCmdApp()));
        // A payload carrying only "type" yields null.
        assertNull(PopupEvent.newInstanceForNotification(new JSONObject("{\"type\":\"1\"}")));

        // In the server form, "type" becomes the event number, and distance and rid are read from
        // the nested content object.
        PopupEvent s = PopupEvent.newInstance(new JSONObject(
                "{\"type\":\"best_distance\",\"display_msg\":\"x\",\"content\":{\"distance\":21100,\"duration\":6600,\"rid\":\"8001\"}}"));
        assertEquals("best_distance", s.getEventNum());
        assertEquals(21100, s.getDistance());
        assertEquals("8001", s.getRid());
        // display_msg is present but not read in this form.
        assertNull(s.getDisplayMessage());
        // A payload carrying only event_type yields null.
        assertNull(PopupEvent.newInstance(new JSONObject("{\"event_type\":\"1\"}")));
        // Without a content object the distance defaults to zero.
        assertTrue(PopupEvent.newInstance(new JSONObject("{\"type\":\"2\"}")).getDistance() == 0);
    }
}
