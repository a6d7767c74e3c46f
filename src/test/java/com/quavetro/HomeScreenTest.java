/*
 * Robolectric tests of the QuaveTro home screen under different connectivity: wifi with a saved
 * favorite, the mobile-data warning, no connection, wifi arriving later, and an unreachable
 * server. setUp touches AppHarness.server() before each test and tearDown calls AppHarness.finish,
 * so each test starts with the harness server in place. Each test sets connectivity with
 * AppHarness.connect before launching the activity, then checks the grid tiles, warning views,
 * back behaviour or toasts.
 */
package com.quavetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVVideoInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class HomeScreenTest {

    @Before
    public void setUp() {
        AppHarness.server();
    }

    @After
    public void tearDown() {
        AppHarness.finish();
    }

    /**
     * Same reading as FavoritesSharingTest.tileTitles, but over a grid that is already in hand.
     */
    private static List<String> tileTitles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.channelTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void wifiShowsFavoritesAndEveryChannelThenMoreOpensThePage() {
        // Writes one favorite in the slot-0 key layout the app saves to, so the Favorites tile is
        // present at launch without favoriting anything.
        RuntimeEnvironment.getApplication().getSharedPreferences(QuaveTroApplication.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("favorite_id_0", "n2").putString("favorite_video_url_0", "http://localhost:8317/videos/n2.mp4")
                .putInt("favorite_player_0", 0).putString("favorite_title_0", "Weather Update").commit();
        AppHarness.connect(ConnectivityManager.TYPE_WIFI);
        QuaveTro activity = AppHarness.launch(new Intent(Intent.ACTION_MAIN)).get();
        GridView grid = AppHarness.grid(activity);
        // Passes only when all five tiles exist and every channelLogo has a drawable.
        AppHarness.waitFor("logos on all tiles", () -> {
            if (grid.getChildCount() < 5) return false;
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (((ImageView) grid.getChildAt(i).findViewById(R.id.channelLogo)).getDrawable() == null) return false;
            }
            return true;
        });
        assertEquals(List.of("Favorites", "Daily News", "Nature", "Coming Up", "More"), tileTitles(grid));

        // Index 4 is the More tile, last in the asserted order.
        grid.getChildAt(4).performClick();
        AppHarness.waitFor("the more page", () -> activity.findViewById(R.id.moreWebView) != null);
        WebView more = (WebView) activity.findViewById(R.id.moreWebView);
        assertEquals("http://localhost:8317/more.html", shadowOf(more).getLastLoadedUrl());
    }

    @Test
    public void mobileDataWarnsAndContinueLoadsTheGrid() {
        // On mobile data the continue button appears before any grid loads.
        AppHarness.connect(ConnectivityManager.TYPE_MOBILE);
        QuaveTro activity = AppHarness.launch(new Intent(Intent.ACTION_MAIN)).get();
        View continueButton = activity.findViewById(R.id.continueButton);
        assertNotNull(continueButton);
        assertTrue(continueButton.isShown());

        continueButton.performClick();
        GridView grid = AppHarness.grid(activity);
        AppHarness.waitFor("the channel grid", () -> grid.getChildCount() == 4);
        // After continuing, the warning's button is no longer in the view hierarchy.
        assertEquals(null, activity.findViewById(R.id.continueButton));
    }

    @Test
    public void mobileDataWarningClosesTheAppOnBack() {
        AppHarness.connect(ConnectivityManager.TYPE_MOBILE);
        QuaveTro activity = AppHarness.launch(new Intent(Intent.ACTION_MAIN)).get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noConnectionShowsTheErrorAndBackClosesTheApp() {
        // Connecting with -1 gives the no-connection case, where noInternetText is shown.
        AppHarness.connect(-1);
        QuaveTro activity = AppHarness.launch(new Intent(Intent.ACTION_MAIN)).get();
        View text = activity.findViewById(R.id.noInternetText);
        assertNotNull(text);
        assertTrue(text.isShown());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wifiComingUpAfterAStartWithoutConnectionLoadsTheGridAndFavoritesWorkWithoutAnalytics() {
        AppHarness.connect(-1);
        ActivityController<QuaveTro> controller = AppHarness.launch(new Intent(Intent.ACTION_MAIN));
        QuaveTro activity = controller.get();
        assertTrue(activity.findViewById(R.id.noInternetText).isShown());
        AppHarness.connect(ConnectivityManager.TYPE_WIFI);
        // A pause and resume after wifi comes up makes the activity load the grid, as the wait
        // below requires.
        controller.pause().resume();
        GridView grid = AppHarness.grid(activity);
        AppHarness.waitFor("the channel grid", () -> grid.getChildCount() == 4 && activity.findViewById(R.id.noInternetText) == null
                && ChannelPlaybackTest.channel("news").isLoaded());

        ETVVideoInfo headlines = ChannelPlaybackTest.channel("news").getVideos().get(0);
        // Favoriting through ETVClient directly adds the Favorites tile (4 to 5 tiles), and
        // unfavoriting removes it again.
        ETVClient.getInstance().videoFavorited(headlines);
        AppHarness.waitFor("the favorites tile", () -> grid.getChildCount() == 5);
        assertEquals("Favorites", tileTitles(grid).get(0));
        ETVClient.getInstance().videoUnfavorited(headlines);
        AppHarness.waitFor("the favorites tile gone", () -> grid.getChildCount() == 4);
    }

    @Test
    public void serverDownRetriesFiveTimesThenGivesUp() {
        AppHarness.stopServer();
        AppHarness.connect(ConnectivityManager.TYPE_WIFI);
        QuaveTro activity = AppHarness.launch(new Intent(Intent.ACTION_MAIN)).get();
        // The final toast shows that retrying has ended.
        AppHarness.waitFor("the last message", () ->
                "We probably broke our server; please come back later!".equals(ShadowToast.getTextOfLatestToast()));
        // Six toasts are shown in total; idling 6000 ms more without a new toast shows no further
        // attempts follow, and the grid stays empty.
        assertEquals(6, ShadowToast.shownToastCount());
        AppHarness.idleFor(6000);
        assertEquals(6, ShadowToast.shownToastCount());
        assertEquals(0, AppHarness.grid(activity).getChildCount());
    }
}
