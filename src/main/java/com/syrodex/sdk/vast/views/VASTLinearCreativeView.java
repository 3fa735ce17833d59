package com.syrodex.sdk.vast.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.support.annotation.VisibleForTesting;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.syrodex.sdk.AdState;
import com.syrodex.sdk.OrientationManager;
import com.syrodex.sdk.RFMAdView;
import com.syrodex.sdk.RFMConstants;
import com.syrodex.sdk.ui.mediator.VASTCreativeView;
import com.syrodex.sdk.vast.elements.InLine;
import com.syrodex.sdk.video.BaseVideoPlayer;
import com.syrodex.sdk.video.VideoPlayer;
import com.syrodex.util.CacheData;
import com.syrodex.util.DownloadStreamTask;
import com.syrodex.util.RFMCacheManager;
import com.syrodex.util.RFMExecutorService;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;
import com.syrodex.util.TaskResponseHandler;
import com.syrodex.util.image.Drawables;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Video player that plays one VAST linear ad and, when the request gives a valid publisher
 * playback URI, the publisher video around it. On load it re-parents itself into a black
 * background container. adBreakState drives the flow: PLAYING_AD, then AD_STARTED once prepared,
 * then AD_BREAK_DONE; PLAYING_PUBLISHER_VIDEO, or FAILED_TO_LOAD_PUBLISHER_VIDEO on error or
 * timeout; FAILED_TO_PLAY when the ad fails.
 */
public class VASTLinearCreativeView extends BaseVideoPlayer implements VASTCreativeView, VASTLinearCreativeController.MediaPlayerControl, TaskResponseHandler
{
    private String logTag = "VASTLinearCreativeView";

    /** Interface to monitor state changes for this video view */
    private VASTCreativeView.VASTCreativeViewListener listener;

    /** Position for the current Ad Break */
    private String adPosition;

    /** In-Stream Advertising MediaFile URI */
    private Uri mediaFileUri;

    /** In-Stream Advertising Fail Over Uri */
    private Uri playbackUri;

    /** State Machine variable, Ad requested, playback not yet started */
    private static final int PLAYING_AD = 1;

    /** State Machine variable, Ad playback started */
    private static final int AD_STARTED = 2;

    /** State Machine variable, Ad break done */
    private static final int AD_BREAK_DONE = 3;

    /** State Machine variable, Publisher Video Play */
    private static final int PLAYING_PUBLISHER_VIDEO = 0;

    /** State Machine variable, Play error/failed */
    private static final int FAILED_TO_PLAY = -1;

    /** State Machine variable, Failed to load Publisher video in a Wrapper */
    private static final int FAILED_TO_LOAD_PUBLISHER_VIDEO = 4;

    /** Publisher video position saved when a midroll ad starts */
    private int savedPosition;

    /** Width saved before going full screen */
    private int savedWidth = 0;

    /** Height saved before going full screen */
    private int savedHeight = 0;

    /** Current video URI */
    private Uri currentVideoUri;

    /** Next seek position */
    private int pendingSeekPosition;

    /** Indicates if the video should be displayed in full screen */
    private boolean fullScreenActive;

    /** VAST quartile events */
    private SparseArray<String> quartileEvents;

    /** Image button overlaid on top of the video view to show a play image */
    private ImageButton playOverlayButton;

    /** Progress thread */
    private Thread progressThread;

    /** Opened to stop the progress thread */
    private ConditionVariable playbackCondition = new ConditionVariable(false);

    /** Runnable used to track the playback progress */
    private Runnable progressTracker;

    /** Layout params of this view before it was re-parented */
    private ViewGroup.LayoutParams savedLayoutParams;

    /** Parent index into the hierarchy. */
    private static int savedChildIndex = 0;

    /** Saved reference to the parent */
    private static SoftReference<ViewGroup> savedParentRef;

    /** Media controller shown over the video */
    private VASTLinearCreativeController controller;

    /** Progress bar used to show buffering progress */
    private ProgressBar progressBar;

    /** Manager used to control device orientation */
    private OrientationManager orientationManager;

    /** Reference to the AdState */
    private AdState.AdStateRO adState;

    /** Flag set to true if the SKIP feature on/off */
    private boolean skipEnabled = false;

    /** Skip offset, in seconds, for the SKIP feature */
    private long skipOffset = 3;

    /** Publisher video playback option (0 to 2, 2 plays the ad muted) */
    private int playbackOption = VASTUtils.PLAYBACK_SOUNDON;

    /** Skip button */
    private Button skipButton;

    protected DisplayMetrics displayMetrics;

    protected Handler handler;

    /** Background color */
    private String skipButtonColor = "#80000000"; // black with transparency

    /** Save a reference to the current playback state */
    private int adBreakState;

    /** IDs used to identify the views created by this view */
    private final int closeButtonId = 2003;
    private final int skipButtonId = 2004;

    /** Parent RFMAdView  */
    private RFMAdView adView;

    /** Close Button */
    private ImageButton closeButton;

    /** Keep a reference to the uri path to the cached file */
    String cachedVideoPath = null;

    /** Flag to keep track of the validity of Vast Media */
    private boolean isMediaFileValid = false;

    /** Flag to keep track of the validity of Vast FailOver URI */
    private boolean isPlaybackUriValid = false;

    /** Download task */
    DownloadStreamTask downloadTask;

    /** Handler to manage the Video timer */
    private Handler timeoutHandler;

    /** Runnable used to notify us of any timeout */
    private Runnable timeoutRunnable;

    public VASTLinearCreativeView(Context context, AdState.AdStateRO adState) {
        this(context, null, null, adState);
    }

    public VASTLinearCreativeView(Context context, AttributeSet attrs, AdState.AdStateRO adState) {
        this(context, attrs, null, adState);
    }

    public VASTLinearCreativeView(Context context, VASTCreativeView.VASTCreativeViewListener listener, AdState.AdStateRO adState) {
        this(context, null, listener, adState);
    }

