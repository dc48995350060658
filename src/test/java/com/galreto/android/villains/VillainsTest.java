/*
 * Runs the Villains activity under Robolectric and checks the game's WebView: its settings and
 * first URL, the splash screen, the menu buttons, how the WebViewClient routes store and connect
 * links, rotation, and the Facebook id lookup against a local HTTP server. start() builds a fresh
 * activity before each test and keeps its WebView shadow and client. The connect test drives the
 * shared helper connect(), which depends on the main looper being run by hand.
 */
package com.galreto.android.villains;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class VillainsTest {

    /**
     * Expected first URL; its udid=42 comes from the device id that start() sets.
     */
    private static final String FRONT = "https://villains.game.example/?udid=42&android_app_version=1&android_sdk_version=35";
    private ActivityController<Villains> controller;
    private Villains villains;
    private ShadowWebView web;
    private WebViewClient client;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(Villains.class);
        // The device id must be set before setup() runs onCreate, or the first URL would be built
        // without it.
        shadowOf(controller.get().getSystemService(TelephonyManager.class)).setDeviceId("42");
        villains = controller.setup().get();
        web = shadowOf(villains.web);
        client = web.getWebViewClient();
    }

    @Test
    public void startLoadsTheGameWithJavaScriptAndWithoutZoom() {
        assertTrue(villains.web.getSettings().getJavaScriptEnabled());
        assertFalse(villains.web.getSettings().supportZoom());
        assertEquals(FRONT, web.getLastLoadedUrl());
        // A second activity without phone-state permission must still load FRONT, with the udid
        // taken from the secure Android id set to "42".
        shadowOf(villains.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        Settings.Secure.putString(villains.getContentResolver(), Settings.Secure.ANDROID_ID, "42");
        assertEquals(FRONT, shadowOf(Robolectric.setupActivity(Villains.class).web).getLastLoadedUrl());
    }

    @Test
    public void splashShowsUntilThePageIsFinished() {
        View splash = villains.findViewById(R.id.splashScreen);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // The WebView stays hidden until onPageFinished.
        assertFalse(villains.web.isShown());
        client.onPageFinished(villains.web, FRONT);
        assertEquals(View.GONE, splash.getVisibility());
        assertTrue(villains.web.isShown());
    }

    @Test
    public void menuButtonsLoadTheirMenusAndShowTheirArt() {
        for (String menu : new String[] {"home", "missions", "battle", "items", "empire"}) {
            // Ids and drawables are looked up by name, so each menu needs an id "<menu>Button" and
            // a drawable "<menu>"; a missing name gives 0 and fails the check.
            ImageButton button = villains.findViewById(villains.getResources().getIdentifier(menu + "Button", "id", villains.getPackageName()));
            assertEquals(villains.getResources().getIdentifier(menu, "drawable", villains.getPackageName()), shadowOf(button.getDrawable()).getCreatedFromResId());
            button.performClick();
            assertEquals("javascript:menuLoader('" + menu + "')", web.getLastLoadedUrl());
        }
    }

    @Test
    public void marketLinksOpenTheStoreAndReloadTheFrontPage() {
        // Links inside the site return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(villains.web, Villains.BASEURL + "missions"));
        String store = "market://details?id=villains";
        assertTrue(client.shouldOverrideUrlLoading(villains.web, store));
        Intent intent = shadowOf(villains).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(store, intent.getDataString());
        // Compared exactly, so no other flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET, intent.getFlags());
        assertEquals(Villains.BASEURL, web.getLastLoadedUrl());
    }

    @Test
    public void rotationKeepsVillainsAndItsPage() {
        Configuration turned = new Configuration(villains.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The same instance remains only if the activity handles the orientation change itself;
        // otherwise Robolectric recreates it.
        controller.configurationChange(turned);
        assertSame(villains, controller.get());
        assertEquals(FRONT, web.getLastLoadedUrl());
    }

    @Test
    public void connectLoadsTheGameWithTheFacebookIdOrNoneWhenTheGraphIsUnreachable() throws Exception {
        // An array, so the handler sees the body swapped in later.
        String[] me = {"{\"error\":{}}"};
        // Port 0 lets the system pick a free port, read back below.
        HttpServer graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        graph.createContext("/me", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(me[0].getBytes());
            exchange.close();
        });
        graph.start();
        // Points the Facebook stub's request() at this server.
        System.setProperty("facebook.graph", "http://127.0.0.1:" + graph.getAddress().getPort());
        connect("");
        me[0] = "{\"id\":\"1001\"}";
        connect("1001");
        graph.stop(0);
        connect("");
    }

    /**
     * An error body or an unreachable server must give an empty ufid; {"id":"1001"} must give
     * BASEURL + "?ufid=1001&udid=42".
     */
    private void connect(String ufid) {
        String before = web.getLastLoadedUrl();
        assertTrue(client.shouldOverrideUrlLoading(villains.web, Villains.BASEURL + "android_connect_dialog"));
        // The URL is unchanged right after the click, so the lookup finishes later.
        assertSame(before, web.getLastLoadedUrl());
        ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(9000);
        // poll waits up to 9000 ms for a message on the main looper, and idle then runs the queued
        // messages before the URL is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Villains.BASEURL + "?ufid=" + ufid + "&udid=42", web.getLastLoadedUrl());
    }
}
