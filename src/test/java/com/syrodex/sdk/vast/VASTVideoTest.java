/*
 * Tests VAST linear video through RFMAdView, the ad break around a publisher video, and the VAST
 * parser and media file choice called directly. load builds a 640 by 360 ad view with a fresh
 * event recorder, requests the ad, waits for display or, when started invisible, only for receipt,
 * then makes the view visible and returns the video view under the view with id 2001. Playback is
 * driven through Robolectric's ShadowVideoView: the tests set a duration, fire the prepared and
 * completion listeners with one shared MediaPlayer, and seek. Trackers are checked by polling the
 * stub server's request log. The parser tests read the stub ad files with the server placeholder
 * replaced by a fixed local address.
 */
package com.syrodex.sdk.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.syrodex.sdk.RFMAdRequest;
import com.syrodex.sdk.RFMAdView;
import com.syrodex.sdk.TestSupport;
import com.syrodex.sdk.ui.mediator.VASTApiMediator;
import com.syrodex.sdk.vast.elements.InLine;
import com.syrodex.sdk.vast.elements.MediaFile;
import com.syrodex.sdk.vast.elements.TrackingEvents;
import com.syrodex.sdk.vast.elements.VAST;
import com.syrodex.sdk.vast.elements.Wrapper;
import com.syrodex.sdk.vast.views.VASTLinearCreativeController;
import com.syrodex.sdk.vast.views.VASTLinearCreativeView;
import com.syrodex.sdk.vast.views.VASTUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** VAST video (job 10) and the publisher video's ad break (job 11), with the parser's rules. */
@RunWith(RobolectricTestRunner.class)
public class VASTVideoTest {

    private String server;
    private Activity activity;
    private RFMAdView adView;
    private TestSupport.Events events;
    /**
     * One MediaPlayer is handed to every listener call, so the mute click can be checked on its
     * volume.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server().baseUrl();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** As an app does: requests into a 16:9 ad view, shown at once or once the ad is received. */
    private VASTLinearCreativeView load(RFMAdRequest request, boolean visible) {
        events = new TestSupport.Events();
        adView = new RFMAdView(activity);
        adView.setRFMAdViewListener(events);
        // When not visible, the helper waits only for onAdReceived; either way it makes the view
        // visible before reading the video view.
        adView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        activity.setContentView(adView, new ViewGroup.LayoutParams(640, 360));
        adView.requestRFMAd(request);
        TestSupport.waitFor(() -> events.has(visible ? "didDisplayAd" : "onAdReceived"));
        adView.setVisibility(View.VISIBLE);
        return (VASTLinearCreativeView) ((ViewGroup) adView.findViewById(2001)).getChildAt(0);
    }

    private static void waitForRequests(String... lines) {
        // containsAll ignores order and counts, so it only proves each line appeared at least
        // once; Collections.frequency is used where repeats matter.
        TestSupport.waitFor(() -> TestSupport.requests().containsAll(Arrays.asList(lines)));
    }