    public VASTLinearCreativeView(Context context, AttributeSet attrs, VASTCreativeView.VASTCreativeViewListener listener, AdState.AdStateRO adState) {
        super(context, attrs);

        this.listener = listener;
        this.adState = adState;

        // Reset the pending seek position
        pendingSeekPosition = 0;

        // Initialize the quartile events
        quartileEvents = new SparseArray<String>(5);

        // Get the Orientation manager
        orientationManager = new OrientationManager(context);

        // Obtain the display metrics
        displayMetrics = getResources().getDisplayMetrics();
    }

    /**
     * Failure path with no ad file. If the request has a valid fail-over URI, it is loaded and the
     * failure is reported without forcing exit. Otherwise the failure asks the listener to close.
     */
    public void loadVideoContent(RFMAdView __adView, String errorMessage)
    {
        initView(__adView);

        // No Media File set
        mediaFileUri = null;
        adPosition = RFMConstants.RFM_VIDEO_NONE;

        // Has the publisher set a Playback URI ?
        playbackUri = adView.getAdRequest().getVideoPlaybackUri();
        adBreakState = FAILED_TO_PLAY;

        // Check if the Fail-Over URI provided is a valid URI
        isPlaybackUriValid = playbackUri != null && RFMUtils.isValidURL(playbackUri.toString());

        // Do we have a valid Fail-Over URI ?
        if (isPlaybackUriValid) {
            setVideoURI(playbackUri);
            notifyAdFailed(errorMessage, false);
        } else {
            // No we don't, close the Ad
            notifyAdFailed(errorMessage, true);
        }
    }

    @Override
    public void loadAdContent(InLine ad, RFMAdView __adView, Map<String, Object> params){

        // Parsed before initView, which reads these values.
        setVastParams(params);

        initView(__adView);

        mediaFileUri = VASTUtils.getBestMatchedMediaFileUri(ad, adView.getWidth(), adView.getHeight(), getContext());
        isMediaFileValid = mediaFileUri != null &&
                RFMUtils.isValidURL(mediaFileUri.toString());

        // onAdLoaded is reported at once in both branches. Caching runs in the background, and
        // getURIFromCache falls back to the network URI if it has not finished.
        try {
            if (adView.isCacheableAd()){
                if (isMediaFileValid){
                    //cache Video asynchronously
                    downloadVideo(mediaFileUri);
                } else if (RFMLog.canLogDebug()){
                    RFMLog.d(logTag, "vast",
                            "Failed to cache Vast Video, invalid Media Uri  " + mediaFileUri);
                }

                if (listener != null) {
                    listener.onAdLoaded();
                }
            } else if (listener != null) {
                listener.onAdLoaded();
            }

        } catch (Exception excp){
            if (RFMLog.canLogVerbose()){
                excp.printStackTrace();
            }
        }
    }

    /**
     * Missing keys keep the current values. skipEnabled becomes true only for a value that reads
     * "true" in any case. A negative skipOffset is clamped to 0, and an unparsable one also gives
     * 0, not the field default of 3. A playback value outside 0..2, or unparsable, falls back to
     * 1.
     */
    protected void setVastParams(Map<String, Object> params){
        if (params != null){
            try{
                if (params.containsKey(VASTUtils.VAST_SKIP) &&
                        params.get(VASTUtils.VAST_SKIP).toString().equalsIgnoreCase(Boolean.TRUE.toString())){
                    skipEnabled = true;
                }
            } catch (Exception excpt) {
                // set the default skipEnabled value
                skipEnabled = false;
            }

            try{
                if (params.containsKey(VASTUtils.VAST_SKIP_OFFSET)){
                    skipOffset = Long.parseLong(params.get(VASTUtils.VAST_SKIP_OFFSET).toString());
                    if (skipOffset < 0l) skipOffset = 0l;
                }
            } catch (Exception excpt){
                // set default offset
                skipOffset = 0l;
            }

            try{
                if (params.containsKey(VASTUtils.VAST_PLAYBACK)){
                    playbackOption = Integer.parseInt(params.get(VASTUtils.VAST_PLAYBACK).toString());
                    if ( playbackOption < 0 || playbackOption > 2 ) playbackOption = VASTUtils.PLAYBACK_SOUNDON;
                }
            } catch (Exception excpt){
                if (RFMLog.canLogDebug()){
                    RFMLog.d(logTag, "adRequestStatus",
                            "Failed to obtain playback option from RFM response " +excpt.getMessage());
                }
                // set default playback option
                playbackOption = VASTUtils.PLAYBACK_SOUNDON;
            }
        }
    }

