/*
 * Tests channel playback from end to end: opening channels from the grid, moving on when a video
 * ends, swiping, the tap overlay, the YouTube and web-view players, a turned device and a killed
 * process, the bug bar, and the image cache. Its static helpers are shared with AdsTest and
 * AnalyticsTest. They find the pager and its pages, read each page's private media player by
 * reflection, send taps, find overlay controls by position, and count analytics hits. Each test
 * starts through AppHarness. tearDown then finishes the activity and puts the YouTube player's
 * service flag and 60 s duration back, since single tests change them.
 */
package com.quavetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.quavetro.sdk.ETVChannelAdapter;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVChannelPager;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVMediaPlayer;
import com.quavetro.sdk.ETVVideoFragment;
import com.quavetro.sdk.ETVVideoInfo;
import com.quavetro.sdk.ETVWebViewJsInterface;
import com.quavetro.sdk.ETVWebViewPlayerFragment;
import com.quavetro.sdk.tasks.ETVApiTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import android.net.ConnectivityManager;

import com.quavetro.stubs.ApiServer;

import java.lang.reflect.Field;
import java.net.HttpCookie;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class ChannelPlaybackTest {

    @After
    public void tearDown() {
        AppHarness.finish();
        YouTubePlayerSupportFragment.setServiceAvailable(true);
        YouTubePlayerSupportFragment.setVideoDurationMillis(60000);
    }

    /**
     * Null while the grid is showing, which tests use to detect the return to the grid.
     */
    static ETVChannelPager pager(QuaveTro activity) {
        return (ETVChannelPager) activity.findViewById(R.id.channelPager);
    }

    static ETVChannelAdapter adapter(QuaveTro activity) {
        return (ETVChannelAdapter) pager(activity).getAdapter();
    }

    /** The media player of the video page at this position, or null. */
    static ETVMediaPlayer player(QuaveTro activity, int position) {
        // Reads the private mMediaPlayer of the page's fragment. The result is null when the
        // position has no page or the page has released its player, as after a swipe. Reflection
        // errors are turned into test failures.
        try {
            Field field = ETVVideoFragment.class.getDeclaredField("mMediaPlayer");
            field.setAccessible(true);
            Object fragment = adapter(activity).getItem(position);
            return fragment == null ? null : (ETVMediaPlayer) field.get(fragment);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * False for a page that has no player, so waits on it simply keep polling.
     */
    static boolean playing(QuaveTro activity, int position) {
        ETVMediaPlayer player = player(activity, position);
        return player != null && player.isPlaying();
    }

    /** Launches on Wi-Fi, opens Daily News and waits for its first video to play. */
    static QuaveTro watchingDailyNews(int durationMillis) {
        // Durations are set before the launch, so every video that the app prepares gets them.
        AppHarness.playVideosOf(durationMillis);
        QuaveTro activity = AppHarness.launchOnWifi(new Intent(Intent.ACTION_MAIN));
        AppHarness.openChannel(activity, "Daily News");
        AppHarness.waitFor("the first video", () -> playing(activity, 0));
        return activity;
    }

    /**
     * Looks the channel up in the client's catalogue and fails the test for an unknown id.
     */
    static ETVChannelInfo channel(String id) {
        for (ETVChannelInfo channel : ETVClient.getInstance().getChannels()) {
            if (channel.getId().equals(id)) return channel;
        }
        throw new AssertionError("no channel " + id);
    }

    /** The last hit with this event action, or null. */
    static Map<String, String> lastEvent(String action) {
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTracker("UA-00000000-1").getHits();
        for (int i = hits.size() - 1; i >= 0; i--) {
            if (action.equals(hits.get(i).get("&ea"))) return hits.get(i);
        }
        return null;
    }

    /**
     * Counts every recorded event with this action, including those from earlier launches.
     */
    static int eventCount(String action) {
        int count = 0;
        for (Map<String, String> hit : GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTracker("UA-00000000-1").getHits()) {
            if (action.equals(hit.get("&ea"))) count++;
        }
        return count;
    }

    static void tap(View view) {
        // Down and up at the same spot 50 ms apart make a tap rather than a drag; the 300 ms idle
        // lets the posted handling run.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        AppHarness.idleFor(300);
    }

    /** The overlay's controls: play, home, rewind, share, favorite switcher, source logo, title. */
    static View overlayControl(QuaveTro activity, String name) {
        ViewGroup overlay = (ViewGroup) activity.findViewById(R.id.channelOverlay);
        ViewGroup top = (ViewGroup) overlay.getChildAt(0);
        ViewGroup info = (ViewGroup) overlay.getChildAt(1);
        ViewGroup bottom = (ViewGroup) overlay.getChildAt(2);
        switch (name) {
            case "play": return top.getChildAt(0);
            case "home": return top.getChildAt(1);
            case "logo": return info.getChildAt(0);
            case "title": return info.getChildAt(1);
            case "rewind": return bottom.getChildAt(0);
            case "share": return bottom.getChildAt(1);
            case "favorite": return bottom.getChildAt(2);
            default: throw new AssertionError(name);
        }
    }

    @Test
    public void openingAChannelShowsItUntilItsFirstVideoPlays() throws Exception {
        AppHarness.playVideosOf(60000);
        QuaveTro activity = AppHarness.launchOnWifi(new Intent(Intent.ACTION_MAIN));
        AppHarness.openChannel(activity, "Daily News");
        View comingSoon = activity.findViewById(R.id.channelComingSoon);
        // The coming-soon view shows the channel's title until the first video plays.
        AppHarness.waitFor("the coming-soon view of the channel", () -> AppHarness.screenText(comingSoon).contains("Daily News"));
        // The thumbnail covers the page before playback starts.
        View thumbnail = adapter(activity).getItem(0).getView().findViewById(R.id.vfThumbnailView);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());

        AppHarness.waitFor("the first video to play", () -> playing(activity, 0));
        // With no ad ready, no other activity is started for a preroll.
        assertNull("no preroll without an ad", shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, comingSoon.getVisibility());
        assertTrue(ETVClient.getInstance().isCurrentVideo("n1"));
        assertEquals("video/play/news/n1/Morning Headlines", lastHitWithView("video/play/"));
        // Once the video plays, the thumbnail fades out to INVISIBLE.
        AppHarness.waitFor("the thumbnail to fade", () -> thumbnail.getVisibility() == View.INVISIBLE);

        activity.onBackPressed();
        AppHarness.waitFor("the grid", () -> activity.findViewById(R.id.channelPager) == null);
        AppHarness.openChannel(activity, "Coming Up");
        View emptyChannel = activity.findViewById(R.id.channelComingSoon);
        // A channel with no videos shows only the "Coming soon" line and an empty pager.
        AppHarness.waitFor("coming soon", () -> AppHarness.screenText(emptyChannel).equals("Coming soon\n"));
        assertEquals(0, adapter(activity).getCount());
    }

    @Test
    public void aChannelThatFailedToLoadLoadsItsVideosWhenOpened() throws Exception {
        // Copies the data into a temporary folder without news.json, so the news channel fails to
        // load at launch.
        Path data = Files.createTempDirectory("catalogue");
        Path stubs = Paths.get(System.getProperty("stubs.dir", "stubs"), "data");
        try (Stream<Path> files = Files.walk(stubs)) {
            // Cast to Iterable so that the stream can be walked with a for-each loop.
            for (Path file : (Iterable<Path>) files::iterator) {
                // Files.walk visits each directory before its entries, so directories are created
                // empty before their files are copied in.
                if (!file.equals(stubs) && !file.endsWith("news.json")) Files.copy(file, data.resolve(stubs.relativize(file).toString()));
            }
        }
        // The shared server is stopped so this test's server answers instead.
        AppHarness.stopServer();
        ApiServer server = new ApiServer(data);
        server.start();
        try {
            AppHarness.playVideosOf(60000);
            // Wi-Fi is connected without onWifi, which would start the shared server again.
            AppHarness.connect(ConnectivityManager.TYPE_WIFI);
            QuaveTro activity = AppHarness.launch(new Intent(Intent.ACTION_MAIN)).get();
            // Nature being loaded shows that the catalogue has loaded while news failed.
            AppHarness.waitFor("the grid", () -> AppHarness.grid(activity).getChildCount() == 4 && channel("nature").isLoaded());
            assertFalse(channel("news").isLoaded());

            // The session cookies from the first load must survive the retry.
            List<HttpCookie> session = new ArrayList<>(ETVApiTask.cookieManager.getCookieStore().getCookies());
            assertFalse(session.isEmpty());

            // news.json is put back, so opening the channel now loads its three videos.
            Files.copy(stubs.resolve("channels/news.json"), data.resolve("channels/news.json"));
            AppHarness.openChannel(activity, "Daily News");
            AppHarness.waitFor("the videos of the channel", () -> adapter(activity).getCount() == 3 && playing(activity, 0));
            assertTrue("the session cookie kept", ETVApiTask.cookieManager.getCookieStore().getCookies().containsAll(session));
        } finally {
            // Stops this server; the shared one starts again on the next AppHarness.server() call.
            server.stop();
        }
    }

    static String lastHitWithView(String prefix) {
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTracker("UA-00000000-1").getHits();
        for (int i = hits.size() - 1; i >= 0; i--) {
            String view = hits.get(i).get("&cd");
            if (view != null && view.startsWith(prefix)) return view;
        }
        return null;
    }

    @Test
    public void anEndedVideoMovesOnAndTheLastReturnsToTheGrid() throws Exception {
        // With 2 s videos, the three videos of the channel move on twice and then go back to the
        // grid.
        AppHarness.playVideosOf(2000);
        QuaveTro activity = AppHarness.launchOnWifi(new Intent(Intent.ACTION_MAIN));
        AppHarness.openChannel(activity, "Daily News");
        ETVChannelPager pager = pager(activity);
        AppHarness.waitFor("the second video", () -> pager.getCurrentItem() == 1 && playing(activity, 1));
        AppHarness.waitFor("the third video", () -> pager.getCurrentItem() == 2 && playing(activity, 2));
        AppHarness.waitFor("the grid", () -> activity.findViewById(R.id.channelPager) == null);
        assertTrue(AppHarness.grid(activity).isShown());

        AppHarness.openChannel(activity, "Daily News");
        // Reopening the channel resumes at its last position, 2.
        AppHarness.waitFor("the channel reopened on its last video", () -> pager.getCurrentItem() == 2 && playing(activity, 2));
    }

    @Test
    public void swipingReleasesTheVideoLeftAndStartsTheOther() throws Exception {
        QuaveTro activity = watchingDailyNews(60000);
        // Plays 1500 ms so that the saved position can be checked.
        AppHarness.idleFor(1500);
        ETVVideoInfo first = channel("news").getVideos().get(0);

        pager(activity).setCurrentItem(1, true);
        AppHarness.waitFor("the second video", () -> playing(activity, 1));
        // The page that was swiped away releases its player.
        assertNull(player(activity, 0));
        // The video info keeps the position at release, so the first video can resume from at
        // least 1500 ms.
        int kept = first.getCurrentPosition();
        assertTrue("position kept: " + kept, kept >= 1500);
        assertEquals(1, channel("news").getCurrentPosition());
        assertTrue(ETVClient.getInstance().isCurrentVideo("n2"));
        // Forward one page gives change show a value of 1; back one, at the end, gives -1.
        assertEquals("1", lastEvent("change show").get("&ev"));

        pager(activity).setCurrentItem(0, true);
        AppHarness.waitFor("the first video again", () -> playing(activity, 0));
        assertTrue(player(activity, 0).getCurrentPosition() >= kept);
        assertEquals(0, channel("news").getCurrentPosition());
        assertEquals("-1", lastEvent("change show").get("&ev"));
    }

    @Test
    public void aTapPausesAndTheOverlayResumesRewindsAndGoesHome() throws Exception {
        QuaveTro activity = watchingDailyNews(60000);
        AppHarness.idleFor(2000);

        tap(pager(activity));
        assertFalse(playing(activity, 0));
        assertTrue(ETVClient.getInstance().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channelOverlay).getVisibility());
        assertEquals("Morning Headlines", ((TextView) overlayControl(activity, "title")).getText().toString());
        // The source logo loads asynchronously, so the test waits for it.
        AppHarness.waitFor("the source logo", () -> ((ImageView) overlayControl(activity, "logo")).getDrawable() != null);
        int pausedAt = player(activity, 0).getCurrentPosition();
        assertTrue(pausedAt >= 2000);

        overlayControl(activity, "play").performClick();
        AppHarness.waitFor("playback to resume", () -> playing(activity, 0));
        assertTrue(player(activity, 0).getCurrentPosition() >= pausedAt);
        AppHarness.waitFor("the overlay to hide", () -> activity.findViewById(R.id.channelOverlay).getVisibility() == View.GONE);

        tap(pager(activity));
        overlayControl(activity, "rewind").performClick();
        // Rewind plays from the start, so the position is under 1000 ms.
        AppHarness.waitFor("playback from the start", () -> playing(activity, 0) && player(activity, 0).getCurrentPosition() < 1000);
        assertFalse(ETVClient.getInstance().isPaused());

        tap(pager(activity));
        overlayControl(activity, "home").performClick();
        AppHarness.waitFor("the grid", () -> activity.findViewById(R.id.channelPager) == null);
    }

    @Test
    public void aYouTubeVideoPlaysInTheYouTubePlayer() throws Exception {
        // A 5 s YouTube video lets the test reach its end and the advance within the waits.
        YouTubePlayerSupportFragment.setVideoDurationMillis(5000);
        AppHarness.playVideosOf(60000);
        QuaveTro activity = AppHarness.launchOnWifi(new Intent(Intent.ACTION_MAIN));
        AppHarness.waitFor("the Nature channel", () -> channel("nature").isLoaded());
        ETVVideoInfo forest = channel("nature").getVideos().get(0);
        // The forest video has no direct data, so the channel plays it with the YouTube fragment.
        AppHarness.waitFor("the direct-video check to fail", forest::hasCheckedDirectData);
        assertFalse(forest.hasDirectData());
        int starts = eventCount("start");

        AppHarness.openChannel(activity, "Nature");
        assertTrue(adapter(activity).getItem(0) instanceof YouTubePlayerSupportFragment);
        // The page's YouTube player is null until it has been initialised.
        AppHarness.waitFor("the YouTube player", () -> adapter(activity).getYouTubePlayerAt(0) != null && adapter(activity).getYouTubePlayerAt(0).isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.channelComingSoon).getVisibility());
        AppHarness.idleFor(1000);
        // One second of playback must add exactly one start event.
        assertEquals("one start for one play", starts + 1, eventCount("start"));

        tap(pager(activity));
        YouTubePlayer player = adapter(activity).getYouTubePlayerAt(0);
        assertFalse(player.isPlaying());
        assertTrue(ETVClient.getInstance().isPaused());
        int saved = forest.getCurrentPosition();
        assertTrue(saved >= 1000);
        // Pausing saves the YouTube player's time into the video info.
        assertEquals(player.getCurrentTimeMillis(), saved);
        overlayControl(activity, "play").performClick();
        AppHarness.waitFor("the YouTube player to resume", player::isPlaying);

        pager(activity).setCurrentItem(1, true);
        AppHarness.waitFor("the next video", () -> playing(activity, 1));
        // Swiping away releases the YouTube player at position 0.
        assertNull(adapter(activity).getYouTubePlayerAt(0));
        int released = forest.getCurrentPosition();
        pager(activity).setCurrentItem(0, true);
        // Swiping back creates a new player that resumes at or after the saved time.
        AppHarness.waitFor("a new YouTube player at the saved position", () -> adapter(activity).getYouTubePlayerAt(0) != null
                && adapter(activity).getYouTubePlayerAt(0).isPlaying() && adapter(activity).getYouTubePlayerAt(0).getCurrentTimeMillis() >= released);
        // After 5 s the video ends and the pager moves to the next page.
        AppHarness.waitFor("the advance at its end", () -> pager(activity).getCurrentItem() == 1 && playing(activity, 1));
    }

    @Test
    public void withoutTheYouTubeServiceTheWebViewPlayerTakesOver() throws Exception {
        // Without the YouTube service, the app falls back to the web-view player page.
        YouTubePlayerSupportFragment.setServiceAvailable(false);
        AppHarness.playVideosOf(60000);
        QuaveTro activity = AppHarness.launchOnWifi(new Intent(Intent.ACTION_MAIN));
        AppHarness.openChannel(activity, "Nature");
        AppHarness.waitFor("the web-view player", () -> adapter(activity).getItem(0) instanceof ETVWebViewPlayerFragment
                && adapter(activity).getItem(0).getView() != null);
        assertFalse(ETVClient.getInstance().isYouTubePlayerEnabled());
        WebView webView = (WebView) adapter(activity).getItem(0).getView().findViewById(R.id.wvpfWebView);
        // The page loaded into the web view embeds the video's id.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("videoId: 'qvtForest01'"));

        // The page reaches the app through the interface registered as playerListener.
        ETVWebViewJsInterface page = (ETVWebViewJsInterface) shadowOf(webView).getJavascriptInterface("playerListener");
        assertTrue(page.isCurrentVideo());
        View comingSoon = activity.findViewById(R.id.channelComingSoon);
        assertEquals(View.VISIBLE, comingSoon.getVisibility());
        int starts = eventCount("start");
        // Called off the main thread, as the web view does; waitFor runs the looper so that the
        // posted view work takes effect.
        new Thread(page::ready).start();
        AppHarness.waitFor("the ready page to show", () -> comingSoon.getVisibility() == View.GONE);
        Thread pageThread = new Thread(() -> {
            page.played();
            page.paused();
        });
        pageThread.start();
        // Joining makes sure both calls have run before the start event is counted.
        pageThread.join();
        assertEquals(starts + 1, eventCount("start"));
        AppHarness.waitFor("the overlay", () -> activity.findViewById(R.id.channelOverlay).getVisibility() == View.VISIBLE);
        assertTrue(ETVClient.getInstance().isPaused());

        // With the page reporting not ready and not user-initialized, pressing play does not ask
        // the page to play.
        page.synchronize(false, false);
        overlayControl(activity, "play").performClick();
        AppHarness.idleFor(100);
        assertFalse(shadowOf(webView).getLastLoadedUrl().equals("javascript:playVideo()"));
        page.synchronize(true, true);
        // Puts the client back into the paused state, so the next play press resumes through the
        // page.
        ETVClient.getInstance().paused();
        overlayControl(activity, "play").performClick();
        AppHarness.waitFor("the page asked to play", () -> "javascript:playVideo()".equals(shadowOf(webView).getLastLoadedUrl()));

        // ended asks the client to advance, which moves the pager to the next video.
        new Thread(page::ended).start();
        AppHarness.waitFor("the next video", () -> pager(activity).getCurrentItem() == 1 && playing(activity, 1));
    }

    @Test
    public void aTurnedDeviceKeepsTheChannelAndAKilledProcessComesBackToTheGrid() throws Exception {
        YouTubePlayerSupportFragment.setServiceAvailable(false);
        AppHarness.playVideosOf(60000);
        ActivityController<QuaveTro> controller = AppHarness.launch(AppHarness.onWifi(new Intent(Intent.ACTION_MAIN)));
        QuaveTro activity = controller.get();
        AppHarness.waitFor("the channel grid", () -> AppHarness.grid(activity).getChildCount() == 4);
        AppHarness.openChannel(activity, "Nature");
        AppHarness.waitFor("the web-view player", () -> adapter(activity).getItem(0) instanceof ETVWebViewPlayerFragment
                && adapter(activity).getItem(0).getView() != null);

        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(turned);
        // The turn keeps the same activity instance and the page's view, so the activity is not
        // recreated.
        assertSame(activity, controller.get());
        assertNotNull(adapter(activity).getItem(0).getView());

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Finishing and launching with the saved bundle acts as a killed process coming back.
        AppHarness.finish();
        QuaveTro restored = AppHarness.launch(new Intent(Intent.ACTION_MAIN), saved).get();
        AppHarness.waitFor("the channel grid", () -> AppHarness.grid(restored).getChildCount() == 4);
        // A restored process opens on the grid, not on the channel it showed.
        assertNull(restored.findViewById(R.id.channelPager));
    }

    @Test
    public void theBugBarPopsInAtTheFirstAndThirdQuarters() throws Exception {
        // With 14 s videos, the bug bar appears at 3500 ms (25 percent) and again at 10500 ms (75
        // percent).
        QuaveTro activity = watchingDailyNews(14000);
        View bugBar = adapter(activity).getItem(0).getView().findViewById(R.id.vfBugBar);
        assertEquals(View.INVISIBLE, bugBar.getVisibility());
        AppHarness.waitFor("the bug bar at 25 %", () -> bugBar.getVisibility() == View.VISIBLE);
        AppHarness.waitFor("the bug bar to hide", () -> bugBar.getVisibility() == View.INVISIBLE);
        AppHarness.waitFor("the bug bar at 75 %", () -> bugBar.getVisibility() == View.VISIBLE);
    }

    @Test
    public void imagesAreDownloadedOnceAndThenServedFromTheCache() throws Exception {
        AppHarness.playVideosOf(60000);
        QuaveTro activity = AppHarness.launchOnWifi(new Intent(Intent.ACTION_MAIN));
        AppHarness.openChannel(activity, "Daily News");
        AppHarness.waitFor("the thumbnail", () -> ETVClient.getInstance().retrieveBitmapFromCache("http://localhost:8317/thumbs/n1.png") != null);
        // Kept so the cached bitmap can later be compared by identity.
        Object cached = ETVClient.getInstance().retrieveBitmapFromCache("http://localhost:8317/thumbs/n1.png");
        assertNotNull(ETVClient.getInstance().retrieveBitmapFromCache("http://localhost:8317/logos/news.png"));

        // With the server stopped, images can only come from the cache.
        AppHarness.stopServer();
        activity.onBackPressed();
        AppHarness.waitFor("the grid", () -> activity.findViewById(R.id.channelPager) == null);
        AppHarness.openChannel(activity, "Daily News");
        AppHarness.waitFor("the thumbnail from the cache", () -> {
            ImageView thumbnail = (ImageView) adapter(activity).getItem(0).getView().findViewById(R.id.vfThumbnailView);
            // The thumbnail must show the very bitmap object that was cached.
            return thumbnail.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() == cached;
        });
        ImageView logo = (ImageView) overlayControl(activity, "logo");
        AppHarness.waitFor("the logo from the cache", () -> logo.getDrawable() instanceof BitmapDrawable);
        assertSame(ETVClient.getInstance().retrieveBitmapFromCache("http://localhost:8317/logos/news.png"),
                ((BitmapDrawable) logo.getDrawable()).getBitmap());
        // stopServer left no server, so one is started again for later tests.
        AppHarness.server();
    }
}
