/*
 * Checks, without the stub server, what the job tests rely on: AdResponse.parseAdResponses on
 * hand-written JSON, RFMAdRequest.createRFMRequestParamsList against an activity's screen, and
 * AdState's current and previous state flags.
 */
package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.syrodex.sdk.AdState.AdViewState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the core jobs rest on: reading the ad response, building the request, the view's states. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    private static List<AdResponse> parse(String singleQuoted) {
        // Each single quote becomes a double quote, so an escaped \' inside a value becomes an
        // escaped \" in the JSON.
        return AdResponse.parseAdResponses(singleQuoted.replace('\'', '"'));
    }

    @Test
    public void parseReadsStatusDefaultsLinkForcingTimeoutsAndPartnerInfo() {
        // A reply whose top status is not ok, a reply with no status, and text that is not JSON
        // all give no ads.
        assertTrue(parse("{'status':'error','ads':[{'status':'ok','creativeCode':'x'}]}").isEmpty());
        assertTrue(parse("{'ads':[{'status':'ok','creativeCode':'x'}]}").isEmpty());
        assertTrue(AdResponse.parseAdResponses("<html>").isEmpty());

        List<AdResponse> ads = parse("{'status':'OK','rfmFl':{'rfmFlKey':'k','rfmFlVal':'v'},"
                + "'config':{'forensicsEnabled':'true','forensicsServer':'http://f/'},'ads':["
                + "{'status':'ok','creativeCode':'a'},"
                + "{'status':'ok','creativeCode':'b','clickURL':'http://c/','timeout':45000,'responseTimeout':-1},"
                + "{'status':'ok','creativeApi':'mp','creativeCode':'{\\'name\\':\\'a.B\\'}',"
                + "'timeout':0,'responseTimeout':5000},"
                + "{'status':'no','creativeCode':'d'},"
                + "{'status':'ok'},{'status':'ok','creativeCode':'after the broken ad'}]}");
        // Six ads are listed but four come back: the ad with no creativeCode ends the list, so the
        // ad after it is not read either.
        assertEquals(4, ads.size());
        AdResponse plain = ads.get(0);
        // Defaults for a bare ad: creativeApi rfm, html content, full format, empty tracking url,
        // 10000 ms ad timeout and 30000 ms response timeout; the reply's FastLane pair and
        // forensics config are copied onto it.
        assertEquals(Arrays.asList("ok", "rfm", "html", "html", "full", "", 10000L, 30000L, "k", "v", true, "http://f/"),
                Arrays.asList(plain.getStatus(), plain.getCreativeApi(), plain.getContentType(), plain.getType(),
                        plain.getDataFormat(), plain.getTrackingURL(), plain.getAdTimeout(), plain.getResponseTimeout(),
                        plain.getFastLaneKey(), plain.getFastLaneValue(), plain.getForensics(), plain.getForensicsServer()));
        AdResponse link = ads.get(1);
        // A click url makes the ad a cached link, and the timeouts 45000 and -1 are not taken:
        // both fall back to the defaults.
        assertEquals(Arrays.asList("cache", "link", "http://c/", 10000L, 30000L), Arrays.asList(link.getCreativeApi(),
                link.getType(), link.getClickURL(), link.getAdTimeout(), link.getResponseTimeout()));
        AdResponse mp = ads.get(2);
        assertEquals("a.B", mp.getMediationPartnerInfo().getAdapterClassname());
        // Here a timeout of 0 and a response timeout of 5000 are both kept.
        assertEquals(Arrays.asList(0L, 5000L), Arrays.asList(mp.getAdTimeout(), mp.getResponseTimeout()));
        // An ad whose own status is not ok is kept without a status or creative, so it fails when loaded
        assertNull(ads.get(3).getStatus());
        assertNull(ads.get(3).getCreativeCode());

        // With the reply's dataFormat sjs, even an empty clickURL makes a cached link.
        AdResponse sjs = parse("{'status':'ok','dataFormat':'sjs','ads':[{'status':'ok','creativeCode':'u','clickURL':''}]}")
                .get(0);
        assertEquals(Arrays.asList("cache", "link"), Arrays.asList(sjs.getCreativeApi(), sjs.getType()));
    }

    @Test
    public void requestParamsFallBackToTheScreenSizeAndLeaveOutWhatIsNotSet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RFMAdRequest request = new RFMAdRequest();
        request.setRFMParams("http://ads.test", "p", "a");
        // Neither 0 nor -5 is a usable size, so sze falls back to the screen in dp.
        request.setAdDimensionParams(0, -5);
        request.setLocation(null);
        request.setVideoContent(Uri.parse("http://ads.test/v.mp4"), "preroll");
        request.setRFMAdAsInterstitial(false);
        request.enableCustomMediations("x", "y");
        request.disableCustomMediations("x");
        Map<String, Object> params = new HashMap<String, Object>();
        for (Pair pair : request.createRFMRequestParamsList(activity)) {
            params.put((String) pair.first, pair.second);
        }

        DisplayMetrics screen = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(screen);
        float density = activity.getResources().getDisplayMetrics().density;
        // Pixels divided by density, truncated: 1080 px at density 2.625 gives 411.
        assertEquals((int) (screen.widthPixels / density) + "x" + (int) (screen.heightPixels / density), params.get("sze"));
        assertEquals("2", params.get("TYP"));
        // Enabling x and y then disabling x leaves only y.
        assertEquals("y", params.get("mp"));
        // Nothing is sent for settings left unset or cleared, such as the null location.
        for (String absent : new String[] {"igsz", "lat", "lng", "m", "adid", "ldt", "ctInc", "videopos", "sup"}) {
            assertFalse(absent, params.containsKey(absent));
        }
        // The base url has no trailing slash, yet the debug url has one before ad_request.
        assertTrue(request.getDebugUrl().startsWith("http://ads.test/ad_request?app=a&pub=p&id="));
    }

    @Test
    public void adStateKeepsThePreviousStateForInterstitialAndBrowserRules() {
        AdState state = new AdState();
        state.changeStateToNew(AdViewState.INTERSTITIAL_REQ, "test");
        assertTrue(state.isAdInWaiting() && state.isAdInterstitial());
        state.changeStateToNew(AdViewState.INTERSTITIAL_DISP, "test");
        state.changeStateToNew(AdViewState.BROWSER_DISP, "test");
        // The interstitial flag still holds in the browser because the state before it was
        // INTERSTITIAL_DISP.
        assertTrue(state.isTransitionFromBrowserToInterstitial() && state.isAdInLandingView() && state.isAdInterstitial());
        assertFalse(state.isTransitionFromBrowserToLanding() || state.isAdInWaiting());

        state.resetAdStateToInit("test");
        // Resetting to init records the state it left as the previous one, yet no longer counts as
        // interstitial.
        assertEquals(AdViewState.BROWSER_DISP, state.getmRFMAdViewPrevState());
        assertTrue(state.isAdInInit() && !state.isAdInterstitial());
        state.changeStateToNew(AdViewState.BANNER_CACHE_REQ, "test");
        // A cached banner request counts as pre-cached, neither waiting nor ready.
        assertTrue(state.isAdInPreCachedState() && !state.isAdInWaiting() && !state.isAdReadyToDisplay());
        state.changeStateToNew(AdViewState.LANDING_DISP, "test");
        state.changeStateToNew(AdViewState.BROWSER_DISP, "test");
        // From a landing view the browser counts as a landing transition, not an interstitial one.
        assertTrue(state.isTransitionFromBrowserToLanding() && !state.isAdInterstitial());
    }
}
