/*
 * Each test makes a fresh AdHost, loads and plays one vid's ad from the shared server with
 * fullsreen set, and clicks the AdView. It then inspects what the click produced: click pings, a
 * WebView inside an AdPage, a started intent or a block page. find and text walk the view tree
 * depth first to reach those views, and page searches from the activity's decor view. The After
 * method restores the shared AppAdConfig singleton, because tests change it and later tests would
 * otherwise see the change.
 */
package com.tencent.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tencent.ads.service.AdDownloader;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.view.AdPage;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInAdServer;

/** Jobs 5 and 6: a click on the ad (config fullsreen true) opens its landing page or its download. */
@RunWith(RobolectricTestRunner.class)
public class ClickThroughTest {

    @After
    public void resetAppConfig() {
        AppAdConfig.getInstance().setOpenLandingPageWay(AppAdConfig.WEBVIEW);
        AppAdConfig.getInstance().setInterceptList(null, false);
    }

    private static AdHost clicked(String vid) throws Exception {
        // play asserts that ads arrived, so the click always hits a playing ad.
        AdHost host = new AdHost().load(vid).play();
        host.view.performClick();
        // Lets the click's main-looper work run before the caller inspects the result.
        AdHost.idle();
        return host;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        // Pre-order, depth first: the root is tested before its children, and the first match in
        // child order wins; null when nothing matches.
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static TextView text(View root, String text) {
        // Compares the whole text exactly; String.valueOf turns a null text into "null", so it
        // never matches.
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View page(AdHost host) {
        // Null when no AdPage is in the window; tests use that to show that no page opened or that
        // the page closed.
        return find(host.activity.getWindow().getDecorView(), AdPage.class);
    }

    @Test
    public void clickPingsAndOpensTheLandingPageAndClosingReachesTheListener() throws Exception {
        StandInAdServer server = AdHost.server("fullsreen", "true");
        // v1002's ad 30003 is clicked in no other test, so its click pings are this test's own
        AdHost host = clicked("v1002");

        // Filtered by oid, so another ad's click pings on the shared server cannot satisfy the
        // wait.
        assertEquals("1", server.await("/clickreport", 1, 5000, "oid", "30003").get(0).params.get("clicktype"));
        WebView web = find(page(host), WebView.class);
        // startsWith leaves room for further parameters after the oid.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.base() + "/click?oid=30003"));

        // a network error, then refresh: the reloaded page shows again
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Calls the client directly, as the WebView would on a failure, so no real network is
        // needed.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "offline", server.base() + "/landing");
        // text gives null when no TextView has exactly this text, and the assertion below would
        // then throw.
        TextView error = text(page(host), "该页面无法正常访问");
        assertTrue(error.isShown());
        page(host).findViewById(105).performClick();
        // The reload start is signalled by hand and must hide the error view again.
        client.onPageStarted(web, server.base() + "/landing", null);
        assertFalse(error.isShown());
        assertEquals(View.VISIBLE, web.getVisibility());

        host.view.closeLandingView();
        // idleFor advances the looper clock by 2 s so that delayed close work runs; a plain idle
        // would run only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(host.landingClosed);
        assertNull(page(host));
    }

    @Test
    public void browserWaySendsAViewIntent() throws Exception {
        StandInAdServer server = AdHost.server("fullsreen", "true");
        // resetAppConfig restores this after the test.
        AppAdConfig.getInstance().setOpenLandingPageWay(AppAdConfig.BROWSER);
        AdHost host = clicked("v1001");

        // The click's intent is recorded instead of starting a browser; null here would mean no
        // activity was started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith(server.base() + "/click?oid=30001"));
        // In browser mode no AdPage appears.
        assertNull(page(host));
    }

    @Test
    public void middlePageShowsTheServersJsonAndItsMoreButtonOpensTheLandingPage() throws Exception {
        StandInAdServer server = AdHost.server("fullsreen", "true");
        AdHost host = clicked("v1008");
        // The page fetches its JSON from the server; the wait, the sleep and the idle give the
        // reply time to show up in the views.
        server.await("/template/mp30008.json", 1, 5000);
        Thread.sleep(300);
        AdHost.idle();

        View page = page(host);
        assertNotNull(text(page, "Ad 30008"));
        assertNotNull(text(page, "Head of ad 30008"));
        text(page, "了解更多 →").performClick();
        AdHost.idle();
        // The more button loads the landing URL into the same page's WebView.
        assertEquals(server.base() + "/landing?oid=30008", shadowOf(find(page, WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void interceptedUrlShowsTheBlockPage() throws Exception {
        StandInAdServer server = AdHost.server("fullsreen", "true");
        // The pattern matches any URL containing /click?, so the ad's click URL is intercepted.
        AppAdConfig.getInstance().setInterceptList(Arrays.asList(".*/click\\?.*"), false);
        AdHost host = clicked("v1001");

        View page = page(host);
        // An intercepted URL gets no WebView at all.
        assertNull(find(page, WebView.class));
        assertNotNull(text(page, "该页面无法正常访问"));
    }

    @Test
    public void downloadAdStartsTheInstalledAppOrOpensTheH5DownloadPage() throws Exception {
        // Keys are matched whole, so soid=S1 does not count as a value for oid.
        assertEquals("O1", AdDownloader.parseValueFromUrl("http://x/?soid=S1&oid=O1", "=", "&", "oid").get("oid"));
        StandInAdServer server = AdHost.server("fullsreen", "true");
        AdHost absent = clicked("v1009");
        // With the package absent, the click opens a detail page for com.example.game in the
        // WebView.
        assertTrue(shadowOf(find(page(absent), WebView.class)).getLastLoadedUrl().contains("/detail/com.example.game?"));
        // Ends the first host's ad before a second host plays the same vid.
        absent.view.informAdFinished();
        AdHost.idle();

        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.versionCode = 3;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Both the package and a launcher entry for it are registered, so that a launch intent for
        // the package can be resolved.
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = info.packageName;
        main.activityInfo.name = "com.example.game.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(info.packageName), main);
        // Same vid, now with the app present: the click is expected to start its launcher activity
        // instead of a page.
        clicked("v1009");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.example.game", started.getComponent().getPackageName());
    }
}
