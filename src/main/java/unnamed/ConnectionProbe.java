/*
 * Background thread that checks which of two HTTP routes reaches the portal host: a direct
 * request, or one sent through NetworkChecker's gateway host with an X-Online-Host header. It
 * first tries the route NetworkChecker currently prefers (isAlternate selects the gateway). On any
 * failure it tries the other route, flips the preference if that route answers, and notifies the
 * checker unless a probe is marked as running. The probing and checking flags are cleared after
 * every attempt. The loop calls scheduleNext and goes round again only while retries remain and
 * both routes failed.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class ConnectionProbe extends Thread {
    private final NetworkChecker owner;
    private HttpConnection connection;
    private HttpConnection fallbackConnection;

    ConnectionProbe(NetworkChecker networkChecker) {
        this.owner = networkChecker;
    }

    public final void run() {
        // The loop comes round again only when both routes throw; any successful attempt returns
        // from run.
        while (NetworkChecker.getRetries(this.owner) > 0) {
            attempt: {
                try {
                    if (!NetworkChecker.isAlternate(this.owner)) {
                        this.connection = (HttpConnection) Connector.open("http://portal.example/");
                        this.connection.setRequestMethod("GET");
                    } else {
                        this.connection = (HttpConnection) Connector.open("http://" + NetworkChecker.GATEWAY + "/");
                        this.connection.setRequestProperty("X-Online-Host", "portal.example");
                        this.connection.setRequestMethod("GET");
                    }
                    NetworkChecker.setAlternate(this.owner, NetworkChecker.isAlternate(this.owner));
                    if (this.connection != null) {
                        // Reading the response code makes the request go out, and any exception
                        // here sends control to the fallback route.
                        int respCode = connection.getResponseCode();
                        new StringBuffer().append("test conn1  ").append(respCode).toString();
                        try {
                            connection.close();
                        } catch (IOException io) {
                            io.printStackTrace();
                        }
                        connection = null;
                    }
                    // The finally block still runs before this return and clears both flags.
                    return;
                } catch (Throwable e) {
                    // A half-open primary connection is closed and dropped before the other route
                    // is tried.
                    if (this.connection != null) {
                        try {
                            connection.close();
                        } catch (IOException io) {
                            io.printStackTrace();
                        }
                        connection = null;
                    }
                    e.printStackTrace();
                    new StringBuffer().append("conn1").append(e.toString()).toString();
                    try {
                        // The fallback is the opposite route: the gateway when the direct route
                        // was preferred, and the direct route otherwise.
                        if (!NetworkChecker.isAlternate(this.owner)) {
                            this.fallbackConnection = (HttpConnection) Connector.open("http://" + NetworkChecker.GATEWAY + "/");
                            this.fallbackConnection.setRequestProperty("X-Online-Host", "portal.example");
                            this.fallbackConnection.setRequestMethod("GET");
                        } else {
                            this.fallbackConnection = (HttpConnection) Connector.open("http://portal.example/");
                            this.fallbackConnection.setRequestMethod("GET");
                        }
                        this.fallbackConnection.getResponseCode();
                        // Reached only when the fallback answered, so the preference flips to the
                        // route that worked; for example, if the direct route fails and the
                        // gateway answers, isAlternate becomes true.
                        NetworkChecker.setAlternate(this.owner, !NetworkChecker.isAlternate(this.owner));
                        if (!this.owner.probing) {
                            this.owner.notifyResult();
                        }
                        if (this.fallbackConnection != null) {
                            int respCode = fallbackConnection.getResponseCode();
                            new StringBuffer().append("test conn2  ").append(respCode).toString();
                            try {
                                fallbackConnection.close();
                            } catch (IOException io) {
                                io.printStackTrace();
                            }
                            fallbackConnection = null;
                        }
                    } catch (Throwable throwable2) {
                        if (this.fallbackConnection != null) {
                            try {
                                fallbackConnection.close();
                            } catch (IOException io) {
                                io.printStackTrace();
                            }
                            fallbackConnection = null;
                        }
                        throwable2.printStackTrace();
                        new StringBuffer().append("conn2").append(throwable2.toString()).toString();
                        // both routes failed: leave the block and retry
                        break attempt;
                    }
                } finally {
                    // Runs on every exit from the attempt, including the retry break, so the
                    // checker does not stay marked as probing or checking.
                    this.owner.probing = false;
                    this.owner.checking = false;
                }
                // Reached after a successful fallback, and ends the thread.
                return;
            }
            // Reached only through break attempt, after both routes threw.
            NetworkChecker.scheduleNext(this.owner);
        }
    }
}
