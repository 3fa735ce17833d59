/*
 * Checks the shared helpers that the SDK's jobs rely on, with each test standing alone. The URL
 * tests call RFMUtils directly. The cache tests drive RFMImageManager through load, which hands it
 * an ImageResponseHandler and blocks until the callback fires. The request log from TestSupport
 * then shows whether a bitmap came from the network or from a cache. The mediation test builds
 * MediationPartnerInfo from an inline JSON object.
 */
package com.syrodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;

import com.syrodex.network.RFMUrlConnection;
import com.syrodex.sdk.MediationPartnerInfo;
import com.syrodex.sdk.TestSupport;
import com.syrodex.util.image.RFMImageCacheMap;
import com.syrodex.util.image.RFMImageManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rules under the jobs: URL checks, the bounded image map, the image/file cache, the "mp" creative. */
@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {

    @Test
    public void urlRules() throws Exception {
        assertTrue(RFMUtils.isValidURL("http://127.0.0.1:8080/ad_request?a=b"));
        assertTrue(RFMUtils.isValidURL("https://example.com/v.mp4"));
        assertEquals("http://example.com/x", RFMUtils.validateURL(" http://example.com/x "));
        // Each bad value doubles as the assertion message, so a failure names it; null is among
        // them, so isValidURL must take null without throwing.
        for (String bad : new String[] {null, "", "not a url", "http://", "http://a b.com/"}) {
            assertFalse(bad, RFMUtils.isValidURL(bad));
        }
        try {
            RFMUtils.validateURL("www.example.com");
            fail("a URL without scheme must be refused");
        } catch (Exception expected) {
        }
        // App links are told apart by scheme: market: and mailto: count, plain http does not.
        assertTrue(RFMUtils.isRequestSpecialAppLink("market://details?id=a.b"));
        assertTrue(RFMUtils.isRequestSpecialAppLink("mailto:a@b.c"));
        assertFalse(RFMUtils.isRequestSpecialAppLink("http://example.com/"));
        // The .MP4 ending counts despite the capitals and the query after it, while mp4 as a
        // folder name in front of an html page does not.
        assertTrue(RFMUtils.isRequestVideoLink("http://example.com/clip.MP4?x=1"));
        assertFalse(RFMUtils.isRequestVideoLink("http://example.com/mp4/page.html"));
    }

    /**
     * With room for two, reading a moves it to the front, so adding c evicts b, the entry used
     * least recently; the map orders by access, not by insertion.
     */
    @Test
    public void imageMapKeepsTheMostRecentlyUsed() {
        Map<String, Integer> map = new RFMImageCacheMap<String, Integer>(2);
        map.put("a", 1);
        map.put("b", 2);
        map.get("a");
        map.put("c", 3);
        assertEquals(2, map.size());
        assertTrue(map.containsKey("a"));
        assertFalse(map.containsKey("b"));
    }

    @Test
    public void imageIsFetchedOnceThenServedFromTheFileCache() throws Exception {
        String url = TestSupport.server().baseUrl() + "clickthrough.png?rules"; // not the click-through job's cache entry
        List<Bitmap> got = load(url);
        // Exactly one request shows that the first load went to the network.
        assertEquals(1, TestSupport.requests().size());

        RFMImageManager.clear(); // memory gone: the second load comes from the file cache
        // The test relies on this call leaving an empty request log, so the count below covers
        // only the second load.
        TestSupport.server();
        got.addAll(load(url));
        // No request at all shows that the bitmap came from disk; got.get(1) is the bitmap of that
        // second load.
        assertEquals(0, TestSupport.requests().size());
        assertNotNull(got.get(1));
    }

    /**
     * The user agent given to getBitmapFromURL replaces the one given to the constructor, and the
     * static getUserAgent then returns the image agent, not the app agent.
     */
    @Test
    public void imageRequestSendsTheGivenUserAgent() throws Exception {
        RFMUrlConnection connection = new RFMUrlConnection("app agent");
        assertNotNull(connection.getBitmapFromURL(TestSupport.server().baseUrl() + "clickthrough.png", "image agent"));
        assertEquals("image agent", RFMUrlConnection.getUserAgent());
    }

    /**
     * The name key becomes the adapter class, and every other key becomes an ad param kept as a
     * string, a nested object as its JSON text, which is parsed back to read placement; without
     * name, createObject throws JSONException.
     */
    @Test
    public void mediationPartnerInfoFromTheMpCreative() throws Exception {
        MediationPartnerInfo info = MediationPartnerInfo.createObject(new JSONObject(
                "{\"name\":\"com.app.MyBanner\",\"type\":\"sub\",\"ext\":{\"placement\":\"42\"}}"));
        assertEquals("com.app.MyBanner", info.getAdapterClassname());
        assertEquals("sub", info.getAdParams().get("type"));
        assertEquals("42", new JSONObject(info.getAdParams().get("ext")).getString("placement"));
        try {
            MediationPartnerInfo.createObject(new JSONObject("{\"type\":\"sub\"}"));
            fail("no adapter class");
        } catch (JSONException expected) {
        }
    }

    /**
     * Starts one image load, waits on TestSupport until the handler has been called, and fails
     * unless a bitmap arrived; the error message is ignored, so a failed load shows only as a null
     * bitmap. The list is returned so that a caller can append further loads to it.
     */
    private static List<Bitmap> load(String url) {
        final List<Bitmap> got = new ArrayList<Bitmap>();
        final Context context = RuntimeEnvironment.getApplication();
        RFMImageManager.loadImage(url, new ImageResponseHandler() {
            @Override
            public void sendResponse(String _url, Bitmap _bmp, String errorMessage) {
                got.add(_bmp);
            }

            @Override
            public Context getContext() {
                return context;
            }
        });
        TestSupport.waitFor(() -> !got.isEmpty());
        assertNotNull(got.get(0));
        return got;
    }
}