    /** Job 10: a Wrapper chain to the InLine, shown as an interstitial that can be skipped after 2 s. */
    @Test
    public void wrapperAdPlaysTheBestFileFiresEveryLevelsTrackersAndSkips() throws Exception {
        // A fresh CookieManager is installed as the default handler, so the final assertSame can
        // show the SDK left it in place.
        CookieManager appCookies = new CookieManager();
        CookieHandler.setDefault(appCookies);
        RFMAdRequest request = TestSupport.request("vast_wrapper");
        request.setRFMAdAsInterstitial(false);
        VASTLinearCreativeView video = load(request, true);
        ShadowVideoView player = shadowOf(video);
        // The 16:9 WebM is chosen, matching the 640 by 360 view.
        assertEquals(server + "media/ad_16x9.webm", player.getVideoURIString());
        // Impression and start trackers of both wrappers and of the inline all fire, plus the
        // inline's creativeView.
        waitForRequests("GET /vast_wrapper.xml", "GET /vast_inline.xml", "GET /track/wrapper1/impression",
                "GET /track/wrapper2/impression", "GET /track/inline/impression", "GET /track/inline/creativeView",
                "GET /track/wrapper1/start", "GET /track/wrapper2/start", "GET /track/inline/start");

        // With a 4000 ms duration, 1000 ms is the first quartile and 2000 ms the midpoint.
        player.setDuration(4000);
        player.getOnPreparedListener().onPrepared(mediaPlayer);
        Button skip = adView.findViewById(2004);
        video.seekTo(1000);
        waitForRequests("GET /track/inline/firstQuartile");
        // At 1000 ms the skip button counts down with 1 second left and stays disabled; at 2000 ms
        // it is enabled, so skipping opens after 2 s.
        TestSupport.waitFor(() -> skip.getText().toString().endsWith("1 second") && !skip.isEnabled());
        video.seekTo(2000);
        waitForRequests("GET /track/inline/midpoint");
        TestSupport.waitFor(skip::isEnabled);

        // A tap on the ad: click trackers, the click-through, and the controller
        video.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A tap fires the inline's and the second wrapper's click trackers and opens the inline's
        // click-through URL.
        waitForRequests("GET /track/inline/click", "GET /track/wrapper2/click");
        assertEquals(server + "landing", shadowOf(activity).getNextStartedActivity().getDataString());
        ViewGroup background = adView.findViewById(2001);
        // The controller is the last child of the container.
        VASTLinearCreativeController controller =
                (VASTLinearCreativeController) background.getChildAt(background.getChildCount() - 1);
        assertTrue(controller.isShowing());
        // The bar's first button pauses and, clicked again, resumes; the second mutes the player
        // to volume 0; the third goes full screen, and each fires its tracker.
        ViewGroup bar = (ViewGroup) controller.getChildAt(0);
        bar.getChildAt(0).performClick();
        assertFalse(video.isPlaying());
        bar.getChildAt(0).performClick();
        bar.getChildAt(1).performClick();
        assertEquals(0f, shadowOf(mediaPlayer).getLeftVolume(), 0f);
        bar.getChildAt(2).performClick();
        assertTrue(video.isFullScreen());
        waitForRequests("GET /track/inline/pause", "GET /track/inline/resume", "GET /track/inline/expand");

        // Skipping fires complete for the inline and both wrappers and ends with the interstitial
        // dismissed.
        skip.performClick();
        waitForRequests("GET /track/inline/complete", "GET /track/wrapper1/complete", "GET /track/wrapper2/complete");
        assertTrue(events.has("didDisplayAd"));
        assertTrue(events.has("onInterstitialAdDismissed"));
        // The app's cookie handler stays through the ad request, the wrapper fetches and the trackers
        assertSame(appCookies, CookieHandler.getDefault());
    }

    /** An interstitial closed while its ad still loads stays closed: its load timer no longer fires. */
    @Test
    public void interstitialClosedWhileLoadingStaysClosed() throws Exception {
        RFMAdRequest request = TestSupport.request("vast_inline");
        request.setRFMAdAsInterstitial(false);
        load(request, true);
        // Clicking the view with id 2003 while loading dismisses once; idling 7 s of main-looper
        // time runs any pending load timer, which must neither dismiss again nor report a display
        // failure.
        adView.findViewById(2003).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(1, Collections.frequency(events.names, "onInterstitialAdDismissed"));
        assertFalse(events.has("didFailedToDisplayAd"));
    }

    /** A second ad loaded on the same mediator fires its own trackers, not the first ad's too. */
    @Test
    public void secondAdOnTheSameMediatorFiresOnlyItsOwnTrackers() throws Exception {
        adView = new RFMAdView(activity);
        activity.setContentView(adView, new ViewGroup.LayoutParams(640, 360));
        adView.setRFMAdRequest(TestSupport.request("vast_inline"));
        // Reads the stub ad response and fills in the live server URL, so its trackers reach the
        // stub server.
        String json = new String(Files.readAllBytes(Paths.get("stubs/adserver/ads/vast_inline.json")), "UTF-8")
                .replace("{{SERVER}}", server);
        VASTApiMediator mediator = new VASTApiMediator();
        mediator.init(TestSupport.mediatorListener(new ArrayList<String>()), adView);
        // Both ads carry the same impression URL, so a count of two would mean the impression
        // fired for both ads.
        mediator.loadAds(Arrays.asList(TestSupport.ads(json).get(0), TestSupport.ads(json).get(0)));
        mediator.onImpressionEvent();
        waitForRequests("GET /track/inline/impression");
        // Waits a further 500 ms so any late duplicate request is logged before counting.
        long later = System.currentTimeMillis() + 500;
        TestSupport.waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(1, Collections.frequency(TestSupport.requests(), "GET /track/inline/impression"));
    }

