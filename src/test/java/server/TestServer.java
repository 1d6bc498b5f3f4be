/*
 * Binds ApiStubServer to port 18080, retrying once a second for as long as a BindException says
 * the port is taken.
 */
package server;

import java.net.BindException;

/** Starts the stub API server on the port the URL resources name, for a test. */
public final class TestServer {

    public static ApiStubServer start() throws Exception {
        // Another build on this machine may hold the port for a while.
        for (int i = 0; ; i++) {
            try {
                return new ApiStubServer().start(18080);
            } catch (BindException e) {
                // The 121st failure, after about 120 seconds of sleeps, is rethrown; any other
                // exception escapes at once.
                if (i == 120) throw e;
                Thread.sleep(1000);
            }
        }
    }
}
