package com.miviria.ionsport;

import com.miviria.ionsport.server.MwServerStub;
import com.miviria.ionsport.utils.prefs.MwPref;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests of screens fed by the server: the stand-in runs on loopback and its first user is signed in.
 */
abstract class ServerTest {
    MwServerStub server;

    @Before
    public void startServer() throws Exception {
        server = MwServerStub.start();
        server.signIn(new MwPref(RuntimeEnvironment.getApplication()));
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
