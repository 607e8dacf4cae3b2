/*
 * Starts one StubServer through TestUtil before a subclass's first test and stops it after its
 * last; all of that class's tests share it through the static field.
 */
package org.evbevia.observerpro;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubserver.StubServer;

/** Test classes that talk to the server stand-in: one server for the whole class. */
public abstract class WithServer {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestUtil.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
