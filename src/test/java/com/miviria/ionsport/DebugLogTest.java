/*
 * Checks the application's two loggers under Robolectric. Lines from the debug logger are read
 * back through getDebugContent, each with a second-resolution timestamp and its level. The service
 * logger appends to m1log_service.log in the folder that MwPref names.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miviria.ionsport.utils.prefs.MwPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    @Test
    public void debugLoggerWritesLinesThatDebugContentReadsBack() throws Exception {
        MWApplication app = (MWApplication) RuntimeEnvironment.getApplication();
        File folder = new File(new MwPref(app).getLogSubFolder());
        // Before anything is logged, getDebugContent returns the text "file not exists" instead of
        // an empty string.
        assertEquals("file not exists", app.getDebugContent());

        app.getDebugLogger().info("scan started");
        app.getDebugLogger().error("gatt lost");
        String[] lines = app.getDebugContent().split("\n");
        assertEquals(2, lines.length);
        // The line format is "yyyy-MM-dd HH:mm:ss -- level: message", and lines come back in the
        // order they were written.
        assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d -- info: scan started"));
        assertTrue(lines[1], lines[1].endsWith(" -- error: gatt lost"));

        app.getLogger().warn("service up");
        // getLogger writes to its own file, so its line does not show up in getDebugContent. Each
        // entry ends with a newline.
        String service = new String(Files.readAllBytes(new File(folder, "m1log_service.log").toPath()));
        assertTrue(service, service.endsWith(" -- warn: service up\n"));
    }
}
