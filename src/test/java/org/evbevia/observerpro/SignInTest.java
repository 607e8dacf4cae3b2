package org.evbevia.observerpro;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestUtil.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void signInShowsUserOrganizationAndProject() {
        SplashActivity splash = TestUtil.startSplash();
        TestUtil.signIn(splash, "alice@localhost", "secret1");
        assertEquals("alice@localhost", EvbeviaUserUtil.getUsername(splash));
        assertEquals("alice@localhost",
                ((TextView) splash.findViewById(R.id.username).findViewById(R.id.summary)).getText().toString());
    }
}