    /**
     * Builds the black background container and places it where this view was in its parent. The
     * video, buffering spinner, play overlay and, for interstitials, the close and skip layouts
     * are stacked inside it; later children draw on top. It must run after setVastParams, because
     * skipEnabled and playbackOption decide the skip layout, the controller flag and muting.
     */
    protected void initView(RFMAdView __adView){

        // Get the parent activity
        Activity activity = (Activity) __adView.getContext();

        // Background Layout - always add a background
        FrameLayout background = new FrameLayout(activity);
        background.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT,
                Gravity.CENTER));

        // Re-parent the current view
        ViewGroup parent = (ViewGroup) getParent();
        int index = 0;
        if (parent != null) {
            // Find the current index if the parent is set. Default to 0.
            int count = parent.getChildCount();
            // If this view is not a child, the loop ends with index equal to the child count, so
            // the background is appended.
            for (index = 0; index < count; ++index) {
                if (parent.getChildAt(index) == this) {
                    break;
                }
            }

            // Update the parent index
            savedChildIndex = index;

            // Insert the background container at this view's position
            background.setId(2001);
            ViewGroup.LayoutParams currentLayoutParams = getLayoutParams();
            parent.addView(background, index, currentLayoutParams);

            // Save the layout params of the current video view
            savedLayoutParams = currentLayoutParams;

            // Remove the current view temporarily
            parent.removeView(this);

            // Keep the parent to restore it when the ad closes
            savedParentRef = new SoftReference<ViewGroup>(parent);
        }

        // Save the ad view
        this.adView = __adView;


        background.setBackgroundColor(Color.BLACK);

        // Create the layout params for the video view
        FrameLayout.LayoutParams videoLayoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);

        // Create the layout params for the progress bar and play button
        FrameLayout.LayoutParams centerIconLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);

        //Create the progress bar view
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyle);
        progressBar.setVisibility(View.GONE);

        // Play button overlaid on top of the video
        playOverlayButton = new ImageButton(activity);
        playOverlayButton.setBackgroundColor(Color.TRANSPARENT);
        playOverlayButton.setImageDrawable(Drawables.MEDIA_PLAY_OVERLAY.createDrawable(getContext()));
        playOverlayButton.setOnClickListener( new View.OnClickListener()
        {
            public void onClick(View v)
            {
                playOverlayButton.setVisibility(View.GONE);
                start();
            }
        });

        // Add the video view, the progress bar and the play button
        background.addView(this, videoLayoutParams);
        background.addView(progressBar, centerIconLayoutParams);
        background.addView(playOverlayButton, centerIconLayoutParams);

        if (__adView.getAdStateRO().isAdInterstitial()){
            RelativeLayout closeLayout = createCloseButtonLayout(activity);
            if (closeLayout != null)
            {
                background.addView(closeLayout, videoLayoutParams);
            }

            if (this.skipEnabled)
            {
                RelativeLayout skipLayout = createSkipButtonLayout(activity);
                if (skipLayout != null){
                    background.addView(skipLayout, videoLayoutParams);
                }

                // Hide the CloseButton since SKIP is enabled
                closeButton.setVisibility(View.INVISIBLE);
            }
        }

        // The last controller flag is true only for playback option 2, where the ad plays muted.
        if (playbackOption == VASTUtils.PLAYBACK_SOUNDOFF){
            // Create the media controller, last flag set for playback option 2
            controller  =   new VASTLinearCreativeController(__adView.getContext(),
                    __adView.getAdStateRO().isAdInterstitial(),
                    this.adView.isInterstitialFullScreen(),
                    true);
        } else {
            // Create the media controller
            controller  =   new VASTLinearCreativeController(__adView.getContext(),
                    __adView.getAdStateRO().isAdInterstitial(),
                    this.adView.isInterstitialFullScreen(),
                    false);
        }

        setupMediaController();

        addPlayerCallback(new VideoPlayer.PlayerCallback() {

            // Runs for every prepared source, publisher video included; only the ad's duration
            // gives the quartile keys. Keys are rounded seconds: a 30000 ms ad gives 8 (7.5), 15
            // and 23 (22.5).
            @Override
            public void onPrepared()
            {
                // Cancel the timeout
                cancelTimeout();

                // Hide the progress bar when playback has actually started and error message cleared
                progressBar.setVisibility(View.GONE);

                // Only the ad moves to AD_STARTED here. Start, impression and creativeView events
                // fire from start() while still PLAYING_AD; pause and resume events need
                // AD_STARTED.
                if (adBreakState == PLAYING_AD) {
                    // Save the VAST quartile events only
                    quartileEvents.put(Math.round(getDuration() * .25f/1000), "firstQuartile");
                    quartileEvents.put(Math.round(getDuration() * .50f/1000), "midpoint");
                    quartileEvents.put(Math.round(getDuration() * .75f/1000), "thirdQuartile");

                    // We are now playing an ad
                    adBreakState = AD_STARTED;
                    // Let's display the SKIP button
                    setSkipVisible(true);
                } else {
                    // Make sure the skip button is hidden
                    setSkipVisible(false);
                }
            }

            @Override
            public void onPlay() {
                // Do nothing
            }

            @Override
            public void onPause() {
                // Do nothing
            }

            // Playback started again after a pause, as the controller's play button does.
            @Override
            public void onResume() {
                if (adBreakState == AD_STARTED && listener != null) {
                    listener.onResumeEvent();
                }
            }

            @Override
            public void onCompleted() {
                handlePlaybackEnded();
            }

            @Override
            public void onInfo(int what, int extra) {
                // Display the progress bar to inform the user that the player is buffering
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    progressBar.setVisibility(View.VISIBLE);

                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    // Hide the progress bar
                    progressBar.setVisibility(View.GONE);
                }
            }

            // Only the state is updated here. The failure is acted on by the next
            // handlePlaybackEnded call, from completion, skip or the timeout.
            @Override
            public void onError(int what, int extra) {

                StringBuilder strBuilder = new StringBuilder();

                // An error has occurred, let's move forward
                if (adBreakState == PLAYING_AD || adBreakState == AD_STARTED) {
                    // The player was in ad mode and an error stopped it,
                    // set the state as 'failed to play'.
                    adBreakState = FAILED_TO_PLAY;
                    strBuilder.append("Error while attempting to play Video Ad, Error: What=" + what + ", Extra=" + extra);

                } else if (adBreakState == PLAYING_PUBLISHER_VIDEO) {
                    adBreakState = FAILED_TO_LOAD_PUBLISHER_VIDEO;
                    strBuilder.append("Error while attempting to play Publisher Video, Error: What=" + what + ", Extra=" + extra);
                }

                if (RFMLog.canLogDebug()) {
                    RFMLog.d(logTag, "vast", strBuilder.toString());
                }

                // Hide the controller if displayed
                if (controller != null && controller.isShowing()) {
                    controller.hide();
                }

                // And hide the progress bar
                progressBar.setVisibility(View.GONE);
            }
        });

        // Check if we mute the video on start
        if (playbackOption == VASTUtils.PLAYBACK_SOUNDOFF){
            muteMediaPlayer();
        }

        // Prepare the parent if reference was set
        if (parent != null) {
            // Update the current layout so it is pointing to the other view
            FrameLayout.LayoutParams parentLayoutParams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

            // Every other child of the parent is removed as well. closeInterstitial puts back only
            // this view, at savedChildIndex.
            parent.removeAllViews();
            parent.addView(background, parentLayoutParams);
        }
    }

    /**
     * Reverses initView: removes the container and puts this view back at its saved index with its
     * saved layout params. It returns true on every path, including when the container is not
     * found. Errors while restoring are logged and swallowed so the orientation is still reset.
     */
    private boolean closeInterstitial() {
        FrameLayout background = (FrameLayout) getRootView()
                .findViewById(2001);
        if (background == null) {
            if (RFMLog.canLogVerbose()) {
                RFMLog.v(logTag, "error",
                        "Cannot close Interstitial Ad, background container is empty");
            }
            return true;
        }

        try {
            // Remove the video view from the background view
            background.removeView(this);

            // The video view has now been removed from the hierarchy, get the saved parent
            ViewGroup parent = savedParentRef.get();

            // Remove the background container and add back the video view
            if (parent != null) {
                // Get the place holder
                FrameLayout placeHolder = (FrameLayout) parent.findViewById(2002);

                parent.removeView(background);

                // Request a new layout
                requestLayout();

                // Put the video view back at its original index
                parent.addView(this, savedChildIndex, savedLayoutParams);

                // Remove the place holder view from the hierarchy
                parent.removeView(placeHolder);

                // Ask for a redraw of the current hierarchy
                parent.invalidate();
            }

            // Empty the reference to ensure we don't create a leak
            savedParentRef.clear();
        } catch (Exception e) {
            if (RFMLog.canLogErr()) {
                RFMLog.e(logTag, "error",
                        "Errors while closing Interstitial Ad " + e.toString());
            }
        }

        // Disable any locked orientation
        orientationManager.resetOrientation();

        return true;
    }

    /**
     * Returns null for non-interstitials. The close button sits top-right and closes the ad
     * through destroy().
     */
    private RelativeLayout createCloseButtonLayout(Activity activity){
        if (adView.getAdStateRO().isAdInterstitial()){
            closeButton = new ImageButton(activity);
            closeButton.setBackgroundColor(Color.TRANSPARENT);
            closeButton.setImageDrawable(Drawables.CLOSE_INDICATOR.createDrawable(getContext()));
            closeButton.setOnClickListener( new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    destroy();
                }
            });

            // Assign an ID for the close button
            closeButton.setId(closeButtonId);

            RelativeLayout rLayout = new RelativeLayout(activity);
            RelativeLayout.LayoutParams calcViewParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            calcViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            calcViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

            rLayout.addView(closeButton, calcViewParams);

            return rLayout;
        }

        return null;
    }

    /**
     * Called from setVideoURI on every source change. While the ad file plays, the controller is
     * anchored to the container and starts disabled. For the publisher video it is detached, and
     * full-screen interstitials switch to full screen.
     */
    private void setupMediaController() {
        // Attach the controller on the parent if there is one, otherwise use our own parent
        if (controller != null) {
            controller.setMediaPlayer(this);
        }

        // Are we using a Media File ?
        if (isUsingMediaFile()) {
            if (controller != null) {
                setMediaController(null);
                View hostView = VASTLinearCreativeView.this;

                // Is the parent a view ?
                if (getParent() instanceof View) {
                    hostView = (View) getParent();
                }

                controller.setAnchorView(hostView);
                controller.setEnabled(false);
            }
        } else {
            // The controller is only used for the ad media file
            if (controller != null) {
                controller.removeAnchorView();
            }

            // Go full screen for full screen interstitials
            if (adView.isInterstitialFullScreen()) {
                toggleFullScreen(true);
            }
        }
    }

    protected void initPlayer(){
        // Create the runnable used to track the playback
        progressTracker = new Runnable() {

            @Override
            public void run() {

                try {
                    // One tick per second. block(1000) returns false on timeout and true once the
                    // condition is opened, and only opening ends the loop. Player and view calls
                    // that touch the UI are posted to the activity's UI thread.
                    do {
                        // Whole seconds, rounded to nearest, matching the keys stored in
                        // onPrepared. For example, 7400 ms gives 7 and 7600 ms gives 8.
                        int playbackPosition = Math.round(getCurrentPosition() / 1000.0f);

                        // Time to fire a Quartile or MidPoint Event ?
                        if (adBreakState == AD_STARTED) {
                            // A quartile fires on the first tick whose rounded second equals a
                            // stored key, and only once: a paused or buffering ad stays there.
                            String vastEvent = quartileEvents.get(playbackPosition);
                            if (vastEvent != null) {
                                quartileEvents.remove(playbackPosition);
                                switch (vastEvent) {
                                    case "firstQuartile" :
                                        listener.onFirstQuartileEvent();
                                        break;
                                    case "midpoint" :
                                        listener.onMidpointEvent();
                                        break;
                                    case "thirdQuartile" :
                                        listener.onThirdQuartileEvent();
                                        break;
                                }
                            }
                        } else if (isPlaying() && adBreakState == PLAYING_PUBLISHER_VIDEO &&
                                RFMConstants.RFM_VIDEO_MIDROLL.equals(adPosition) &&
                                // Time to play a midroll ?
                                playbackPosition >= Math.round( getDuration() / 2.0f / 1000.0f) && adView != null)
                        {
                            ((Activity) adView.getContext()).runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run() {
                                    // The state changes to PLAYING_AD inside this runnable, so
                                    // later ticks stop matching the publisher-video test and the
                                    // midroll starts once. The position saved here is what the
                                    // publisher video seeks back to when the ad ends.
                                    if (isMediaFileValid) {
                                        // Pause the current video
                                        VASTLinearCreativeView.this.pause();

                                        // Save the current playback position
                                        savedPosition = getCurrentPosition();

                                        // We are now playing an ad
                                        adBreakState = PLAYING_AD;

                                        // Set the ad playback volume
                                        setVolumeControl(false);

                                        // Set a timeout for the video
                                        startTimeout();

                                        // Request to play the Ad
                                        setVideoURI(mediaFileUri);
                                        VASTLinearCreativeView.this.start();
                                    }
                                }
                            });
                        }

                        // Posted each tick for skippable interstitials. updateSkipCountdown itself
                        // hides the button outside AD_STARTED.
                        if (adView.getAdStateRO().isAdInterstitial() && skipEnabled) {
                            // Update the counter and enable the Skip button if necessary
                            try {
                                ((Activity) getContext()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateSkipCountdown();
                                    }
                                });
                            } catch (Exception e) {
                                if (RFMLog.canLogVerbose()) {
                                    e.printStackTrace();
                                } else if (RFMLog.canLogDebug()) {
                                    RFMLog.d(logTag, "adRequestStatus", "Failed to update Progress counter");
                                }
                            }
                        }
                    } while (!playbackCondition.block(1000));
                } catch (Exception e) {

                    if (RFMLog.canLogDebug()) {
                        RFMLog.d(logTag, "adRequestStatus", "Failed to get details about the video");
                    } else if (RFMLog.canLogVerbose()) {
                        e.printStackTrace();
                    }
                }
            }
        };

        progressThread = new Thread(progressTracker);
        progressThread.start();
    }

    /**
     * True while the ad plays, from mediaFileUri or from the file that getURIFromCache returned
     * for a cached ad; false for the publisher video.
     */
    private boolean isUsingMediaFile() {
        return currentVideoUri != null &&
                !currentVideoUri.equals(playbackUri);
    }

    @Override
    public void setVideoURI(Uri videoUri) {
        // Save a reference to the current video source
        currentVideoUri = videoUri;

        super.setVideoURI(videoUri);

        // Make sure the media controller is setup correctly
        setupMediaController();

        // Display the progress bar since the video is buffering on playback starts
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Ends the tracking loop and the load timer without stopping playback.
     */
    @Override
    public void resetAdView() {

        if (playbackCondition != null) {
            playbackCondition.open();
        }

        cancelTimeout();
    }

    /**
     * The order matters. Playback stops and listeners are told before the hierarchy changes. The
     * progress loop is released. Full screen is left while adView still has the sizes saved on
     * entry, and then the original parent is restored. The close button also lands here.
     */
    @Override
    public void destroy() {

        // Stop the playback
        stopPlayback();

        if (listener != null) {
            listener.onInterstitialAdWillDismiss();
        }

        // Notify that the ad is closing
        if (listener != null) {
            listener.onInterstitialAdDismissed();
        }

        // Release the condition to close any playback task
        if (playbackCondition != null) {
            playbackCondition.open();
        }

        // A load still pending no longer times out on the closed ad
        cancelTimeout();

        // If full screen is on, update the layout params
        if (isFullScreen()) {
            toggleFullScreen(false);
        }

        // Restore the original view hierarchy
        closeInterstitial();

        // Clear the cached video
        if (adView.isCacheableAd()){
            clearCachedVideo();
        }
    }

    private void notifyAdFailed(String error_message, boolean forceExit)
    {
        if (RFMLog.canLogDebug()) {
            RFMLog.d(logTag, "adRequest", "Request failed:" + error_message);
        }

        // Set the error message
        if (listener != null) {
            listener.onAdFailedToDisplay(error_message, forceExit);
        }
    }

    /**
     * While the ad file plays, a tap toggles the controller and reports a video click (trackers
     * and click-through); it never reaches the base player.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Eat the event if we are using a Media File
        if (isUsingMediaFile()) {
            // Show or Hide the controller
            if (controller.isShowing()) {
                controller.hide();
            } else {
                controller.show();
            }
            if (listener != null) {
                listener.onVideoClickEvent();
            }

            // Stop here if we are using a media file
            return false;
        } else {
            // Send the event to the video view
            super.onTouchEvent(ev);
        }

        return false;
    }

    @Override
    public void start() {
        if (RFMLog.canLogVerbose()) {
            RFMLog.v(logTag, "adRequestStatus", "start() ");
        }

        // Apply any pending seek
        if (pendingSeekPosition != 0) {
            seekTo(pendingSeekPosition);
            pendingSeekPosition = 0;
        }

        super.start();

        // Fire a start Event ?
        if (adBreakState == PLAYING_AD && listener != null) {
            listener.onImpressionEvent();
            listener.onCreativeViewEvent();
            listener.onStartEvent();
        }
    }

    @Override
    public void pause() {
        super.pause();

        // Fire a pause Event ?
        if (adBreakState == AD_STARTED && listener != null) {
            listener.onPauseEvent();
        }
    }

    @Override
    public void resume() {
        super.resume();

        // Fire a resume Event ?
        if (adBreakState == AD_STARTED && listener != null) {
            listener.onResumeEvent();
        }
    }

    @Override
    public boolean isFullScreen() {
        return fullScreenActive;
    }

    /**
     * Leaving full screen needs a prior entry, because it restores the width and height saved
     * then. Passing true always takes the entry branch.
     */
    @Override
    public void toggleFullScreen(boolean forceFullscreen) {
        // Get the host Activity
        Activity activity = (Activity) adView.getContext();

        if (fullScreenActive && !forceFullscreen) {
            // Restore the saved size
            if (VASTUtils.isActionBarHidden()) {
                VASTUtils.showActivityActionBar(activity);
            }

            adView.getLayoutParams().width = savedWidth;
            adView.getLayoutParams().height = savedHeight;

            // Keep track of the state
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            fullScreenActive = false;

            // Notify our listener
            if (listener != null) {
                listener.onCollapseEvent();
            }
        } else {
            // Hide the action bar if visible
            if (VASTUtils.isActivityActionBarShowing(activity)) {
                VASTUtils.hideActivityActionBar(activity);
            }

            // Save the current params, unless already full screen
            if (!fullScreenActive) {
                savedWidth = adView.getLayoutParams().width;
                savedHeight = adView.getLayoutParams().height;
            }

            // Set the new params
            adView.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
            adView.getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;

            // Keep track of the state
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            fullScreenActive = true;

            // Notify our listener
            if (listener != null) {
                listener.onExpandEvent();
            }
        }
    }

    @Override
    public void toggleVolumeControl(boolean mute) {
        if (mute) {
            muteMediaPlayer();
        } else {
            unmuteMediaPlayer();
        }
    }

    /**
     * Chooses the first source from the ad position. Postroll and midroll start with the publisher
     * video when its URI is valid, and anything else starts with the ad. If neither URI is valid, it
     * ends immediately.
     */
    @Override
    public void displayCreative() {

        // Get the ad position
        adPosition = adView.getAdRequest().getVideoAdPosition();

        // Get the video URIs
        playbackUri = adView.getAdRequest().getVideoPlaybackUri();
        // The network URI by default; a cacheable ad swaps in the cached file if one is found.
        // Later ad plays from handlePlaybackEnded and the midroll switch use mediaFileUri, not the
        // cache.
        Uri adPlaybackUri = mediaFileUri;

        // Check if the MediaFile provided is a valid URI
        isMediaFileValid = mediaFileUri != null &&
                RFMUtils.isValidURL(mediaFileUri.toString());

        // Check if the Fail-Over URI provided is a valid URI
        if (playbackUri != null){
            try {
                playbackUri = Uri.parse(RFMUtils.validateURL
                        (playbackUri.toString()));
                isPlaybackUriValid = true;
            } catch (Exception excpt){
                isPlaybackUriValid = false;
            }
        }

        // Do we have at least one valid URI ?
        if (!isMediaFileValid && !isPlaybackUriValid) {
            adBreakState = AD_BREAK_DONE;
            // Ad could not be loaded
            handlePlaybackEnded();
            return;
        }

        if (adView.isCacheableAd()){
            adPlaybackUri = getURIFromCache();
        }

        // The tracking thread starts before a source is set, so the first ticks can see the state
        // set in the switch below.
        initPlayer();

        // Check which position has been set for the current ad
        switch (adPosition) {
            case RFMConstants.RFM_VIDEO_POSTROLL :
            case RFMConstants.RFM_VIDEO_MIDROLL :
                if (isPlaybackUriValid) {
                    adBreakState = PLAYING_PUBLISHER_VIDEO;
                    setVolumeControl(true);
                    startTimeout();
                    setVideoURI(playbackUri);
                    break;
                }
                // No valid Publisher Video: the Ad plays alone, as a preroll's does (the check
                // above ensures a valid Ad), and the start() below starts it once
            case RFMConstants.RFM_VIDEO_SOLO :
            case RFMConstants.RFM_VIDEO_PREROLL :
            default :
                if (isMediaFileValid) {
                    adBreakState = PLAYING_AD;
                    setVolumeControl(false);
                    startTimeout();
                    setVideoURI(adPlaybackUri);
                } else {
                    // Ad could not be loaded
                    adBreakState = FAILED_TO_PLAY;
                    handlePlaybackEnded();
                }

                break;
        }

        // If full screen Interstitial Ad, set a forced Landscape orientation
        if (adView != null && adView.isInterstitialFullScreen()){
            try {
                if (forceLandscape()){
                    if (RFMLog.canLogVerbose()){
                        RFMLog.v(logTag, "adRequestStatus", "Successfully forced landscape");
                    }
                } else {
                    if (RFMLog.canLogVerbose()){
                        RFMLog.v(logTag, "adRequestStatus", "Failed to force landscape");
                    }
                }
            } catch (Exception e){
                if (RFMLog.canLogVerbose()){
                    e.printStackTrace();
                }
            }
        }

        // Without autoplay, the overlay button calls start() when tapped.
        if (adView.getAdRequest().shouldAutoPlayVASTAd()){
            playOverlayButton.setVisibility(View.GONE);
            start();
        }else{
            playOverlayButton.setVisibility(View.VISIBLE);
        }
    }

    protected boolean forceLandscape() throws Exception {
        return orientationManager.setOrientation(OrientationManager.Orientation.LANDSCAPE, true, adView.getAdStateRO());
    }

    protected void skipAd() {

        handlePlaybackEnded();
    }

    /**
     * Central transition for completion, skip, timeout and failure. If an ad finished or failed,
     * it reports that and either returns to the publisher video or closes. If a publisher video
     * finished or failed in a postroll or midroll with a valid ad file, it plays the ad. Otherwise
     * it closes. playbackCondition is never closed in this class, so once it is opened here, every
     * tracking loop exits after at most one more pass, including loops started later.
     */
    protected void handlePlaybackEnded() {
        if (adBreakState == AD_STARTED || adBreakState == FAILED_TO_PLAY) {

            // The ad has finished playing or failed, let's notify our listener
            if (listener != null) {
                if (adBreakState == AD_STARTED) {
                    listener.onCompleteEvent();
                } else {
                    listener.onAdFailedToDisplay("Failed to load Vast Video load from URI " + mediaFileUri, false);
                }
            }

            // Update the state. Resume the publisher video for pre-roll and mid-roll,
            // otherwise close the ad.
            adBreakState = AD_BREAK_DONE;
            // Only preroll and midroll with a valid fail-over URI go back to the publisher video.
            // savedPosition is set only when a midroll interrupts playback, so a preroll resumes
            // from 0, and start() treats 0 as no pending seek.
            if (isPlaybackUriValid && (RFMConstants.RFM_VIDEO_PREROLL.equals(adPosition) ||
                    RFMConstants.RFM_VIDEO_MIDROLL.equals(adPosition))) {
                // Save where pending position
                pendingSeekPosition = savedPosition;

                // Hide the skip option
                setSkipVisible(false);
                // Publisher playback always runs unmuted. The new timeout covers loading the
                // publisher source, and onPrepared cancels it.
                setVolumeControl(true);
                enablePlaybackControls();
                startTimeout();
                setVideoURI(playbackUri);
                start();
            } else {
                // No publisher video to resume, close the ad
                destroy();
            }
        } else {
            // Postroll reaches this branch after the publisher video completes. A midroll reaches
            // it here only if the publisher video failed or timed out, because the half-way switch
            // in the progress loop moves the state to PLAYING_AD first.
            if ((adBreakState == PLAYING_PUBLISHER_VIDEO ||
                    adBreakState == FAILED_TO_LOAD_PUBLISHER_VIDEO) &&
                    (RFMConstants.RFM_VIDEO_POSTROLL.equals(adPosition) ||
                    RFMConstants.RFM_VIDEO_MIDROLL.equals(adPosition)) && isMediaFileValid ){
                // We are now playing an ad
                adBreakState = PLAYING_AD;
                // Set the ad playback volume
                setVolumeControl(false);

                // Set a timeout for the video
                startTimeout();

                // Request to play the Ad
                setVideoURI(mediaFileUri);
                // The tracking thread of the publisher video goes on for the ad, so quartile and
                // skip ticks run during it; one is started only where none runs.
                this.start();
                if (progressThread == null || !progressThread.isAlive()) {
                    initPlayer();
                }

                // Returning here skips opening playbackCondition at the end, which would stop the
                // tracking loops during the ad.
                return;
            }

            // An invalid media file is reported as a failure before closing. A publisher video
            // that merely ended closes without a failure.
            if (!isMediaFileValid) {
                notifyAdFailed("Could not load Vast Video from URI " + mediaFileUri, false);
            }
            // Release the thread, media controller and close the ad
            destroy();
        }

        // Hide the controller if displayed
        if (controller != null && controller.isShowing()) {
            controller.hide();
        }

        // Release the progress thread
        playbackCondition.open();
    }

    /**
     * Only sets the muted flag. Publisher video is never muted, and the ad is muted only for
     * playback option 2.
     */
    protected void setVolumeControl(boolean standardPlayback){
        if (standardPlayback) {
            muted = false;
        } else {
            if (playbackOption == VASTUtils.PLAYBACK_SOUNDOFF) {
                muted = true;
            } else {
                muted = false;
            }
        }
    }

    /**
     * The button starts disabled and invisible, and onPrepared shows it for the ad. Sizes are in
     * dp: at density 2.0 the width is 300 px, the right margin 10 px and the bottom margin 100 px.
     */
    private RelativeLayout createSkipButtonLayout(Activity activity){
        if (adView.getAdStateRO().isAdInterstitial()){
            skipButton = new Button(activity);
            skipButton.setBackgroundColor(Color.parseColor(skipButtonColor));
            skipButton.setTextColor(Color.WHITE);
            skipButton.setTextSize(14);
            // Reset textAllCaps to false to ensure the text is not impacted by the style
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                skipButton.setAllCaps(false);
            }

            String strText = RFMConstants.SKIP_OFFSET_MESSAGE + skipOffset + " seconds";
            skipButton.setText(strText);

            skipButton.setOnClickListener( new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    skipAd();
                }
            });

            // Skip not yet enabled, disable and hide the button for now
            skipButton.setEnabled(false);
            skipButton.setVisibility(View.INVISIBLE);

            // Assign an ID for the skip button
            skipButton.setId(skipButtonId);

            RelativeLayout rLayout = new RelativeLayout(activity);
            RelativeLayout.LayoutParams calcViewParams = new RelativeLayout.LayoutParams(
                    (int)(150f * displayMetrics.density),
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            calcViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            calcViewParams.rightMargin =(int) (5f * displayMetrics.density);

            // We position the button 50 dp above the bottom
            calcViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            calcViewParams.bottomMargin = (int)(50f * displayMetrics.density);

            rLayout.addView(skipButton, calcViewParams);

            return rLayout;
        }
        return null;
    }

    /**
     * A no-op for non-interstitials. With skip off, the close button is shown again whatever the
     * state argument.
     */
    protected synchronized void setSkipVisible(boolean state) {

        if (!adView.getAdStateRO().isAdInterstitial()){
            return;
        }

        // Safety reset the visibility of the close button and stop
        if (!skipEnabled) {
            if (closeButton != null){
                closeButton.setVisibility(View.VISIBLE);
            }
            return;
        }

        try {
            if (state) {
                skipButton.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.GONE);
            } else {
                skipButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e){
            if (RFMLog.canLogVerbose()){
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the UI thread once per tick. It is synchronized with setSkipVisible. The seconds
     * left are skipOffset minus the rounded position: with an offset of 5 and a position of 2600
     * ms, 5 - 3 = 2 seconds.
     */
    protected synchronized void updateSkipCountdown() {

        // The skip button is only shown while the ad is playing
        boolean shouldUpdateSkip = adBreakState == AD_STARTED;
        if (!shouldUpdateSkip) {
            setSkipVisible(false);
            return;
        }

        setSkipVisible(true);

        // Seconds left before the ad can be skipped
        int playbackPosition =   Math.round(getCurrentPosition() / 1000.0f) ;
        int skipIn = (int) (skipOffset - playbackPosition );
        // The button is enabled and relabelled once. Later ticks find it enabled and leave it
        // alone.
        if (skipIn <= 0 ) {
            try{
                if (!skipButton.isEnabled()){
                    if (RFMLog.canLogDebug()){
                        RFMLog.d(logTag, "adRequestStatus", "Enable Skip button");
                    }
                    skipButton.setText(RFMConstants.SKIP_AD_MESSAGE);
                    skipButton.setEnabled(true);
                }
            }catch (Exception e) {
                if (RFMLog.canLogVerbose()){
                    e.printStackTrace();
                } else if (RFMLog.canLogDebug()){
                    RFMLog.d(logTag, "adRequestStatus", "Failed to update Skip button text");
                }
            }
        } else {
            if (RFMLog.canLogDebug()){
                RFMLog.d(logTag, "adRequestStatus", "Update Skip message");
            }
            try{
                // Update the counter and show the skip button
                StringBuilder strBuilder = new StringBuilder(RFMConstants.SKIP_OFFSET_MESSAGE).append(skipIn).append(skipIn == 1 ? " second" : " seconds");
                skipButton.setText(strBuilder.toString());
                if (!skipButton.isShown()) {
                    skipButton.setVisibility(View.VISIBLE);
                }
            }catch (Exception e) {
                if (RFMLog.canLogVerbose()){
                    e.printStackTrace();
                } else if (RFMLog.canLogDebug()){
                    RFMLog.d(logTag, "adRequestStatus", "Failed to update Skip button text");
                }
            }
        }
    }

    /**
     * Called by the download task. The stored path is the key used by getURIFromCache and
     * clearCachedVideo. Failed downloads leave it unchanged.
     */
    @Override
    public void onTaskCompleted(String url_string, Object vastMediaObj, String errorMsg){
        if (errorMsg == null && vastMediaObj != null){
            try {
                cachedVideoPath = vastMediaObj.toString();
                RFMLog.v(logTag, "adRequestStatus", "Download Video complete and cached " + cachedVideoPath);
            }catch (Exception e){
                if (RFMLog.canLogVerbose()){
                    e.printStackTrace();
                }
            }

        }
    }

    /** Used for Testing to validate if VAST element includes a skip offset */
    @VisibleForTesting
    public boolean hasSkipFeature(){
        return skipEnabled;
    }

    /**
     * Only one timer is pending at a time, since any earlier runnable is removed first. new
     * Handler() binds to the calling thread's Looper, so this must run on a thread that has one.
     */
    protected void startTimeout(){
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }

        // Create the handler and runnable as required
        timeoutHandler = new Handler();
        timeoutRunnable = new Runnable()
        {
            public void run()
            {
                if (RFMLog.canLogDebug()){
                    Map<String, String> infoMap = new WeakHashMap<String, String>();
                    infoMap.put("type", "timeout");
                    infoMap.put("desc", "Failed to load Vast Video");
                    RFMLog.formatLog(logTag, "adRequestStatus", infoMap, RFMLog.DEBUG);
                }
                onTimeout();
            }
        };


        // Milliseconds allowed between setting a source and onPrepared.
        int delay = 6000;
        timeoutHandler.postDelayed(timeoutRunnable, delay);
    }

    /**
     * The 6 s load timer counts as a failure of whichever source was loading. An ad already
     * playing ignores it. Other states pass through unchanged to handlePlaybackEnded.
     */
    protected void onTimeout(){
        if (adBreakState == PLAYING_AD) {
            adBreakState = FAILED_TO_PLAY;
        } else if (adBreakState == PLAYING_PUBLISHER_VIDEO) {
            adBreakState = FAILED_TO_LOAD_PUBLISHER_VIDEO;
        } else if (adBreakState == AD_STARTED){
            if (RFMLog.canLogVerbose()){
                RFMLog.v(logTag, "adRequestStatus", "Video Ad is playing, close the timer");
            }
            return;
        }
        handlePlaybackEnded();
    }

    protected void cancelTimeout(){
        // Time to cancel any pending Load period
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }

        if (RFMLog.canLogVerbose()){
            RFMLog.v(logTag, "adRequestStatus",
                    "Cancel video timer");
        }
    }

    /**
     * Returns mediaFileUri whenever there is no cache entry, no key or an error. cachedVideoPath
     * is set only after a successful download.
     */
    protected Uri getURIFromCache() {
        Uri uriToReturn = mediaFileUri;

        try {
            CacheData cachedData = RFMCacheManager.instance(getContext()).get(cachedVideoPath,
                    RFMCacheManager.VIDEO);
            if (cachedData != null) {
                String path = cachedData.getKey();

                if (path != null) {
                    try {
                        if (RFMLog.canLogDebug()){
                            RFMLog.d(logTag, "vast", "Attempt to load Video from Cache ");
                        }
                        File vastMediaFile = new File(path);
                        // Load the Media file from the cache.
                        uriToReturn = Uri.fromFile(vastMediaFile);

                    } catch (Exception excpt){
                        if (RFMLog.canLogVerbose()){
                            excpt.printStackTrace();
                        } else if (RFMLog.canLogDebug()){
                            RFMLog.d(logTag, "vast",
                                    "Video loaded from URI, Failed to Video from Cache "
                                            + excpt.toString());
                        }
                        uriToReturn = mediaFileUri;
                    }
                }
            }
        } catch (Exception excpt) {
            if (RFMLog.canLogVerbose()){
                RFMLog.v(logTag, "vast",
                        "Failed to fetch Video file from Cache " + excpt.getMessage());
            }
            uriToReturn = mediaFileUri;
        }

        return uriToReturn;
    }

    /**
     * Submits the download to the shared executor and does not wait for it. The return value is
     * always false.
     */
    protected boolean downloadVideo(Uri oVideoUri){
        if (oVideoUri != null) {
            if (handler != null && downloadTask != null)
            {
                handler.removeCallbacks(downloadTask);
            }

            downloadTask = new DownloadStreamTask(oVideoUri.toString(), null, this, getContext(), true);
            RFMExecutorService.instance().getExecutorService().submit(downloadTask);
        }

        return false;
    }

    /**
     * Removes the cached file only when a download completed. The return value is always false.
     */
    protected boolean clearCachedVideo(){

        if (cachedVideoPath != null){
            try {
                RFMCacheManager manager = RFMCacheManager.instance(getContext());
                manager.remove(cachedVideoPath);
            }catch (Exception e){
                if (RFMLog.canLogVerbose()){
                    RFMLog.v(logTag, "vast", "Clear Vast Video from Cache");
                }
            }
        }

        return false;
    }
}
