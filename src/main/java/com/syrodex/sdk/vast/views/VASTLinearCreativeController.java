/*
 * Builds a bottom-aligned bar of buttons in the constructor, hidden at first, and drives a
 * MediaPlayerControl from it. The expected order is setMediaPlayer and setAnchorView before show,
 * because show does nothing until both a player and an anchor exist. Each button click acts on the
 * player and calls show again, which refreshes the icons and restarts the hide timer; hide and
 * removeAnchorView cancel that timer. The muted flag is kept here, starting from the constructor
 * argument, and pushed to the player on every toggle.
 */
package com.syrodex.sdk.vast.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.syrodex.util.image.Drawables;

/**
 * Control bar shown at the bottom of a VAST video ad: play/pause, a mute toggle and, for
 * interstitials that are not already full screen, a full-screen toggle. It is added to the anchor
 * view's container and hides itself a few seconds after it was shown.
 */
public class VASTLinearCreativeController extends FrameLayout {

    /**
     * The player the controller drives: the standard media controls plus full screen and volume.
     */
    public interface MediaPlayerControl extends MediaController.MediaPlayerControl {
        boolean isFullScreen();

        /**
         * forceFullscreen is the state wanted: the full-screen button passes the opposite of
         * isFullScreen.
         */
        void toggleFullScreen(boolean forceFullscreen);

        /**
         * Receives the new muted state: true to silence, false to restore sound.
         */
        void toggleVolumeControl(boolean mute);
    }

    /** Milliseconds the bar stays up after it was shown */
    private static final int SHOW_TIMEOUT = 3000;

    private MediaPlayerControl player;

    private ViewGroup anchor;

    /**
     * Mirrors visibility: set by show, cleared by hide.
     */
    private boolean showing;

    /**
     * Changed only by the constructor and the mute button; the player's volume is never read back,
     * so the two stay in step only through toggleVolumeControl.
     */
    private boolean muted;

    private final ImageButton playPauseButton;

    private final Button muteButton;

    /**
     * Null unless the controller is for an interstitial that is not full screen; show checks it
     * before updating its icon.
     */
    private ImageButton fullScreenButton;

    /**
     * Posted by show and removed by hide, so the bar hides itself SHOW_TIMEOUT ms after the last
     * show.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public VASTLinearCreativeController(Context context, boolean isInterstitial,
            boolean isInterstitialFullScreen, boolean mutedPlayback) {
        super(context);
        muted = mutedPlayback;

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER);
        bar.setBackgroundColor(Color.parseColor("#99000000"));

        playPauseButton = new ImageButton(context);
        playPauseButton.setBackgroundColor(Color.TRANSPARENT);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clicks only arrive while the bar is visible, and it becomes visible only through
                // show, which needs a player.
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                // Calling show redraws the icon for the new state and pushes the hide back to 3000
                // ms after this click.
                show();
            }
        });
        bar.addView(playPauseButton);

        muteButton = new Button(context);
        muteButton.setBackgroundColor(Color.TRANSPARENT);
        muteButton.setTextColor(Color.WHITE);
        muteButton.setAllCaps(false);
        muteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // E.g. when starting muted, one click sets muted to false, asks the player to
                // unmute and relabels the button "Mute".
                muted = !muted;
                player.toggleVolumeControl(muted);
                show();
            }
        });
        bar.addView(muteButton);

        // A full screen interstitial has nothing to stretch to
        if (isInterstitial && !isInterstitialFullScreen) {
            fullScreenButton = new ImageButton(context);
            fullScreenButton.setBackgroundColor(Color.TRANSPARENT);
            fullScreenButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    player.toggleFullScreen(!player.isFullScreen());
                    show();
                }
            });
            bar.addView(fullScreenButton);
        }

        addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Stays gone until show; GONE also keeps it from taking layout space.
        setVisibility(View.GONE);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    /**
     * Places the bar over the anchor: inside it when it is a container, else in its parent.
     */
    public void setAnchorView(View view) {
        // A non-container view lends its parent; a detached view has no parent, so anchor becomes
        // null and show then does nothing.
        ViewGroup group = view instanceof ViewGroup ? (ViewGroup) view : (ViewGroup) view.getParent();
        // Re-adding to the same group is skipped, since a view that already has a parent can't be
        // added again.
        if (group == anchor) {
            return;
        }
        // Detaches from the old anchor first, for the same reason, and hides the bar.
        removeAnchorView();
        anchor = group;
        if (anchor != null) {
            anchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    public void removeAnchorView() {
        hide();
        if (anchor != null) {
            anchor.removeView(this);
            anchor = null;
        }
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Shows the bar with the buttons matching the player's state, for SHOW_TIMEOUT ms. Does
     * nothing without an anchor or a player.
     */
    public void show() {
        if (anchor == null || player == null) {
            return;
        }
        // The icon shows the action a click will take, pause while playing and play otherwise; the
        // images are decoded anew on every call.
        playPauseButton.setImageDrawable((player.isPlaying() ? Drawables.MEDIA_PAUSE
                : Drawables.MEDIA_PLAY).createDrawable(getContext()));
        // The label likewise names the action: "Unmute" while muted.
        muteButton.setText(muted ? "Unmute" : "Mute");
        if (fullScreenButton != null) {
            fullScreenButton.setImageDrawable((player.isFullScreen() ? Drawables.MEDIA_FULLSCREEN_SHRINK
                    : Drawables.MEDIA_FULLSCREEN_STRETCH).createDrawable(getContext()));
        }
        showing = true;
        setVisibility(View.VISIBLE);
        // Keeps the bar drawn above the video and the anchor's other children.
        bringToFront();
        // Removing before posting restarts the timer instead of leaving the earlier hide queued.
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, SHOW_TIMEOUT);
    }

    public void hide() {
        removeCallbacks(hideRunnable);
        showing = false;
        setVisibility(View.GONE);
    }
}
