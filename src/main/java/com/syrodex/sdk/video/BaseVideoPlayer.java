/*
 * Wraps VideoView so that playback events reach any number of registered PlayerCallback objects,
 * and tracks a STOPPED/PAUSED/PLAYING state. initPlayer installs the completion, error, prepared
 * and info listeners through super, and the public completion and error setters throw so these
 * listeners cannot be replaced. The MediaPlayer is captured only in onPrepared, which is when the
 * muted flag is applied; the volume helpers and onDestroy depend on that reference. start reads
 * the previous state to decide between onPlay and onResume, and completion and errors reset the
 * state to STOPPED.
 */
package com.syrodex.sdk.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

import com.syrodex.util.RFMLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Video Player implementation that leverages VideView and MediaController.
 */
public class BaseVideoPlayer extends VideoView implements VideoPlayer {
    /**
     * Read only in onPrepared; changing it later has no audible effect unless muteMediaPlayer or
     * unmuteMediaPlayer is called.
     */
    protected boolean muted = false;

    private MediaController mediaController;
    /**
     * Null until the first onPrepared, so volume calls made earlier are logged and ignored.
     */
    private MediaPlayer mediaPlayer;

    private PlaybackState playbackState;
    /**
     * Callbacks run in registration order; the same callback added twice is called twice, and
     * remove drops one occurrence.
     */
    private final List<PlayerCallback> callbacks = new ArrayList<PlayerCallback>(1);

    private enum PlaybackState {
        STOPPED, PAUSED, PLAYING;
    }

    public BaseVideoPlayer(Context context) {
        super(context);
        initPlayer();
    }

    public BaseVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPlayer();
    }

    public BaseVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPlayer();
    }

    /**
     * Called by every constructor, so each instance starts STOPPED with controls attached.
     */
    private void initPlayer() {
        playbackState = PlaybackState.STOPPED;

        // Set up MediaController and link with videoView
        mediaController = new MediaController(getContext());
        mediaController.setAnchorView(this);
        enablePlaybackControls();

        // On completion the player is reset and reattached to this view's surface so the same view
        // can play again. Controls are detached during the reset, and the STOPPED state makes the
        // next start report onPlay.
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                disablePlaybackControls();
                mp.reset();
                mp.setDisplay(getHolder());
                enablePlaybackControls();

                playbackState = PlaybackState.STOPPED;
                for (PlayerCallback callback : callbacks) {
                    callback.onCompleted();
                }
            }
        });

        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also invoke
                // the completion listener.
                playbackState = PlaybackState.STOPPED;

                for (PlayerCallback callback : callbacks) {
                    callback.onError(what, extra);
                }
                return true;
            }
        });

        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Stores the player handle needed by setVolume and onDestroy, then applies the
                // current mute setting before callbacks hear onPrepared.
                BaseVideoPlayer.this.mediaPlayer = mp;

                if(muted) {
                    muteMediaPlayer();
                } else {
                    unmuteMediaPlayer();
                }

                for (PlayerCallback callback : callbacks) {
                    callback.onPrepared();
                }
            }
        });

        // VideoView.setOnInfoListener exists only from API 17, so older devices never deliver
        // onInfo.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            super.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {

                    for (PlayerCallback callback : callbacks) {
                        callback.onInfo(what, extra);
                    }
                    return false;
                }
            });
        }


    }


    /**
     * Releases the surface, stops the media player and clears the controller.
     */
    public void onDestroy() {
        // Releases the surface, stops the player and clears the controller views, in that order;
        // any exception is logged and the remaining steps are skipped.
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                getHolder().getSurface().release();
            }
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
            if (mediaController != null) {
                mediaController.removeAllViews();
            }

        } catch (Exception e) {
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            }
            if (RFMLog.canLogDebug()) {
                RFMLog.d("BaseVideoPlayer", "cleanUp", "Error while VideView is released , "+e.toString());
            }
        }
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        throw new UnsupportedOperationException();
    }

    public void play() {
        start();
    }

    public void start() {
        super.start();
        PlaybackState previousState = playbackState;
        playbackState = PlaybackState.PLAYING;
        // A start while already PLAYING fires no callback; only STOPPED to PLAYING and PAUSED to
        // PLAYING are reported.
        switch (previousState) {

            case STOPPED:
                for (PlayerCallback callback : callbacks) {
                    callback.onPlay();
                }
                break;

            case PAUSED:
                for (PlayerCallback callback : callbacks) {
                    callback.onResume();
                }
                break;
        }
    }

    /**
     * Fires onPause on every call, even when already paused.
     */
    public void pause() {
        super.pause();
        playbackState = PlaybackState.PAUSED;
        for (PlayerCallback callback : callbacks) {
            callback.onPause();
        }
    }

    /**
     * Resets state without notifying callbacks, so a later start reports onPlay.
     */
    public void stopPlayback() {
        super.stopPlayback();
        playbackState = PlaybackState.STOPPED;
    }

    public void disablePlaybackControls() {
        super.setMediaController(null);
    }

    public void enablePlaybackControls() {
        super.setMediaController(mediaController);
    }

    public void addPlayerCallback(PlayerCallback callback) {
        callbacks.add(callback);
    }

    public void removePlayerCallback(PlayerCallback callback) {
        callbacks.remove(callback);
    }

    public void unmuteMediaPlayer(){
        setVolume(100);
    }

    public void muteMediaPlayer(){
        setVolume(0);
    }

    /**
     * A percent scale is mapped onto MediaPlayer's 0.0 to 1.0 range, and the same value goes to
     * both channels.
     */
    private void setVolume(int percent) {
        if(null == mediaPlayer) {
            if(RFMLog.canLogInfo()) {
                RFMLog.i("BaseVideoPlayer", "vast", "Media player handler is not available to handle volume controls");
            }
            return;
        }

        // Example: percent=100 leaves 0 below the maximum, giving volume 1.0. percent=0 gives
        // log(100)/log(100)=1, so volume 0. percent=50 gives about 1-0.849=0.151.
        final int MAX_VOLUME = 100;
        // logarithmic volume scale; full volume when nothing is left below the maximum
        double log1 = (MAX_VOLUME - percent > 0 ? Math.log(MAX_VOLUME - percent) : 0.0) / Math.log(MAX_VOLUME);
        float volume = (float) (1 - log1);
        try {

            mediaPlayer.setVolume(volume, volume);
        } catch(Exception e) {
            if(RFMLog.canLogInfo()) {
                RFMLog.i("BaseVideoPlayer", "vast", "Media player handler is not available to handle volume controls, "+e.toString());
            }
        }
    }
}
