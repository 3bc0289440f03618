/*
 * Keeps a bit mask of held keys from key events and turns it into a key state, and plays up to six
 * audio tracks and vibration through the MIDP media and display APIs. init must run first, since
 * setKey reads the mask table it builds and vibrate uses the stored MIDlet. loadTracks reads each
 * track's bytes into memory once and tests them with a throwaway Player. startTrack later rebuilds
 * the single shared Player from the buffered stream. All state is static and shared by these
 * calls.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/** Audio and vibration controller using the MIDP Player API. */
final class SoundPlayer {
    /**
     * Maps the low byte of a key code to one bit of pressedKeys; codes with no entry map to zero
     * and change nothing.
     */
    private static byte[] bitMasks;
    public static int keyState;
    /**
     * Set whenever keyState is cleared, and read and cleared once by consumeReset.
     */
    private static boolean resetFlag;
    private static MIDlet midlet;
    private static GameMode host;
    private static boolean enabled;
    private static boolean vibrateEnabled;
    /**
     * Zero until loadTracks runs, so playTrack and isValidTrack reject every track before then.
     */
    private static int trackCount;
    /**
     * Slot the Player was last started for, or -1 when none, which makes stopPlayer skip the stop
     * call.
     */
    private static int currentTrack;
    private static boolean playing;
    /**
     * One Player shared by the format test in loadTracks and by playback in startTrack; each new
     * track replaces it.
     */
    private static Player player;
    private static String[] trackPaths;
    /**
     * Per slot, the index into extensions and mimeTypes of the format that opened.
     */
    private static int[] trackTypes;
    private static byte[][] trackData;
    private static ByteArrayInputStream[] trackStreams;
    /**
     * extensions and mimeTypes are parallel arrays; loadTracks tries them in this order.
     */
    private static final String[] extensions = { ".amr", ".mid" };
    private static final String[] mimeTypes = { "audio/amr", "audio/midi" };
    /**
     * Set by any press, so a key pressed and released between two updates still reaches keyState.
     */
    private static boolean keyPending;

    public static int pressedKeys;

    public static void updateKeyState() {
        // In GameMode 6, keyState follows the held keys unless bit 0x40 is held, which keeps the
        // previous value; a pending press is then ORed in, e.g. keyState 1 plus a fresh press of
        // bit 16 gives 17.
        if (GameMode.mode == 6 && (pressedKeys & 0x40) == 0) {
            keyState = pressedKeys;
        }
        if (keyPending) {
            keyState |= pressedKeys;
            keyPending = false;
        }
    }

    public static void pushKeyState() {
        IntroController.inputKeys = keyState;
    }

    /** Store the MIDlet and host and build the key mask table. */
    public static void init(MIDlet midlet, GameMode gameMode) {
        SoundPlayer.midlet = midlet;
        host = gameMode;
        bitMasks = new byte[256];
        bitMasks[50] = 4;
        bitMasks[56] = 8;
        bitMasks[52] = 1;
        bitMasks[54] = 2;
        bitMasks[53] = 16;
        bitMasks[253] = 1;
        bitMasks[252] = 2;
        bitMasks[255] = 4;
        bitMasks[254] = 8;
        bitMasks[251] = 16;
        bitMasks[250] = 64;
        bitMasks[249] = 32;
        bitMasks[48] = -128;
    }

    /** Update the pressed-key mask for a key code. */
    public static void setKey(int key, boolean pressed) {
        if (pressed) {
            // Masking with 0xFF keeps the index inside the table for any int key and turns the
            // byte -128 into bit 0x80 instead of a sign-extended mask.
            pressedKeys |= bitMasks[key & 0xFF] & 0xFF;
            keyPending = true;
        } else {
            // Release clears only this key's bit; other held keys stay set and keyPending is left
            // as is.
            pressedKeys &= ~(bitMasks[key & 0xFF] & 0xFF);
        }
    }

    /** Type 0 clears the key state and releases the player. */
    public static boolean stopPlayback(int type) {
        // Only type 0 is acted on; any other type returns false and changes nothing.
        if (type == 0) {
            keyState = 0;
            resetFlag = true;
            // Unlike resetKeys, this also frees the shared Player.
            releasePlayer();
            return true;
        }
        return false;
    }

    /** Clear key state for a given type (type 0 only). */
    public static boolean resetKeys(int type) {
        if (type == 0) {
            keyState = 0;
            resetFlag = true;
            return true;
        }
        return false;
    }

    /** Check and clear the reset flag. */
    public static boolean consumeReset() {
        boolean result = resetFlag;
        resetFlag = false;
        return result;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean val) {
        enabled = val;
        // Turning sound off stops the current track but does not release the Player.
        if (!val) {
            stopPlayer();
        }
    }

    public static void setVibrateEnabled(boolean val) {
        vibrateEnabled = val;
    }

