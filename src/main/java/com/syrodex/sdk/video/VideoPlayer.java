package com.syrodex.sdk.video;

/**
 * Video Player interface.
 */
public interface VideoPlayer {

    /**
     * Player Callback that can be registered with to hear about playback progress.
     */
    public interface PlayerCallback {

        /**
         * Player has been prepared and is ready for playback
         */
        public void onPrepared();
        /**
         * Playback has been started - first time
         */
        public void onPlay();

        /**
         * Playback paused
         */
        public void onPause();

        /**
         * Paused playback has been resumed
         */
        public void onResume();

        /**
         * Playback completed
         */
        public void onCompleted();

        /**
         * information event
         * @param what
         * @param extra
         */
        public void onInfo(int what, int extra);
        /**
         * Error has occured
         * @param what
         * @param extra
         */
        public void onError(int what, int extra);
    }

    /**
     * Get current position in the video playback
     * @return current position
     */
    public int getCurrentPosition();

    /**
     * Get total duration of the video
     * @return total duration
     */
    public int getDuration();

    /**
     * Play the video via start
     */
    public void play();

    /**
     * Pause the video
     */
    public void pause();

    /**
     * Stop playback
     */
    public void stopPlayback();

    /**
     * Move playback to the specified position
     * @param milliseconds
     */
    public void seekTo(int milliseconds);

    /**
     * Enable any play back controls such as buttons
     */
    public void enablePlaybackControls();

    /**
     * Disable any playback controls such as buttons
     */
    public void disablePlaybackControls();

    /**
     * Set Path to the video
     * @param path
     */
    public void setVideoPath(String path);

    /**
     * Add player callback
     * @param callback
     */
    public void addPlayerCallback(PlayerCallback callback);

    /**
     * Remove player callback
     * @param callback
     */
    public void removePlayerCallback(PlayerCallback callback);

}
