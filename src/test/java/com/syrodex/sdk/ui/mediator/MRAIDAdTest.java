package com.syrodex.sdk.ui.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syrodex.sdk.AdState;
import com.syrodex.sdk.HTMLBrowserView;
import com.syrodex.sdk.RFMAdRequest;
import com.syrodex.sdk.RFMAdView;
import com.syrodex.sdk.RFMConstants;
import com.syrodex.sdk.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MRAID ads (job 6) through RFMAdView; commands are sent as the script sends them. */
@RunWith(RobolectricTestRunner.class)
public class MRAIDAdTest {

    private String server;
    private Activity activity;
    private TestSupport.Events events;
    private RFMAdView adView;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server().baseUrl();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Casts child 0 to MRDCreativeView; the cast fails if the server answered with another kind of
     * creative.
     */
    private MRDCreativeView load(boolean interstitial) throws Exception {
        events = new TestSupport.Events();
        adView = new RFMAdView(activity);
        adView.setRFMAdViewListener(events);
        activity.setContentView(adView, new ViewGroup.LayoutParams(320, 50));
        RFMAdRequest request = TestSupport.request("mraid");
        if (interstitial) {
            request.setRFMAdAsInterstitial(true);
        }
        adView.requestRFMAd(request);
        TestSupport.waitFor(() -> adView.getChildCount() > 0);
        MRDCreativeView view = (MRDCreativeView) adView.getChildAt(0);
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        TestSupport.waitFor(() -> events.has("didDisplayAd"));
        return view;
    }

    /** The page's last answer. */
    private static String script(MRDCreativeView view) {
        // Reads only the last loadUrl call, so each new injected script hides the earlier answers.
        return shadowOf(view).getLastLoadedUrl();
    }

    private static String send(MRDCreativeView view, String command) {
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mraid://" + command));
        // Commands post their work to the main looper; without idling, script would still return
        // the previous answer.
        shadowOf(Looper.getMainLooper()).idle();
        return script(view);
    }

    @Test
    public void mraidAdLoadsWithTheScriptAndItsCommandsReachTheApp() throws Exception {
        MRDCreativeView view = load(false);
        String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
        assertTrue(page.startsWith("<script>") && page.contains("window.mraid") && page.contains("mraid.expand()"));
        // The first script after display carries the initial state and placement, and the ready
        // event is the last call in it.
        assertTrue(script(view).contains("state:'default',placementType:'inline'"));
        assertTrue(script(view).endsWith("'ready',[])"));

        // Moving the ad view makes the SDK push a new position: x follows setX, while the 320 by
        // 50 size comes from the layout params set in load.
        adView.setX(10);
        assertTrue(script(view).contains("currentPosition:{x:10,y:0,width:320,height:50}"));

        assertTrue(send(view, "expand?useCustomClose=false").endsWith("'stateChange',['expanded'])"));
        assertTrue(events.has("onAdStateChangeEvent:FULL_SCREEN_AD_WILL_DISPLAY"));
        assertTrue(events.has("onAdStateChangeEvent:FULL_SCREEN_AD_DISPLAYED"));
        // Expanding moves the creative out of adView into a full-screen container and close puts
        // it back, as the two parent checks show.
        assertFalse(view.getParent() == adView);
        // With useCustomClose=false the SDK shows its own close button.
        assertEquals(View.VISIBLE, view.closeButton.getVisibility());
        assertTrue(send(view, "close").endsWith("'stateChange',['default'])"));
        assertTrue(events.has("onAdStateChangeEvent:FULL_SCREEN_AD_DISMISSED"));
        assertTrue(view.getParent() == adView);

        // A 300 by 250 resize fits the screen: the view's height becomes 250, and close restores
        // MATCH_PARENT.
        assertTrue(send(view, "resize?width=300&height=250&offsetX=0&offsetY=0").endsWith("['resized'])"));
        assertTrue(events.has("onAdStateChangeEvent:RESIZED_AD_DISPLAYED") && events.has("onAdResized"));
        assertEquals(250, view.getLayoutParams().height);
        assertTrue(send(view, "close").endsWith("['default'])"));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);

