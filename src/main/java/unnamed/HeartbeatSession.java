package unnamed;

import java.util.Vector;

/**
 * Drives the keep-alive cycle: login, periodic heartbeat logins while online, a delayed command 5
 * after each accepted login, and shutdown on logout. Its requests go out on PollTask2.protocol with
 * this object as listener; the 140 reply arrives as a push and ChatEventHandler passes it on.
 * Socket errors reach it through ErrorListener while isBusy().
 */
public final class HeartbeatSession implements EventListener
{
    // Milliseconds between heartbeats; replaced by the server's value (in seconds) on login.
    private static long heartbeatInterval = 420000;
    /**
     * Measured in tick() calls, not milliseconds.
     */
    private static int retryDelay = 10;
    private boolean active = false;
    private long lastBeat = 0;
    private boolean retryPending = false;
    private int retryTicks = 0;
    private boolean online = false;
    private boolean closing = false;
    private boolean requestInFlight = false;

    public HeartbeatSession()
    {
        clearState();
    }

    public final boolean isActive()
    {
        return active;
    }

    /** True while active or while a keep-alive login waits for its reply. */
    public final boolean isBusy()
    {
        return active || requestInFlight;
    }

    public final void reset()
    {
        clearState();
    }

    private void clearState()
    {
        active = false;
        // Set to now rather than 0 so the first heartbeat waits a full interval after a reset.
        lastBeat = System.currentTimeMillis();
        retryPending = false;
        retryTicks = 0;
        online = false;
        closing = false;
        requestInFlight = false;
    }

    /**
     * Restarts the heartbeat timer from now.
     */
    public final void resume()
    {
        lastBeat = System.currentTimeMillis();
    }

    /**
     * Does nothing unless active. Setting closing first stops tick() from sending further
     * heartbeats; a last login goes out only while online.
     */
    public final void logout()
    {
        if (active)
        {
            closing = true;

            if (online)
            {
                sendLogin();
            }
        }
    }

    /** The application is paused: a pending retry is dropped. */
    public final void onPause()
    {
        retryPending = false;
        retryTicks = 0;
    }

    /** User activity: the next heartbeat waits a full interval from now. */
    public final void refresh()
    {
        lastBeat = System.currentTimeMillis();
    }

    public final void tick()
    {
        long now;

        // No heartbeat is sent while inactive, offline or closing, and lastBeat is left unchanged,
        // so one fires on the first tick after the session is online again.
        if ((now = System.currentTimeMillis()) - lastBeat >= heartbeatInterval)
        {
            if (active && online && !closing)
            {
                lastBeat = now;
                sendLogin();
            }
        }

        // After an accepted login, online is false and retryTicks equals retryDelay, so command 5
        // goes out on the very next tick. After a case 139 retry, it waits retryDelay ticks.
        if (retryPending && !online)
        {
            retryTicks++;
            if (retryTicks >= retryDelay)
            {
                PollTask2.protocol.sendByteMode((byte)5, this);
                retryPending = false;
            }
        }
        // The socket itself is pumped by PollTask2.run on every tick, also while this is active.
    }

    /**
     * The keep-alive login (138): the credentials kept from the last 140 reply (key, sid, 4-byte
     * sign as token, see SessionController.setKeys), the device name, the user's presence status,
     * the numbers of the groups in state 1 and the stored login key.
     */
    private void sendLogin()
    {
        byte[] token;

        // Without a token of exactly 4 bytes, nothing is sent and requestInFlight stays unchanged.
        if ((token = PollTask2.sessionController.getSign()) == null || token.length != 4)
        {
            return;
        }

        byte[] sessionKey = PollTask2.getSessionKey();
        String deviceName = PollTask2.deviceName;
        short region = PollTask2.buddyList.getProfileShort();
        long[] keys = null;
        Vector items;

        // keys stays null, not an empty array, when there are no groups or none has state 1.
        if ((items = PollTask2.buddyList.getPendingList()) != null && items.size() > 0)
        {
            long[] ids = new long[items.size()];
            int count = 0;

            for (int idx = 0; idx < items.size(); idx++)
            {
                RecentItem group;

                if ((group = (RecentItem)items.elementAt(idx)).getState() == 1)
                {
                    ids[count] = group.getKey();
                    count++;
                }
            }

            if (count > 0)
            {
                keys = new long[count];
                // Trims the buffer to the matching entries, e.g. 5 records with 2 in state 1 give
                // a 2-element array.
                System.arraycopy(ids, 0, keys, 0, count);
            }
        }

        byte[] salt = PollTask2.snapshotKey;

        // Set before sending so that an error raised during the login is treated as a failed
        // request. connect() opens the socket again if it was closed and does nothing otherwise.
        requestInFlight = true;
        PollTask2.protocol.connect();
        PollTask2.protocol.sendComplex(token, sessionKey, deviceName, region, keys, salt, this);
    }

    public final void onError(int reason)
    {
        // Before the session is online, every error ends it and shows the server's own code.
        if (!online)
        {
            clearState();
            ErrorReport.logAlert(reason);
            return;
        }

        // While online with no login pending, reasons 41 and 42 are ignored. Any other reason, or
        // any reason during a pending login, ends the session with code 50.
        if (requestInFlight || (online && (reason <= 40 || reason >= 43)))
        {
            clearState();
            ErrorReport.logAlert(50);
        }
    }

    public final void onPacket(PacketFrame packet)
    {
        // Type 1 packets carry command errors and are only logged.
        if (packet.type == 1)
        {
            ErrorReport.logCommandError(packet.sequence, packet.label);
            return;
        }

        switch (packet.sequence)
        {
            case 138:
            {
                RecordPacket response;

                if ((response = (RecordPacket)packet).flag == 0)
                {
                    // The server sends seconds, e.g. 300 becomes 300000 ms. A nonzero flag leaves
                    // all state unchanged.
                    heartbeatInterval = (long)response.timestamp8 * 1000;
                    active = true;
                    online = true;
                    lastBeat = System.currentTimeMillis();
                    return;
                }
                break;
            }

            case 139:
            {
                RecordPacket response = (RecordPacket)packet;

                // Kinds 5 and above schedule command 5 after retryDelay ticks. Below 5, a live
                // session carries on, and a closing session is cleared.
                if (response.kind >= 5)
                {
                    retryTicks = 0;
                    retryPending = true;
                }
                else if (active && closing)
                {
                    clearState();
                }
                break;
            }

            case 140:
            {
                RecordPacket result = (RecordPacket)packet;
                requestInFlight = false;

                if (result.flag == 0)
                {
                    lastBeat = System.currentTimeMillis();

                    if (result.payload6 != null && result.digest != null && result.extra != null)
                    {
                        PollTask2.sessionController.setKeys(result.payload6, result.digest, result.extra);
                    }

                    // Primes the retry counter so tick() sends command 5 immediately; online goes
                    // false until the next case 138.
                    retryTicks = retryDelay;
                    retryPending = true;
                    online = false;

                    if (closing)
                    {
                        GameApp.startRefresher();
                    }
                }
                else
                {
                    // A rejected login ends the keep-alive, shows code 50 and logs in again with
                    // the stored account.
                    clearState();
                    ErrorReport.logAlert(50);
                    PollTask2.sessionController.restart(false);
                }
                break;
            }

            default:
                break;
        }
    }
}