    /** Job 11: the ad plays before, in the middle of, or after the publisher video. */
    @Test
    public void adBreakPlaysAroundThePublisherVideo() throws Exception {
        String ad = server + "media/ad_16x9.webm";
        String publisher = server + "media/publisher.mp4";
        // Each entry is a URI and start position as the loop records them; for midroll the
        // publisher video resumes at 2000 ms, where the ad interrupted it.
        List<List<String>> expected = Arrays.asList(
                Arrays.asList(ad + "@0", publisher + "@0"),
                Arrays.asList(publisher + "@0", ad + "@0", publisher + "@2000"),
                Arrays.asList(publisher + "@0", ad + "@0"));
        // Positions as an app reads them from its own settings: equal to RFMConstants', other instances
        JSONArray positions = new JSONArray("[\"preroll\",\"midroll\",\"postroll\"]");
        for (int i = 0; i < positions.length(); i++) {
            String position = positions.getString(i);
            RFMAdRequest request = TestSupport.request("vast_inline");
            // setVideoContent and fetchVideoAds make this an ad break at the given position.
            request.setVideoContent(Uri.parse(publisher), position);
            request.fetchVideoAds(true);
            VASTLinearCreativeView video = load(request, false);
            // The first ad_request POST in the log must contain every listed parameter; for mimes,
            // prtcl and bps only the key is checked.
            String sent = TestSupport.requests().stream().filter(l -> l.startsWith("POST /ad_request")).findFirst().get();
            for (String param : new String[] {"ctInc=vast2", "videopos=" + position, "mimes=", "prtcl=", "bps=",
                    "box=1", "dlv=2"}) {
                assertTrue(sent, sent.contains(param));
            }

            ShadowVideoView player = shadowOf(video);
            player.setDuration(4000);
            List<String> played = new ArrayList<String>();
            // Records each playback's URI and start position until the ad container is gone; the
            // limit of 4 ends a break that never finishes.
            while (adView.findViewById(2001) != null && played.size() < 4) {
                played.add(player.getVideoURIString() + "@" + video.getCurrentPosition());
                player.getOnPreparedListener().onPrepared(mediaPlayer);
                // For midroll, seeking to 2000 ms, half of the 4000 ms publisher video, hands over
                // to the ad; after the URI switches, seeking to 0 makes the ad's next record start
                // at 0.
                if ("midroll".equals(position) && played.size() == 1) {
                    // Half way through, the publisher video gives way to the ad
                    video.seekTo(2000);
                    TestSupport.waitFor(() -> ad.equals(player.getVideoURIString()));
                    video.seekTo(0);
                } else {
                    player.getOnCompletionListener().onCompletion(mediaPlayer);
                }
            }
            // The position is the assertion message, so a failing case is named.
            assertEquals(position, expected.get(i), played);
            waitForRequests("GET /track/inline/start", "GET /track/inline/complete");
        }
    }

    /** A postroll whose publisher video URI is not a URL plays the ad alone, its start trackers once. */
    @Test
    public void postrollWithoutAValidPublisherVideoStartsTheAdOnce() throws Exception {
        RFMAdRequest request = TestSupport.request("vast_inline");
        // A URI that is not a URL gives no publisher video, so the ad plays at once on its own.
        request.setVideoContent(Uri.parse("not a url"), "postroll");
        VASTLinearCreativeView video = load(request, true);
        assertEquals(server + "media/ad_16x9.webm", shadowOf(video).getVideoURIString());
        waitForRequests("GET /track/inline/impression", "GET /track/inline/creativeView", "GET /track/inline/start");
        long later = System.currentTimeMillis() + 500;
        TestSupport.waitFor(() -> System.currentTimeMillis() > later);
        // Each of the three trackers must appear exactly once after the extra 500 ms wait.
        for (String tracker : new String[] {"impression", "creativeView", "start"}) {
            assertEquals(tracker, 1, Collections.frequency(TestSupport.requests(), "GET /track/inline/" + tracker));
        }
    }