        // Width 40 is refused as too small and width 400 as too big; both answers come through the
        // script, and a RESIZED_AD_FAILED event is reported.
        assertTrue(send(view, "resize?width=40&height=250&offsetX=0&offsetY=0").contains(RFMConstants.RESIZE_AD_TOOSMALL));
        assertTrue(send(view, "resize?width=400&height=100&offsetX=0&offsetY=0").contains(RFMConstants.RESIZE_AD_TOOBIG));
        assertTrue(events.has("onAdStateChangeEvent:RESIZED_AD_FAILED"));

        // The touch up comes before open so the navigation counts as started by the user; the
        // browser then gets the decoded URL.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        send(view, "open?url=" + Uri.encode(server + "landing"));
        assertEquals(server + "landing", shadowOf(activity).getNextStartedActivity().getStringExtra("cust_url"));
    }

    @Test
    public void expandFromAUrlAndCloseRules() throws Exception {
        MRDCreativeView view = load(false);
        // A missing expand URL fails asynchronously, so the test polls the script for the failure
        // answer.
        send(view, "expand?url=" + Uri.encode(server + "missing.html"));
        TestSupport.waitFor(() -> script(view).contains(RFMConstants.EXPANDURL_FAILURE));

        send(view, "expand?useCustomClose=true&url=" + Uri.encode(server + "mraid_expand.html"));
        // secondPart is a private field read by reflection; the part loads its page off the test
        // thread, hence the wait for its loaded data.
        MRDCreativeView part = ReflectionHelpers.getField(view, "secondPart");
        TestSupport.waitFor(() -> shadowOf(part).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(part).getLastLoadDataWithBaseURL().data.contains("MRAID expanded part"));
        shadowOf(part).getWebViewClient().onPageFinished(part, "about:blank");
        // The second part starts in the expanded state, and the first part is told expanded as
        // well.
        assertTrue(script(part).contains("state:'expanded'"));
        assertTrue(script(view).endsWith("['expanded'])"));
        assertTrue(events.has("onAdStateChangeEvent:FULL_SCREEN_AD_DISPLAYED"));
        // useCustomClose=true hides the SDK's close button on the part.
        assertEquals(View.INVISIBLE, part.closeButton.getVisibility());
        // an expanded ad neither expands nor resizes again
        assertTrue(send(view, "resize?width=300&height=250&offsetX=0&offsetY=0").contains(RFMConstants.RESIZE_AD_INVALID));
        // Closing the part returns the first part to default and ends full screen.
        send(part, "close");
        assertTrue(script(view).endsWith("['default'])"));
        assertTrue(events.has("onAdStateChangeEvent:FULL_SCREEN_AD_DISMISSED"));

        // load replaces adView and events, so the checks below see only the interstitial's events.
        MRDCreativeView interstitial = load(true);
        assertTrue(script(interstitial).contains("placementType:'interstitial'"));
        send(interstitial, "expand");
        // An interstitial expands without the banner's full-screen events, and its close answers
        // hidden instead of default.
        assertFalse(events.has("onAdStateChangeEvent:FULL_SCREEN_AD_WILL_DISPLAY"));
        assertTrue(send(interstitial, "close").endsWith("['hidden'])"));
        assertTrue(events.has("onInterstitialAdWillDismiss") && events.has("onInterstitialAdDismissed"));

        // an ad that fails to load leaves a view that takes a new context
        adView.requestRFMAd(TestSupport.request("mraid"));
        TestSupport.waitFor(() -> adView.getChildCount() > 0);
        MRDCreativeView failing = (MRDCreativeView) adView.getChildAt(0);
        // A page error on the creative's own client is what turns into onAdFailed for the view.
        shadowOf(failing).getWebViewClient().onReceivedError(failing, -2, "offline", server + "missing.html");
        TestSupport.waitFor(() -> events.has("onAdFailed"));
        // Nothing is asserted after this call; the test passes if it returns without throwing.
        adView.setContext(activity);
    }

    @Test
    public void browserOpenedFromTheExpandedAdClosesBackToIt() throws Exception {
        MRDCreativeView view = load(false);
        send(view, "expand");
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        send(view, "open?url=" + Uri.encode(server + "landing"));
        // Opening from the expanded ad moves the view to BROWSER_DISP; the names are cleared so
        // the next checks see only what closing the browser produces.
        assertEquals(AdState.AdViewState.BROWSER_DISP, adView.getAdStateRO().getCurrentState());
        events.names.clear();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        // Builds the browser activity from the started intent and finishes it; idling delivers the
        // close, which only returns to LANDING_DISP, with no event, since the ad is still
        // expanded.
        Robolectric.buildActivity(HTMLBrowserView.class, browser).setup().get().finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AdState.AdViewState.LANDING_DISP, adView.getAdStateRO().getCurrentState());
        assertTrue(events.names.isEmpty());

        send(view, "close");
        // Only the ad's own close ends full screen: WILL_DISMISS, then DISMISSED, and the view is
        // back in BANNER_DISP.
        assertEquals(Arrays.asList("onAdStateChangeEvent:FULL_SCREEN_AD_WILL_DISMISS",
                "onAdStateChangeEvent:FULL_SCREEN_AD_DISMISSED"), events.names);
        assertEquals(AdState.AdViewState.BANNER_DISP, adView.getAdStateRO().getCurrentState());

        // the same from the second part of a two-part expand: the first part opened nothing
        send(view, "expand?url=" + Uri.encode(server + "mraid_expand.html"));
        MRDCreativeView part = ReflectionHelpers.getField(view, "secondPart");
        TestSupport.waitFor(() -> shadowOf(part).getLastLoadDataWithBaseURL() != null);
        shadowOf(part).getWebViewClient().onPageFinished(part, "about:blank");
        // The touch goes to the part, because the part is the view that sends open.
        part.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        send(part, "open?url=" + Uri.encode(server + "landing"));
        events.names.clear();
        Robolectric.buildActivity(HTMLBrowserView.class, shadowOf(activity).getNextStartedActivity()).setup().get().finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AdState.AdViewState.LANDING_DISP, adView.getAdStateRO().getCurrentState());
        // The part stays attached after the browser closes, and closing it ends full screen just
        // as for a single-part expand.
        assertTrue(events.names.isEmpty() && part.getParent() != null);
        send(part, "close");
        assertEquals(Arrays.asList("onAdStateChangeEvent:FULL_SCREEN_AD_WILL_DISMISS",
                "onAdStateChangeEvent:FULL_SCREEN_AD_DISMISSED"), events.names);
        assertEquals(AdState.AdViewState.BANNER_DISP, adView.getAdStateRO().getCurrentState());
    }

    @Test
    public void storePictureAsksTheUserAndSavesUnderPictures() throws Exception {
        MRDCreativeView view = load(false);
        // With storage removed, storePicture is refused at once, before any dialog is shown.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(send(view, "storePicture?url=x").contains(RFMConstants.STOREPICTURE_NOT_SUPPORTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        String image = "storePicture?url=" + Uri.encode(server + "clickthrough.png");
        send(view, image);
        // The dialog's negative button makes the SDK answer denied through the script.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(script(view).contains(RFMConstants.STOREPICTURE_DENIED));

        // The missing image is only fetched after the user agrees, and the fetch failure is
        // answered asynchronously.
        send(view, "storePicture?url=" + Uri.encode(server + "missing.png"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> script(view).contains(RFMConstants.STOREPICTURE_FAILURE));

        send(view, image);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An accepted, reachable image is written through the content resolver, and its first
        // insert uses the relative path Pictures.
        TestSupport.waitFor(() -> !shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals("Pictures", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    }

    /** A creative that cannot be built (here: no ad request to size it) is reported as a failed load. */
    @Test
    public void mraidAdThatCannotBeBuiltFailsItsLoad() throws Exception {
        // The mediator is driven directly, with a listener that records callback names; the view
        // has no ad request set, which is what makes the build fail.
        List<String> heard = new ArrayList<String>();
        MRDApiMediator mediator = new MRDApiMediator();
        mediator.init(TestSupport.mediatorListener(heard), new RFMAdView(activity));
        mediator.loadAd(TestSupport.ads("{\"status\":\"ok\",\"ads\":[{\"status\":\"ok\","
                + "\"creativeApi\":\"MRAID\",\"creativeCode\":\"<b>ad</b>\"}]}").get(0));
        // The failure is reported inside loadAd itself, so the list holds exactly that one
        // callback without any wait.
        assertEquals(Arrays.asList("OnMediatorDidFailToLoadAd"), heard);
    }
}
