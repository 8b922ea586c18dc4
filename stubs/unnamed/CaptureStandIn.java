/*
 * Stand-in for the handset's camera and microphone, which MicroEmulator lacks: its
 * Manager.createPlayer(String) returns null for every locator. The capture code asks
 * Manager first and comes here only when Manager gives no player, so on a real handset the
 * device's own players are used. "capture://video" and "capture://image" give a camera whose
 * snapshots are a generated picture; "capture://audio" gives a microphone that records silence.
 * An AMR clip, which MicroEmulator cannot play, gets a speaker stand-in (StandInSpeakerPlayer).
 */
package unnamed;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class CaptureStandIn {
    private CaptureStandIn() {
    }

    /** A stand-in capture player for the locator; MediaException for anything else. */
    static Player createPlayer(String locator) throws MediaException {
        if (locator == null) {
            throw new MediaException("no locator");
        }
        String device = locator;
        int query = device.indexOf('?');
        if (query != -1) {
            device = device.substring(0, query);
        }
        if (device.equals("capture://video") || device.equals("capture://image")) {
            return new StandInCameraPlayer();
        }
        if (device.equals("capture://audio")) {
            return new StandInMicrophonePlayer();
        }
        throw new MediaException("no such capture device: " + locator);
    }

    /** A stand-in player of an AMR clip (the speaker); MediaException for any other type. */
    static Player createPlayer(java.io.InputStream in, String type) throws MediaException {
        if (!"audio/amr".equals(type)) {
            throw new MediaException("no stand-in player for " + type);
        }
        return new StandInSpeakerPlayer(in);
    }
}