    /** Each quartile tracker fires once, at the ad's quartile rather than the publisher video's. */
    @Test
    public void quartileTrackersFireOnceAtTheAdsOwnQuartiles() throws Exception {
        RFMAdRequest request = TestSupport.request("vast_inline");
        request.setVideoContent(Uri.parse(server + "media/publisher.mp4"), "postroll");
        VASTLinearCreativeView video = load(request, true);
        ShadowVideoView player = shadowOf(video);
        player.setDuration(4000);
        player.getOnPreparedListener().onPrepared(mediaPlayer);
        // progressThread is the private tracking thread; the same instance must carry on for the
        // ad after the publisher video completes.
        Thread tracking = ReflectionHelpers.getField(video, "progressThread");
        player.getOnCompletionListener().onCompletion(mediaPlayer);
        // The publisher video's tracking thread goes on for the ad, with no second one beside it
        assertSame(tracking, ReflectionHelpers.getField(video, "progressThread"));
        // The ad runs 8000 ms, so its first quartile is 2000 ms; 1000 ms, the publisher video's
        // quartile of its 4000 ms, must fire nothing, and after 2000 ms exactly one firstQuartile
        // request is logged.
        player.setDuration(8000);
        player.getOnPreparedListener().onPrepared(mediaPlayer);
        video.seekTo(1000);
        long tick = System.currentTimeMillis() + 1500;
        TestSupport.waitFor(() -> System.currentTimeMillis() > tick);
        video.seekTo(2000);
        waitForRequests("GET /track/inline/firstQuartile");
        long later = System.currentTimeMillis() + 1500;
        TestSupport.waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(1, Collections.frequency(TestSupport.requests(), "GET /track/inline/firstQuartile"));
    }

