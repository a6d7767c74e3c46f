/*
 * Checks the analytics that the app sends by reading the hits that the GoogleAnalytics tracker
 * records. Screen views are matched on the "&cd" field; events are matched on "&ea", with value
 * "&ev" and label "&el". Campaign data is read from "&cs", "&cm" and "&cn". Hits build up across
 * launches, so counts are taken before an action and compared after it rather than checked
 * absolutely. The other trackers (MobileAppTracker, AppEventsLogger, TapjoyConnect, PushManager,
 * PlusClient) are checked through their recorded calls, the registered receivers and the app's
 * preferences.
 */
package com.quavetro;

import static com.quavetro.ChannelPlaybackTest.eventCount;
import static com.quavetro.ChannelPlaybackTest.lastEvent;
import static com.quavetro.ChannelPlaybackTest.overlayControl;
import static com.quavetro.ChannelPlaybackTest.pager;
import static com.quavetro.ChannelPlaybackTest.player;
import static com.quavetro.ChannelPlaybackTest.playing;
import static com.quavetro.ChannelPlaybackTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.gms.plus.PlusClient;
import com.mobileapptracker.MobileAppTracker;
import com.tapjoy.TapjoyConnect;
import com.urbanairship.push.PushManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class AnalyticsTest {

    @After
    public void tearDown() {
        AppHarness.finish();
    }

    /**
     * All hits recorded so far by the app's tracker, oldest first.
     */
    static List<Map<String, String>> hits() {
        return GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTracker("UA-00000000-1").getHits();
    }

    /**
     * Searches from the newest hit, so the latest view of that name is returned, or null if there
     * is none.
     */
    static Map<String, String> lastView(String view) {
        List<Map<String, String>> hits = hits();
        for (int i = hits.size() - 1; i >= 0; i--) {
            if (view.equals(hits.get(i).get("&cd"))) return hits.get(i);
        }
        return null;
    }

    /**
     * The app's private preferences file, where it keeps the Google+ counters.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(QuaveTroApplication.PREFERENCES, Context.MODE_PRIVATE);
    }

    @Test
    public void theLoadingViewCarriesTheCampaignOrTheReferrerOfTheLaunchUri() {
        // The utm_source, utm_medium and utm_campaign query parameters become the source, medium
        // and name of the loading view's campaign.
        AppHarness.launchOnWifi(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://promo.example/landing?utm_source=newsletter&utm_medium=email&utm_campaign=winter")));
        Map<String, String> campaign = lastView("loading");
        assertEquals("newsletter", campaign.get("&cs"));
        assertEquals("email", campaign.get("&cm"));
        assertEquals("winter", campaign.get("&cn"));
        AppHarness.finish();

        // A launch URI with no utm parameters is recorded as a referral, and its host is the
        // source.
        AppHarness.launchOnWifi(new Intent(Intent.ACTION_VIEW, Uri.parse("http://partner.example/channels")));
        Map<String, String> referral = lastView("loading");
        assertEquals("referral", referral.get("&cm"));
        assertEquals("partner.example", referral.get("&cs"));
        AppHarness.finish();

        // The server is started directly instead of through onWifi, so the device can be put on a
        // mobile connection.
        AppHarness.server();
        AppHarness.connect(ConnectivityManager.TYPE_MOBILE);
        // Earlier launches may already have recorded warnings, so only the one added by this
        // launch is counted.
        int warnings = Collections.frequency(views(), "nowifiwarning");
        AppHarness.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(warnings + 1, Collections.frequency(views(), "nowifiwarning"));
    }

    /**
     * Screen names of all hits in order; event hits without "&cd" add null.
     */
    static List<String> views() {
        List<String> views = new ArrayList<>();
        for (Map<String, String> hit : hits()) views.add(hit.get("&cd"));
        return views;
    }

    @Test
    public void theVideoEventsCarryTheValuesOfTheVideo() {
        // 10 s videos make the percentages easy: 2500 ms is 25.
        QuaveTro activity = ChannelPlaybackTest.watchingDailyNews(10000);
        assertEquals("0", lastEvent("start").get("&ev"));
        assertEquals("video/play/news/n1/Morning Headlines", ChannelPlaybackTest.lastHitWithView("video/play/"));

        // Advances the clock to 2500 ms into the video, so the pause is sent at 2500 / 10000 = 25
        // percent.
        AppHarness.idleFor(2500 - player(activity, 0).getCurrentPosition());
        tap(pager(activity));
        assertEquals("25", lastEvent("pause").get("&ev"));
        assertEquals("percent complete", lastEvent("pause").get("&el"));
        assertEquals("video/pause/news/n1/Morning Headlines", views().get(views().size() - 1));
        // Favoriting and then unfavoriting both carry the paused position's percent, 25.
        overlayControl(activity, "favorite").performClick();
        assertEquals("25", lastEvent("favorite").get("&ev"));
        overlayControl(activity, "favorite").performClick();
        assertEquals("25", lastEvent("unfavorite").get("&ev"));
        overlayControl(activity, "play").performClick();
        assertEquals("25", lastEvent("resume").get("&ev"));
        assertEquals("video/play/news/n1/Morning Headlines", views().get(views().size() - 1));

        AppHarness.waitFor("the video", () -> playing(activity, 0));
        // At 9960 of 10000 ms, 99.6 percent, the tap adds one stop event with value 100 instead of
        // a pause.
        AppHarness.idleFor(9960 - player(activity, 0).getCurrentPosition());
        int stops = eventCount("stop");
        tap(pager(activity));
        assertEquals(stops + 1, eventCount("stop"));
        assertEquals("100", lastEvent("stop").get("&ev"));
        overlayControl(activity, "play").performClick();
        // Playing after that stop starts the video again from 0 percent.
        assertEquals("0", lastEvent("start").get("&ev"));

        AppHarness.waitFor("the next video", () -> pager(activity).getCurrentItem() == 1);
        // Moving forward one page gives change show a value of 1, labelled direction.
        assertEquals("1", lastEvent("change show").get("&ev"));
        assertEquals("direction", lastEvent("change show").get("&el"));

        activity.onBackPressed();
        AppHarness.waitFor("the grid", () -> activity.findViewById(R.id.channelPager) == null);
        int mores = Collections.frequency(views(), "more");
        // The grid's last tile opens the "more" view, which adds one view hit.
        AppHarness.grid(activity).getChildAt(AppHarness.grid(activity).getChildCount() - 1).performClick();
        assertEquals(mores + 1, Collections.frequency(views(), "more"));
    }

    @Test
    public void theWifiPathStartsTrackingPushAndTheirReceivers() {
        // Tracker counts are read before the launch, since other launches may already have added
        // to them.
        int installs = Collections.frequency(MobileAppTracker.getTracked(), "install");
        int opens = Collections.frequency(MobileAppTracker.getTracked(), "open");
        int activations = AppEventsLogger.getActivations().size();
        // The default locale sets the push tag, so en_US is expected.
        Locale.setDefault(Locale.US);
        ActivityController<QuaveTro> controller = AppHarness.launch(AppHarness.onWifi(new Intent(Intent.ACTION_MAIN)));
        assertEquals(installs + 1, Collections.frequency(MobileAppTracker.getTracked(), "install"));
        assertEquals(opens + 1, Collections.frequency(MobileAppTracker.getTracked(), "open"));
        assertEquals("placeholder-tapjoy-id", TapjoyConnect.getConnectedAppId());
        assertEquals(activations + 1, AppEventsLogger.getActivations().size());
        assertEquals("000000000000000", AppEventsLogger.getActivations().get(activations));
        assertEquals(Set.of("en_US"), PushManager.shared().getTags());
        // Exactly two of the app's receivers listen for the push actions while it is resumed.
        assertEquals(2, receivers().size());

        // Pausing unregisters both receivers, and resuming registers them again.
        controller.pause();
        assertEquals(0, receivers().size());
        controller.resume();
        assertEquals(2, receivers().size());
    }

    /**
     * Keeps only the registered receivers whose filters hold one of the two push actions, ignoring
     * all others.
     */
    private static List<BroadcastReceiver> receivers() {
        List<BroadcastReceiver> receivers = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction("com.quavetro.apid.updated")
                    || wrapper.getIntentFilter().hasAction("com.quavetro.urbanairship.location.LOCATION_SERVICE_BOUND")) {
                receivers.add(wrapper.getBroadcastReceiver());
            }
        }
        return receivers;
    }

    /**
     * Reads the activity's private mPlusClient by reflection.
     */
    private static PlusClient plusClient(QuaveTro activity) throws ReflectiveOperationException {
        Field field = QuaveTro.class.getDeclaredField("mPlusClient");
        field.setAccessible(true);
        return (PlusClient) field.get(activity);
    }

    @Test
    public void googlePlusSignsInOnStartAndCountsPlusOnes() throws Exception {
        int signIns = eventCount("signed in to google plus");
        int shown = eventCount("shown plus one");
        ActivityController<QuaveTro> controller = AppHarness.launch(AppHarness.onWifi(new Intent(Intent.ACTION_MAIN)));
        QuaveTro activity = controller.get();
        // The sign-in is counted in preferences; waiting for 1 means this launch has signed in.
        AppHarness.waitFor("the sign-in", () -> prefs().getInt("googlePlusSignInCount", 0) == 1);
        assertTrue(plusClient(activity).isConnected());
        assertEquals(signIns + 1, eventCount("signed in to google plus"));
        assertEquals(shown + 1, eventCount("shown plus one"));

        activity.findViewById(R.id.plusOneButton).performClick();
        // The +1 button starts an activity for a result, which the test then answers.
        ShadowActivity.IntentForResult plusOne = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(274, plusOne.requestCode);
        assertEquals("https://play.google.com/store/apps/details?id=com.quavetro", plusOne.intent.getDataString());
        int plusOned = eventCount("plus oned");
        // RESULT_OK adds one to the +1 counter and one "plus oned" event.
        shadowOf(activity).receiveResult(plusOne.intent, Activity.RESULT_OK, null);
        assertEquals(1, prefs().getInt("googlePlusPlusOneCount", 0));
        assertEquals(plusOned + 1, eventCount("plus oned"));
        // A cancelled result leaves the counter at 1.
        shadowOf(activity).receiveResult(plusOne.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, prefs().getInt("googlePlusPlusOneCount", 0));

        // Stopping the activity disconnects the Plus client.
        controller.pause().stop();
        assertFalse(plusClient(activity).isConnected());
    }
}
