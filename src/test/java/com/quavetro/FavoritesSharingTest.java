/*
 * Robolectric tests that drive the QuaveTro activity through favoriting, sharing, the source-logo
 * link and video deep links, checking both what the screen shows and what ETVClient, shared
 * preferences and the harness server record. Each test starts the app through AppHarness or
 * ChannelPlaybackTest.watchingDailyNews, then reaches the overlay, pager and adapter through
 * ChannelPlaybackTest's static helpers. The ETVClient singleton, the harness server and the
 * preferences file are state shared across a test, so tearDown calls AppHarness.finish after every
 * test. Several steps wait with AppHarness.waitFor because playback, grid rebuilds and form posts
 * finish asynchronously.
 */
package com.quavetro;

import static com.quavetro.ChannelPlaybackTest.adapter;
import static com.quavetro.ChannelPlaybackTest.channel;
import static com.quavetro.ChannelPlaybackTest.eventCount;
import static com.quavetro.ChannelPlaybackTest.overlayControl;
import static com.quavetro.ChannelPlaybackTest.playing;
import static com.quavetro.ChannelPlaybackTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.mobileapptracker.MobileAppTracker;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVVideoInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class FavoritesSharingTest {

    /**
     * JUnit runs this after each test, including failed ones, so AppHarness.finish is the one
     * teardown step for every test here.
     */
    @After
    public void tearDown() {
        AppHarness.finish();
    }

    /**
     * Reads the channelTitle text of each child the grid currently holds, in child order, so it
     * reports only tiles already laid out; callers wait for the grid first.
     */
    static List<String> tileTitles(QuaveTro activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < AppHarness.grid(activity).getChildCount(); i++) {
            titles.add(((TextView) AppHarness.grid(activity).getChildAt(i).findViewById(R.id.channelTitle)).getText().toString());
        }
        return titles;
    }

    /**
     * Waits for both the channel pager to be gone and the grid to hold at least one child, so a
     * following tileTitles call does not read an empty or half-shown grid.
     */
    static void backToGrid(QuaveTro activity) {
        activity.onBackPressed();
        AppHarness.waitFor("the grid", () -> activity.findViewById(R.id.channelPager) == null && AppHarness.grid(activity).getChildCount() > 0);
    }

    @Test
    public void favoritingFromTheOverlayAndTheBugBarFillsTheFavoritesChannel() throws Exception {
        QuaveTro activity = ChannelPlaybackTest.watchingDailyNews(60000);
        // Tapping the pager brings up the overlay whose controls are then looked up by name.
        tap(ChannelPlaybackTest.pager(activity));
        overlayControl(activity, "favorite").performClick();
        // headlines is the same ETVVideoInfo object the news channel holds, so its favorited flag
        // can be checked again after unfavoriting from the Favorites channel.
        ETVVideoInfo headlines = channel("news").getVideos().get(0);
        assertTrue(headlines.getFavorited());
        overlayControl(activity, "play").performClick();

        // The second video is favorited through the bug bar of its own page rather than the
        // overlay, so both entry points are covered.
        ChannelPlaybackTest.pager(activity).setCurrentItem(1, true);
        AppHarness.waitFor("the second video", () -> playing(activity, 1));
        adapter(activity).getItem(1).getView().findViewById(R.id.vfBugBar).performClick();
        assertTrue(channel("news").getVideos().get(1).getFavorited());

        backToGrid(activity);
        // Favorites is the first tile once any favorite exists.
        assertEquals(List.of("Favorites", "Daily News", "Nature", "Coming Up", "More"), tileTitles(activity));
        AppHarness.openChannel(activity, "Favorites");
        // The most recent favorite comes first: n2 was favorited after n1, so it sits at index 0.
        assertEquals(List.of("n2", "n1"), List.of(adapter(activity).getVideoInfoAt(0).getId(), adapter(activity).getVideoInfoAt(1).getId()));
        AppHarness.waitFor("a favorite to play", () -> playing(activity, 0));

        tap(ChannelPlaybackTest.pager(activity));
        overlayControl(activity, "favorite").performClick();
        // Unfavoriting from inside the Favorites channel drops the video from the open channel
        // right away, shrinking it from 2 to 1.
        assertEquals(1, adapter(activity).getChannelInfo().getVideos().size());
        backToGrid(activity);
        AppHarness.openChannel(activity, "Favorites");
        assertEquals("n1", adapter(activity).getVideoInfoAt(0).getId());
        AppHarness.waitFor("the last favorite to play", () -> playing(activity, 0));
        tap(ChannelPlaybackTest.pager(activity));
        overlayControl(activity, "favorite").performClick();
        // Removing n1 from the Favorites channel clears the flag on the news channel's own video
        // object.
        assertFalse(headlines.getFavorited());
        backToGrid(activity);
        // With no favorites left the Favorites tile is removed and only the four other tiles
        // remain.
        assertEquals(List.of("Daily News", "Nature", "Coming Up", "More"), tileTitles(activity));
    }

    @Test
    public void favoritesAreSavedOnPauseAndReadBackInOrderAtTheNextStart() throws Exception {
        AppHarness.playVideosOf(60000);
        ActivityController<QuaveTro> first = AppHarness.launch(AppHarness.onWifi(new Intent(Intent.ACTION_MAIN)));
        QuaveTro activity = first.get();
        AppHarness.waitFor("the grid", () -> AppHarness.grid(activity).getChildCount() == 4);
        // Counting down favorites f21 first and f0 last, so f0 is the newest and expected in slot
        // 0; the assertion on slot max being null relies on favorites_max being below 22.
        for (int i = 21; i >= 0; i--) {
            ETVClient.getInstance().videoFavorited(new ETVVideoInfo.Builder("f" + i, "http://localhost:8317/videos/f" + i + ".mp4", 0)
                    .title("Favorite " + i).thumbnailUrl("http://localhost:8317/thumbs/n1.png").build());
        }
        // Taking the first activity through pause, stop and destroy is what writes the favorites
        // to preferences.
        first.pause().stop().destroy();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(QuaveTroApplication.PREFERENCES, Context.MODE_PRIVATE);
        int max = activity.getResources().getInteger(R.integer.favorites_max);
        assertEquals("f0", prefs.getString("favorite_id_0", null));
        // The last kept slot holds the favorite favorited max-1 places after the newest; with a
        // max of 20, slot 19 would hold "Favorite 19" and f20 and f21 would be dropped.
        assertEquals("Favorite " + (max - 1), prefs.getString("favorite_title_" + (max - 1), null));
        assertNull(prefs.getString("favorite_id_" + max, null));

        // A fresh launch must rebuild the Favorites channel from the saved slots alone.
        QuaveTro second = AppHarness.launchOnWifi(new Intent(Intent.ACTION_MAIN));
        assertEquals("Favorites", tileTitles(second).get(0));
        AppHarness.openChannel(second, "Favorites");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter(second).getCount(); i++) ids.add(adapter(second).getVideoInfoAt(i).getId());
        assertEquals(max, ids.size());
        // Slot order is read back unchanged: newest first.
        assertEquals(List.of("f0", "f1", "f2"), ids.subList(0, 3));
        AppHarness.waitFor("the first favorite to play", () -> playing(second, 0));
    }

    @Test
    public void sharingPostsTheFormOffersTheLinkAndCountsTheFirstShareOnce() throws Exception {
        AppHarness.playVideosOf(60000);
        QuaveTro activity = AppHarness.launchOnWifi(new Intent(Intent.ACTION_MAIN));
        // Baselines are taken after launch so only the share actions below are counted.
        int shares = eventCount("share");
        int posted = AppHarness.server().getShares().size();
        AppHarness.openChannel(activity, "Daily News");
        AppHarness.waitFor("the first video", () -> playing(activity, 0));
        tap(ChannelPlaybackTest.pager(activity));
        overlayControl(activity, "share").performClick();

        // The share click starts a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The offered text is the video title, a space, then a share link ending in 32 lowercase
        // hex characters and .html.
        assertTrue(text, text.matches("Morning Headlines http://localhost:8317/share/[0-9a-f]{32}\\.html"));
        // The share form reaches the server asynchronously, so the test waits for exactly one new
        // post.
        AppHarness.waitFor("the share form", () -> AppHarness.server().getShares().size() == posted + 1);
        Map<String, String> form = AppHarness.server().getShares().get(posted);
        assertEquals("quavetro-demo", form.get("app"));
        assertEquals("Morning Headlines", form.get("title"));
        assertEquals("http://localhost:8317/thumbs/n1.png", form.get("thumbnail"));
        assertEquals("http://localhost:8317/videos/n1.mp4", form.get("video"));
        // The link's last path part equals the form's path field, tying the offered link to the
        // posted form.
        assertTrue(text.endsWith("/" + form.get("path")));
        assertEquals(shares + 1, eventCount("share"));
        // The tracker records Share once, and the second share below leaves that count at 1 while
        // eventCount rises to shares + 2.
        assertEquals(1, Collections.frequency(MobileAppTracker.getTracked(), "Share"));

        overlayControl(activity, "share").performClick();
        AppHarness.waitFor("the second form", () -> AppHarness.server().getShares().size() == posted + 2);
        assertEquals(shares + 2, eventCount("share"));
        assertEquals(1, Collections.frequency(MobileAppTracker.getTracked(), "Share"));
    }

    @Test
    public void comingBackFromTheChooserResumesUnlessPaused() throws Exception {
        AppHarness.playVideosOf(60000);
        ActivityController<QuaveTro> controller = AppHarness.launch(AppHarness.onWifi(new Intent(Intent.ACTION_MAIN)));
        QuaveTro activity = controller.get();
        AppHarness.waitFor("the grid", () -> AppHarness.grid(activity).getChildCount() == 4);
        // With favorites disabled, the bug bar click starts a share chooser instead of favoriting.
        ETVClient.getInstance().setFavoritesEnabled(false);
        AppHarness.openChannel(activity, "Daily News");
        AppHarness.waitFor("the first video", () -> playing(activity, 0));
        adapter(activity).getItem(0).getView().findViewById(R.id.vfBugBar).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        // Pausing and stopping stands in for the chooser covering the activity; playback must stop
        // and then restart on return.
        controller.pause().stop();
        assertFalse(playing(activity, 0));
        controller.restart().resume();
        AppHarness.waitFor("the video to resume", () -> playing(activity, 0));
        // Returning from the chooser clears the sharing state.
        assertFalse(ETVClient.getInstance().isSharing());

        tap(ChannelPlaybackTest.pager(activity));
        overlayControl(activity, "share").performClick();
        // Playback was paused by the overlay tap before this share, so coming back must leave it
        // paused; idling 500 ms gives any wrong resume time to happen.
        controller.pause().stop().restart().resume();
        AppHarness.idleFor(500);
        assertFalse(playing(activity, 0));
        assertTrue(ETVClient.getInstance().isPaused());
    }

    @Test
    public void theSourceLogoOpensTheVideosExternalUrl() throws Exception {
        QuaveTro activity = ChannelPlaybackTest.watchingDailyNews(60000);
        tap(ChannelPlaybackTest.pager(activity));
        overlayControl(activity, "logo").performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:8317/source/n1.html", view.getDataString());

        overlayControl(activity, "play").performClick();
        ChannelPlaybackTest.pager(activity).setCurrentItem(1, true);
        AppHarness.waitFor("the second video", () -> playing(activity, 1));
        tap(ChannelPlaybackTest.pager(activity));
        // The second video's logo has no click listener, unlike the first video's.
        assertFalse(overlayControl(activity, "logo").hasOnClickListeners());
    }

    @Test
    public void aVideoLinkOpensItsChannelWithThatVideoFirst() throws Exception {
        AppHarness.playVideosOf(60000);
        // The url extra names a channel and a video; that video must be placed first in the opened
        // channel.
        Intent link = new Intent(Intent.ACTION_MAIN).putExtra("url", "etv.quavetro://video/play/nature/v2");
        QuaveTro activity = AppHarness.launchOnWifi(link);
        AppHarness.waitFor("the linked channel", () -> activity.findViewById(R.id.channelPager) != null);
        assertEquals("v2", adapter(activity).getVideoInfoAt(0).getId());
        AppHarness.waitFor("the linked video to play", () -> playing(activity, 0));
    }

    @Test
    public void aVideoLinkArrivingWhileTheAppStartsIsFollowed() throws Exception {
        AppHarness.playVideosOf(60000);
        // Holding channel responses lets the new intent arrive before startup finishes; the
        // finally block releases them even if launch fails.
        AppHarness.server().holdChannels();
        ActivityController<QuaveTro> controller;
        try {
            controller = AppHarness.launch(AppHarness.onWifi(new Intent(Intent.ACTION_MAIN)));
            controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("url", "etv.quavetro://video/play/news/n3"));
        } finally {
            AppHarness.server().releaseChannels();
        }
        QuaveTro activity = controller.get();
        // Waiting for both the pager and at least one adapter item keeps getVideoInfoAt(0) from
        // reading an empty adapter.
        AppHarness.waitFor("the linked channel", () -> activity.findViewById(R.id.channelPager) != null && adapter(activity).getCount() > 0);
        assertEquals("n3", adapter(activity).getVideoInfoAt(0).getId());
    }
}
