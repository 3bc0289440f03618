/** Starts one track off the caller's thread; SoundPlayer.playTrack runs it in a new Thread. */
final class TrackTask implements Runnable {
    private final int track;
    private final boolean loop;

    TrackTask(int track, boolean loop) {
        this.track = track;
        this.loop = loop;
    }

    public void run() {
        // Runs on whichever thread calls run.
        SoundPlayer.startTrack(track, loop);
    }
}