    /** Jobs 4 and 10: a cached ad plays from its downloaded file, and a tap still opens the click-through. */
    @Test
    public void cachedAdPlaysFromItsFileAndOpensTheClickThrough() throws Exception {
        events = new TestSupport.Events();
        adView = new RFMAdView(activity);
        adView.setRFMAdViewListener(events);
        activity.setContentView(adView, new ViewGroup.LayoutParams(640, 360));
        // requestCachedRFMAd downloads the media file first; the extra 500 ms after the fetch is
        // logged gives the file time to be stored before the ad is shown.
        adView.requestCachedRFMAd(TestSupport.request("vast_inline"));
        waitForRequests("GET /media/ad_16x9.webm");
        long downloaded = System.currentTimeMillis() + 500;
        TestSupport.waitFor(() -> events.has("onAdReceived") && System.currentTimeMillis() > downloaded);
        assertTrue(adView.showCachedAd());
        VASTLinearCreativeView video = (VASTLinearCreativeView) ((ViewGroup) adView.findViewById(2001)).getChildAt(0);
        // showCachedAd returns true and the video plays from a file: URI rather than from the
        // server.
        assertTrue(shadowOf(video).getVideoURIString().startsWith("file:"));

        video.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        waitForRequests("GET /track/inline/click");
        assertEquals(server + "landing", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** A Wrapper chain that never ends is given up after the fifth fetch. */
    @Test
    public void wrapperChainStopsAfterFiveRedirects() throws Exception {
        events = new TestSupport.Events();
        adView = new RFMAdView(activity);
        adView.setRFMAdViewListener(events);
        activity.setContentView(adView);
        adView.requestRFMAd(TestSupport.request("vast_loop"));
        TestSupport.waitFor(() -> events.has("didFailedToDisplayAd"));
        // The loop file wraps itself, so exactly five fetches are made before the failure.
        assertEquals(5, Collections.frequency(TestSupport.requests(), "GET /vast_loop.xml"));
    }

    private static String ad(String name) throws Exception {
        // Reads a stub ad file and replaces the server placeholder with a fixed local address.
        return new String(Files.readAllBytes(Paths.get("stubs/adserver/ads", name)), "UTF-8")
                .replace("{{SERVER}}", "http://127.0.0.1/");
    }

    private static InLine inLine(String mediaFiles) {
        // Wraps the given MediaFile elements in a minimal VAST 2.0 InLine document and returns its
        // InLine.
        return new VAST("<VAST version=\"2.0\"><Ad><InLine><Creatives><Creative><Linear><MediaFiles>" + mediaFiles
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>").getAd().getInLine();
    }

    @Test
    public void parserReadsVast2AndRejectsWhatItCannotPlay() throws Exception {
        InLine inLine = new VAST(ad("vast_inline.xml")).getAd().getInLine();
        assertEquals("http://127.0.0.1/track/inline/impression", inLine.getImpressions().get(0).getImpressionUrl());
        // Index 5 picks the WebM entry from the stub file's list.
        MediaFile webm = inLine.getCreatives().getLinearCreative().getLinear().getMediaFiles().getMediaFileList().get(5);
        assertEquals(Arrays.asList("progressive", "video/webm", 1280, 720, 200, "http://127.0.0.1/media/ad_16x9.webm"),
                Arrays.asList(webm.getDelivery(), webm.getType(), webm.getWidth(), webm.getHeight(),
                        webm.getBitrateAsInt(), webm.getVideoUrl()));
        TrackingEvents tracking = inLine.getLinearCreativeTrackingEvents();
        assertEquals("http://127.0.0.1/track/inline/midpoint", tracking.getTrackingMapByType("midpoint").getTrackingUrl());
        // A tracking type absent from the file gives null.
        assertNull(tracking.getTrackingMapByType("mute"));
        assertEquals("http://127.0.0.1/landing", inLine.getLinearCreativeVideoClicks().getClickThroughUrl());

        Wrapper wrapper = new VAST(ad("vast_wrapper.xml")).getAd().getWrapper();
        assertEquals("http://127.0.0.1/vast_inline.xml", wrapper.getVASTAdTagUri());
        // A wrapper without its own click-through gives null, and the loop wrapper has no tracking
        // events at all.
        assertNull(wrapper.getLinearCreativeVideoClicks().getClickThroughUrl());
        Wrapper bare = new VAST(ad("vast_loop.xml")).getAd().getWrapper();
        assertNull(bare.getLinearCreativeTrackingEvents());

        // Truncated XML, a VAST without an Ad, an empty Ad, and an InLine without creatives each
        // throw.
        for (String bad : new String[] {"<VAST version=\"2.0\"><Ad>", "<VAST version=\"2.0\"/>",
                "<VAST version=\"2.0\"><Ad/></VAST>", "<VAST><Ad><InLine><Creatives/></InLine></Ad></VAST>"}) {
            assertThrows(bad, RuntimeException.class, () -> new VAST(bad));
        }
    }

    @Test
    public void bestMediaFileMatchesThePlayerAndNeverAStream() throws Exception {
        InLine inLine = new VAST(ad("vast_inline.xml")).getAd().getInLine();
        // For a 400 by 300 player the 4:3 MP4 is chosen from the stub file.
        assertEquals("http://127.0.0.1/media/ad_4x3.mp4",
                VASTUtils.getBestMatchedMediaFileUri(inLine, 400, 300, activity).toString());
        // A file without a delivery attribute counts as progressive; a streaming one never plays
        assertEquals("http://127.0.0.1/any.webm", VASTUtils.getBestMatchedMediaFileUri(inLine(
                "<MediaFile type=\"video/webm\" width=\"4\" height=\"3\">http://127.0.0.1/any.webm</MediaFile>"),
                400, 300, activity).toString());
        // A streaming-only file leaves no match, so the result is null.
        assertNull(VASTUtils.getBestMatchedMediaFileUri(inLine("<MediaFile delivery=\"streaming\" type=\"video/mp4\""
                + " width=\"4\" height=\"3\">http://127.0.0.1/s.mp4</MediaFile>"), 400, 300, activity));
    }
}