    /** Play a track in a new thread. bit1=1 means loop. */
    public static void playTrack(int track, int flags) {
        if (!enabled) return;
        if (track < 0 || track >= trackCount) return;
        // While GameMode has started but its intro is not done, requests are dropped.
        if (GameMode.started && !GameMode.introDone) return;
        // Bit 1 of flags (value 2) selects looping and other bits are ignored, so flags 3 loops
        // and flags 1 plays once.
        new Thread(new TrackTask(track, (flags & 2) != 0)).start();
    }

    public static boolean isValidTrack(int track) {
        return track >= 0 && track < trackCount;
    }

    public static void loadTracks(String[] names, int type) {
        // Any playing track is stopped and the Player freed before the slot arrays are replaced.
        stopPlayer();
        releasePlayer();
        // Six slots are always built, so names needs at least six entries.
        currentTrack = -1;
        trackPaths = new String[6];
        trackTypes = new int[6];
        trackData = new byte[6][];
        trackStreams = new ByteArrayInputStream[6];
        for (int i = 0; i < 6; i++) {
            // Extensions are tried in order; the first whose data a Player accepts keeps its path
            // and type, and a slot where none works keeps a null path.
            for (int ext = 0; ext < extensions.length; ext++) {
                try {
                    trackPaths[i] = new String("/" + names[i] + extensions[ext]);
                    readTrackData(i);
                    trackStreams[i] = new ByteArrayInputStream(trackData[i]);
                    // The Player only tests that the data is accepted; it is closed straight
                    // after.
                    player = Manager.createPlayer(trackStreams[i], mimeTypes[ext]);
                    trackTypes[i] = ext;
                } catch (Exception e) {
                    trackPaths[i] = null;
                    player = null;
                }
                if (player != null) {
                    try { player.close(); } catch (Exception ex) {}
                    player = null;
                    break;
                }
            }
        }
        // The count is six even when some slots failed to load.
        trackCount = 6;
    }

    private static void readTrackData(int index) {
        // The leading slash makes the lookup start at the resource root.
        InputStream is = "".getClass().getResourceAsStream(trackPaths[index]);
        try {
            // available() gives the first size guess; the loop reads until that many bytes are in.
            int len = is.available();
            byte[] data = new byte[len];
            int offset = 0;
            while (offset < len) {
                offset += is.read(data, offset, len - offset);
                // If len was 100, 60 bytes are read and 80 more are available, len becomes 140 and
                // the 60 bytes move into a 140-byte array.
                if ((len = offset + is.available()) > data.length) {
                    byte[] grown = new byte[len];
                    System.arraycopy(data, 0, grown, 0, offset);
                    data = grown;
                }
            }
            trackData[index] = data;
        } catch (Exception e) {}
        try {
            is.close();
        } catch (Exception e) {}
    }

    public static void stopPlayer() {
        try {
            if (currentTrack >= 0 && player != null) {
                try {
                    player.stop();
                } catch (Exception e) {}
            }
            currentTrack = -1;
            playing = false;
        } catch (Exception e) {}
    }

    /**
     * stop, deallocate and close each have their own catch, so a failure in one still lets the
     * later ones run before the field is nulled.
     */
    public static void releasePlayer() {
        playing = false;
        try {
            if (player != null) {
                try { player.stop(); } catch (Exception e) {}
                try { player.deallocate(); } catch (Exception e) {}
                try { player.close(); } catch (Exception e) {}
                player = null;
            }
        } catch (Exception e) {}
    }

    public static boolean isPlaying() {
        return playing;
    }

    /** Vibrate the device using the MIDP Display.vibrate() API. */
    public static void vibrate(int duration) {
        if (!vibrateEnabled) return;
        if (GameMode.started && !GameMode.introDone) return;
        // The duration goes to Display.vibrate, which takes milliseconds.
        Display.getDisplay(midlet).vibrate(duration);
    }

    /**
     * Actually create and start the Player for a track.
     */
    static void startTrack(int track, boolean loop) {
        // If sound was switched off after playTrack was called, nothing is started.
        if (!enabled) return;
        try {
            releasePlayer();
        } catch (Exception e) {}
        try {
            // The buffered stream is rewound so each start reads the track from its first byte.
            trackStreams[track].reset();
            player = Manager.createPlayer(trackStreams[track], mimeTypes[trackTypes[track]]);
            // realize and prefetch run before the loop count and media time are set, as those
            // calls need a realized Player.
            player.realize();
            player.prefetch();
            try { Thread.sleep(1); } catch (Exception e) {}
            if (loop) {
                // A loop count of -1 repeats without end; 1 plays once.
                player.setLoopCount(-1);
            } else {
                player.setLoopCount(1);
            }
            player.setMediaTime(0L);
            try {
                VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                if (vc != null) {
                    // Level 50 on the 0 to 100 scale is set only when the Player offers a
                    // VolumeControl; otherwise the default level applies.
                    vc.setLevel(50);
                }
            } catch (Exception e) {}
            player.start();
            currentTrack = track;
            playing = true;
        } catch (Exception e) {
            playing = false;
        }
    }
}
