/*
 * Main activity of a video-channel app. It checks connectivity, then shows a Wi-Fi warning or a
 * no-internet screen, or calls prepare, which starts ETVClient and the optional tracking
 * integrations. ETVClient reports back through etvEventListener, which forwards each event through
 * a weak reference to private handlers. Those handlers build the channel grid, retry failed
 * configuration loads, apply a pending autoplay taken from an incoming link, and keep the
 * favorites channel in sync. Favorites persist in shared preferences as numbered keys, read in
 * onCreate and written in onPause. Analytics events go out only when a tracking id is configured
 * and the device was online at creation.
 */
package com.quavetro;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.Toast;

import com.quavetro.sdk.ETVChannelFragment;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVEventListener;
import com.quavetro.sdk.ETVVideoInfo;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusOneButton;
import com.mobileapptracker.MobileAppTracker;
import com.tapjoy.TapjoyConnect;
import com.urbanairship.UAirship;
import com.urbanairship.location.UALocationManager;
import com.urbanairship.push.PushManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class QuaveTro extends FragmentActivity
	implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	private static final String TAG = "EtvActivity";

	/**
	 * The only action word prepareForAction acts on; a link carrying any other action is parsed
	 * but changes nothing.
	 */
	private static final String EXTERNAL_ACTION_PLAY = "play";
	/**
	 * Id of the locally built favorites channel, also stamped as the channel id of every favorite
	 * video restored by loadPreferences.
	 */
	public static final String FAVORITES_CHANNEL_ID = "favorites";
	/**
	 * Each overlay fragment is added under one of these tags and pushed to the back stack under
	 * the same name.
	 */
	private static final String FRAGMENT_CHANNEL = "Channel";
	private static final String FRAGMENT_MORE = "More";
	private static final String FRAGMENT_NO_INTERNET = "NoInternet";
	private static final String FRAGMENT_NO_WIFI_WARNING = "NoWifiWarning";
	/**
	 * When the launch URI carries this query parameter, getReferrerMapFromUri takes campaign data
	 * from the whole URL instead of reporting the URI's authority as a referral.
	 */
	private static final String GA_CAMPAIGN_SOURCE_PARAM = "utm_source";
	/**
	 * Category, action, label and view names sent to the tracker. The two video view prefixes get
	 * the channel id, video id and title appended, separated by slashes.
	 */
	protected static final String GA_ACTION_CHANGE_SHOW = "change show";
	protected static final String GA_ACTION_FAVORITE = "favorite";
	protected static final String GA_ACTION_GOOGLE_PLUS_SIGN_IN = "signed in to google plus";
	protected static final String GA_ACTION_PAUSE = "pause";
	protected static final String GA_ACTION_PLUS_ONED = "plus oned";
	protected static final String GA_ACTION_RESUME = "resume";
	protected static final String GA_ACTION_SHARE = "share";
	protected static final String GA_ACTION_SHOWN_GOOGLE_PLUS_ONE = "shown plus one";
	protected static final String GA_ACTION_START = "start";
	protected static final String GA_ACTION_STOP = "stop";
	protected static final String GA_ACTION_UNFAVORITE = "unfavorite";
	protected static final String GA_CATEGORY_INTERFACE = "interface";
	protected static final String GA_CATEGORY_VIDEO = "video";
	protected static final String GA_LABEL_COUNT = "count";
	protected static final String GA_LABEL_DIRECTION = "direction";
	protected static final String GA_LABEL_PERCENT_COMPLETE = "percent complete";
	protected static final String GA_VIEW_LOADING = "loading";
	protected static final String GA_VIEW_MORE = "more";
	protected static final String GA_VIEW_NO_WIFI_WARNING = "nowifiwarning";
	protected static final String GA_VIEW_VIDEO_PAUSE = "video/pause/";
	protected static final String GA_VIEW_VIDEO_PLAY = "video/play/";

	/**
	 * A resource value equal to this switches off an optional integration: analytics in onCreate,
	 * prepareMobileAppTracker, prepareTapjoy and activateFacebook each compare against it before
	 * doing anything.
	 */
	private static final String NONE = "NONE";
											// The request code given to startResolutionForResult()
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	/**
	 * Asset file read by loadTypeface on a background thread.
	 */
	private static final String TYPEFACE = "Quicksand-Bold.ttf";

	/**
	 * Set in configureAppInformation and used to build the +1 URL in onResume; it stays empty if
	 * the package lookup throws, because the assignment comes after versionName inside the try.
	 */
	private static String APP_PACKAGE_NAME = "";
	/**
	 * Replaced by the app_name resource at startup. processExtras derives the link scheme from it,
	 * so renaming the app changes which links are accepted.
	 */
	public static String APP_NAME = "QuaveTro";
	public static String APP_VERSION = "1.0";
	/**
	 * Static and overwritten from R.bool.DEBUG part way through onCreate, so log calls in
	 * configureAppInformation and loadTypeface, which run earlier, see the value left from before.
	 */
	public static boolean DEBUG = false;

	/**
	 * Written by the thread started in loadTypeface; typeface() returns null if it is read before
	 * that thread has stored a value.
	 */
	private static Typeface typeface;
	/**
	 * Given to the +1 button in onResume and matched in onActivityResult, so it must differ from
	 * REQUEST_CODE_RESOLVE_ERR for the two results to be told apart.
	 */
	private static final int PLUS_ONE_REQUEST_CODE = 274;

	/**
	 * A pending autoplay request. prepareForAction sets these three fields together, and
	 * channelPrepared clears all of them once the named channel is ready.
	 */
	private boolean autoplay;
	private String autoplayChannelId;
	private String autoplayVideoId;
	/**
	 * Built by loadPreferences only when favorites are enabled, otherwise null; every favorites
	 * handler checks for null first.
	 */
	private ETVChannelInfo favorites;
	/**
	 * Counts configuration failures for the life of this activity; it is only ever incremented, so
	 * a later prepare call does not restart the retry schedule.
	 */
	private int failedDownloadAttempts = 0;
	private EtvChannelGridAdapter homeGridAdapter;
	/**
	 * True while the matching overlay is on the back stack. onBackPressed finishes the activity
	 * when either flag is set, instead of popping the overlay.
	 */
	private boolean noInternetOnScreen;
	private boolean noWifiWarningOnScreen;
	/**
	 * Screen metrics captured once by configureAppInformation; they stay zero if that method
	 * returns early.
	 */
	private float screenDensity;
	private int screenHeight;
	private int screenWidth;
	/**
	 * Each listener callback resolves the activity through this reference and drops the event if
	 * nothing is returned.
	 */
	private final WeakReference<QuaveTro> mSelf = new WeakReference<QuaveTro>(this);
	/**
	 * Both flags are refreshed by checkForConnectivity in onCreate and again in onResume.
	 */
	protected boolean mConnectedToWifi = false;
	protected boolean mConnectedToInet = false;
	/**
	 * Created only in onCreate, so it stays null when the device was offline then or the tracking
	 * id is NONE; every send checks it first.
	 */
	private Tracker mGaTracker = null;
	/**
	 * Null until prepareUrbanAirship runs inside prepare. onResume registers a receiver only when
	 * its filter is non-null, so no receiver is attached before the client has been prepared.
	 */
	private IntentFilter boundServiceFilter = null;
	private IntentFilter apidUpdateFilter = null;
	private BroadcastReceiver boundServiceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
	/**
	 * Logs the current APID each time an update broadcast arrives while the receiver is
	 * registered.
	 */
	private BroadcastReceiver apidUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateApidField();
		}
	};
	/**
	 * Non-null only after prepareMobileAppTracker has run with both ids configured;
	 * registerVideoShared checks it before tracking.
	 */
	private MobileAppTracker mMobileAppTracker = null;
	/**
	 * Refreshed by checkPlayServices in onCreate and onResume, but the Plus client, dialog and
	 * button are built only if it was true in onCreate.
	 */
	private boolean bGooglePlayServicesAvailable = false;
	private ProgressDialog mConnectionProgressDialog = null;
	private PlusClient mPlusClient = null;
	private PlusOneButton mPlusOneButton = null;
	/**
	 * Bridges ETVClient events to the activity's handlers. channelChanged and videoPrepared are
	 * ignored; every other callback forwards its argument unchanged.
	 */
	private ETVEventListener etvEventListener = new ETVEventListener() {
		@Override
		public void appConfigurationFailed(Map<String, Object> error) {
			QuaveTro etv = mSelf.get();
			if(etv!=null){
				etv.appConfigurationFailed(error);
			}
		}

		@Override
		public void appConfigurationLoaded() {
			QuaveTro etv = mSelf.get();
			if(etv!=null){
				etv.appConfigurationLoaded();
			}
		}

		@Override
		public void channelChanged() {
		}

		@Override
		public void channelPrepared(ETVChannelInfo channelInfo) {
			QuaveTro etv = mSelf.get();
			if(etv!=null){
				etv.channelPrepared(channelInfo);
			}
		}

		@Override
		public void videoShared(ETVVideoInfo videoInfo) {
			QuaveTro etv = mSelf.get();
			if(etv!=null){
				etv.registerVideoShared(videoInfo);
			}
		}

		@Override
		public void videoChanged(ETVVideoInfo videoInfo, long direction) {
			QuaveTro etv = mSelf.get();
			if(etv!=null){
				etv.registerVideoChanged(videoInfo, direction);
			}
		}

		@Override
		public void videoFavorited(ETVVideoInfo videoInfo) {
			QuaveTro etv = mSelf.get();
			if(etv!=null){
				etv.registerVideoFavorited(videoInfo);
			}
		}

		@Override
		public void videoPaused(ETVVideoInfo videoInfo) {
			QuaveTro etv = mSelf.get();
			if(etv!=null){
				etv.registerVideoPaused(videoInfo);
			}
		}

		@Override
		public void videoPlayed(ETVVideoInfo videoInfo) {
			QuaveTro etv = mSelf.get();
			if(etv!=null){
				etv.registerVideoPlayed(videoInfo);
			}
		}

		@Override
		public void videoPrepared() {
		}

		@Override
		public void videoResumed(ETVVideoInfo videoInfo) {
			QuaveTro etv = mSelf.get();
			if(etv!=null){
				etv.registerVideoResumed(videoInfo);
			}
		}

		@Override
		public void videoUnfavorited(ETVVideoInfo videoInfo) {
			QuaveTro etv = mSelf.get();
			if(etv!=null){
				etv.registerVideoUnfavorited(videoInfo);
			}
		}
	};

	/**
	 * Reads the APID and the push-enabled flag and only logs them in debug mode; no field or view
	 * is updated.
	 */
	private void updateApidField() {
		String apid = PushManager.shared().getAPID();
		if (!PushManager.shared().getPreferences().isPushEnabled() || apid == null) {
			if (DEBUG) Log.d(TAG, "updateApidField: nothing");
		} else {
			if (DEBUG) Log.d(TAG, "updateApidField: apid=" + PushManager.shared().getAPID());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The channel and player fragments hold live channel and video objects that no saved state
		// carries, so an activity restored after its process was killed starts from the grid.
		super.onCreate(null);
		// Runs before setContentView so the package name, version and screen metrics exist before
		// any fragment or adapter asks for them.
		configureAppInformation();
		loadTypeface();
		// Must run before the check below, which decides whether the Plus client, dialog and
		// button are created.
		checkPlayServices();
		setContentView(R.layout.main);
		DEBUG = getResources().getBoolean(R.bool.DEBUG);
		if (bGooglePlayServicesAvailable) {
			mPlusClient = new PlusClient.Builder(this, this, this).build();
			mConnectionProgressDialog = new ProgressDialog(this);
			mConnectionProgressDialog.setMessage("Signing in...");
			mPlusOneButton = (PlusOneButton) findViewById(R.id.plusOneButton);
		}
		// Keeps the display awake for as long as this activity's window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Connectivity must be known before the analytics setup, which runs only when online, and
		// before the branch at the end of this method.
		checkForConnectivity();
		if (mConnectedToInet) {
			String ID_GOOGLE_ANALYTICS = getString(R.string.ga_trackingId);
			if (!ID_GOOGLE_ANALYTICS.equals(NONE)) {
				GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
				mGaTracker = googleAnalytics.getTracker(ID_GOOGLE_ANALYTICS);
				googleAnalytics.setDefaultTracker(mGaTracker);
				googleAnalytics.setDryRun(DEBUG);
				sendGoogleAnalyticsLoadingView();
			}
		}
		// Builds the favorites channel before the client can report its configuration, so
		// appConfigurationLoaded can put favorites at the head of the grid.
		loadPreferences();
		configureUrbanAirship();
		// proceed
		if (!mConnectedToWifi) {
			// Off Wi-Fi, a cellular connection gets a dismissible warning and no connection gets
			// the error screen. prepare then runs later, from ignoreClicked or from onResume once
			// Wi-Fi is up.
			if (mConnectedToInet) {
				showWarning();
			} else {
				showNoInternetError();
			}
		} else {
			prepare();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (DEBUG) Log.v(TAG, "onNewIntent");
		// processExtras reads getIntent(), so the new intent must be stored first or the launch
		// intent's link would be parsed again.
		setIntent(intent);
		if (intent.getExtras() != null) processExtras();
	}

	private void appConfigurationFailed(Map<String, Object> error) {
		// Retry schedule: failures 1 to 5 each show a toast and request the configuration again
		// (one message for the first, another for the second and third, another for the fourth and
		// fifth). From the sixth failure on, only the final toast is shown and no reload is
		// requested.
		failedDownloadAttempts += 1;

		// response is that we failed
		Log.e(TAG, String.format("attempts=%d %s", failedDownloadAttempts, error.get("error")));
		// try again?
		if (failedDownloadAttempts==1) {
			// if first time, show a toast and retry once
			Toast toast = Toast.makeText(this,"Whoa! We failed to contact the server. Trying again...",Toast.LENGTH_SHORT);
			// makeText is checked for null before show; a null toast just skips the message, and
			// the reload on the next line still happens.
			if (toast!=null) toast.show();
			ETVClient.getInstance().loadAppConfiguration();
		}
		else if (failedDownloadAttempts>1 && failedDownloadAttempts<4) {
			Toast toast = Toast.makeText(this,"Is this thing on? We're still trying...",Toast.LENGTH_SHORT);
			if (toast!=null) toast.show();
			ETVClient.getInstance().loadAppConfiguration();
		}
		else if (failedDownloadAttempts>3 && failedDownloadAttempts<6) {
			Toast toast = Toast.makeText(this,"Still... working...",Toast.LENGTH_SHORT);
			if (toast!=null) toast.show();
			ETVClient.getInstance().loadAppConfiguration();
		}
		else if (failedDownloadAttempts>5) {
			// No reload call in this branch, so once the count passes five the client gets no
			// further requests from this handler.
			Toast toast = Toast.makeText(this,"We probably broke our server; please come back later!",Toast.LENGTH_LONG);
			if (toast!=null) toast.show();
		}
	}

	/**
	 * Builds a new adapter on every call, so a repeated configuration load replaces the grid
	 * instead of appending to it. Favorites come first, and only when they hold at least one
	 * video; each channel's videos are then requested, and their arrival is reported through
	 * channelPrepared.
	 */
	private void appConfigurationLoaded() {
		if (DEBUG) Log.v(TAG, "appConfigurationLoaded");
		// create grid of channels
		homeGridAdapter = new EtvChannelGridAdapter(this, R.layout.channel_grid_channel_item, new ArrayList<ETVChannelInfo>());
		// add favorites if we have some
		if (favorites!=null && favorites.getVideos().size()>0) homeGridAdapter.addChannel(favorites);
		// add grid to home screen
		GridView homeGrid = (GridView)findViewById(R.id.homeGridView);
		// If the layout has no grid view, the adapter is still filled but nothing is displayed.
		if (homeGrid!=null) homeGrid.setAdapter(homeGridAdapter);
		// add channels to grid
		if (DEBUG) Log.v(TAG, String.format("appConfigurationLoaded: found %d channels",ETVClient.getInstance().getChannels().size()));
		for (ETVChannelInfo channel : ETVClient.getInstance().getChannels()) {
			if (DEBUG) Log.v(TAG, String.format("appConfigurationLoaded: fetching '%s'",channel.getTitle()));
			homeGridAdapter.addChannel(channel);
			// get the videos in the channel
			ETVClient.getInstance().loadChannelConfiguration(channel);
		}
	}

	/**
	 * Acts only when an autoplay is pending and this channel's id matches it; any other prepared
	 * channel leaves the request pending.
	 */
	private void channelPrepared(ETVChannelInfo channel) {
		if (DEBUG) Log.d(TAG, String.format("channelPrepared: %s (%s",channel.getTitle(),channel.getId()));
		if (autoplay && channel.getId().equals(autoplayChannelId)) {
			// Finds the requested video and swaps it with the first one. Example: with the target
			// at index 3, it moves to 0 and the old first video moves to 3. If the video is
			// missing, the order is left as is but the channel still opens.
			for (int v=0;v<channel.getVideos().size();v++) {
				ETVVideoInfo videoInfo = channel.getVideos().get(v);
				if (videoInfo.getId().equals(autoplayVideoId)) {
					if (DEBUG) Log.d(TAG, String.format("channelPrepared: autoplaying %s in channel %s",videoInfo.getId(),channel.getId()));
					// put this video first in list
					if (v > 0) {
						ETVVideoInfo temp = channel.getVideos().get(0);
						channel.getVideos().set(0, videoInfo);
						channel.getVideos().set(v, temp);
					}
					break;
				}
			}
			// Cleared before showChannel so the same request cannot open the channel a second
			// time.
			autoplay = false;
			autoplayChannelId = null;
			autoplayVideoId = null;
			showChannel(channel);
			return;
		}
	}

	private void configureAppInformation() {
		// Returning here also skips the screen metrics below, leaving them at zero.
		if (getPackageManager() == null || getApplicationContext() == null) return;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
			APP_VERSION = pInfo.versionName;
			APP_PACKAGE_NAME = getApplicationContext().getPackageName();
		}
		catch (PackageManager.NameNotFoundException ex) {
			Log.e(TAG, "configureAppInformation: ",ex);
		}
		// Set even when the package lookup failed, since it lies outside the try.
		APP_NAME = getString(R.string.app_name);
		if (DEBUG) Log.d(TAG, "configureAppInformation: " + Build.VERSION.SDK_INT);
		// first we get our screen size
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenDensity = displayMetrics.density;
		screenHeight = displayMetrics.heightPixels;
		screenWidth = displayMetrics.widthPixels;
	}

	/**
	 * Sets a single tag built from the default locale. Example: language "en" and country "US"
	 * give "en_US"; a locale without a country gives "en_".
	 */
	private void configureUrbanAirship() {
		if (PushManager.shared() != null) {
			Set<String> tags = new HashSet<String>();
			tags.add(String.format("%s_%s",Locale.getDefault().getLanguage(),Locale.getDefault().getCountry()));
			PushManager.shared().setTags(tags);
			if (DEBUG) Log.v(TAG, String.format("configureUrbanAirship: APID=%s",PushManager.shared().getAPID()));
		}
	}

	private void loadPreferences() {
		if (DEBUG) Log.v(TAG, "loadPreferences");
		// create favorites channel
		if (getResources().getBoolean(R.bool.favorites_enabled)) {
			// Reused if it already exists, then emptied, so a repeated call reloads the stored
			// slots instead of adding them a second time.
			if (favorites==null) favorites = new ETVChannelInfo.Builder()
			.id(FAVORITES_CHANNEL_ID)
			.loaded(true)
			.logoResource(R.drawable.favorites_channel)
			.title(getString(R.string.favorites_channel_title))
			.build();
			// clear out any videos
			favorites.getVideos().clear();
			// load videos from preferences
			SharedPreferences prefs = getSharedPreferences(QuaveTroApplication.PREFERENCES, MODE_PRIVATE);
			if (prefs!=null) {
				// Slots are numbered 0 to favorites_max minus 1 and read from the highest index
				// down, adding each found video in that order.
				int MAX_FAVORITES = getResources().getInteger(R.integer.favorites_max);
				for (int f = MAX_FAVORITES-1;f>=0;f--) {
					String id = prefs.getString("favorite_id_"+f,null);
					String url = prefs.getString("favorite_video_url_"+f,null);
					int type = prefs.getInt("favorite_player_"+f, -1);
					// A slot is restored only if it has an id, a video URL and a player type; -1
					// is the missing-type default, so an incomplete slot is skipped and a gap does
					// not stop the loop.
					if (id!=null && url!=null && type!=-1) {
						ETVVideoInfo.Builder builder = new ETVVideoInfo.Builder(id,url,type);
						builder.channelId(FAVORITES_CHANNEL_ID)
						.externalId(prefs.getString("favorite_exid_"+f,null))
						.externalUrl(prefs.getString("favorite_external_url_"+f,null))
						.favorited(true)
						.logoResource(prefs.getInt("favorite_logo_resource_"+f,0))
						.logoUrl(prefs.getString("favorite_logo_url_"+f,null))
						.thumbnailUrl(prefs.getString("favorite_thumbnail_url_"+f,null))
						.title(prefs.getString("favorite_title_"+f,null));
						favorites.addVideo(builder.build());
						if (DEBUG) Log.v(TAG, String.format("loadPreferences: added favorite %d: %s",f,id));
					}
				}
			}
		}
	}

	/**
	 * The font is read off the main thread; callers of typeface() must tolerate null until the
	 * thread has finished.
	 */
	private void loadTypeface() {
		// Create a background thread in which to load and cache typeface
		Thread backgroundWorker = new Thread(new Runnable() {
			public void run() {
				typeface = Typeface.createFromAsset(getAssets(), TYPEFACE);
			}
		});
		backgroundWorker.start();
	}

	/**
	 * Adds the channel fragment on top of the main container and pushes it to the back stack, so
	 * back slides it out and reveals the grid beneath. A null channel is ignored.
	 */
	protected void showChannel(ETVChannelInfo channel) {
		if (channel!=null) {
			if (DEBUG) Log.v(TAG, String.format("showChannel: %s",channel.getTitle()));
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			ETVChannelFragment fragment = new ETVChannelFragment(getSupportFragmentManager(),channel);
			transaction.setCustomAnimations(R.anim.slide_in_from_right,R.anim.slide_out_to_right,R.anim.slide_in_from_right,R.anim.slide_out_to_right);
			transaction.add(R.id.mainContainer,fragment,FRAGMENT_CHANNEL);
			transaction.addToBackStack(FRAGMENT_CHANNEL);
			transaction.commit();
		}
	}

	protected void showMore() {
		if (DEBUG) Log.v(TAG, "showMore");
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		EtvMore fragment = new EtvMore();
		// The URL comes from the loaded client configuration, so this is meaningful only after the
		// client has been initialized.
		fragment.setWebViewUrl(ETVClient.getInstance().moreUrl());
		transaction.setCustomAnimations(R.anim.slide_in_from_right,R.anim.slide_out_to_right,R.anim.slide_in_from_right,R.anim.slide_out_to_right);
		transaction.add(R.id.mainContainer,fragment,FRAGMENT_MORE);
		transaction.addToBackStack(FRAGMENT_MORE);
		transaction.commit();
		// The view is logged only when the tracker exists; the fragment is shown either way.
		if (mGaTracker!=null) mGaTracker.send(MapBuilder.createAppView().set("&cd",GA_VIEW_MORE).build());
	}

	private void showNoInternetError() {
		if (DEBUG) Log.v(TAG, "showNoInternetError");
		if (!noInternetOnScreen) {
			// The flag keeps repeated calls, such as from onResume, from stacking a second copy of
			// this fragment. It is cleared by back, or by onResume once Wi-Fi is up.
			noInternetOnScreen = true;
			// Slides up from the bottom over whatever is in the main container, and is pushed to
			// the back stack so it can be popped later.
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			EtvNoInternetFragment fragment = new EtvNoInternetFragment();
			transaction.setCustomAnimations(R.anim.slide_in_from_bottom,R.anim.slide_out_to_bottom,R.anim.slide_in_from_bottom,R.anim.slide_out_to_bottom);
			transaction.add(R.id.mainContainer,fragment,FRAGMENT_NO_INTERNET);
			transaction.addToBackStack(FRAGMENT_NO_INTERNET);
			transaction.commit();
		}
	}

	protected void showWarning() {
		// The flag keeps repeated calls from stacking a second warning. It is cleared by back, by
		// ignoreClicked, or by onResume once Wi-Fi is up.
		if (!noWifiWarningOnScreen) {
			noWifiWarningOnScreen = true;
			if (DEBUG) Log.v(TAG, "showWarning");
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			EtvNoWifiWarningFragment fragment = new EtvNoWifiWarningFragment();
			transaction.setCustomAnimations(R.anim.slide_in_from_bottom,R.anim.slide_out_to_bottom,R.anim.slide_in_from_bottom,R.anim.slide_out_to_bottom);
			transaction.add(R.id.mainContainer,fragment,FRAGMENT_NO_WIFI_WARNING);
			transaction.addToBackStack(FRAGMENT_NO_WIFI_WARNING);
			transaction.commit();
			// Logged only when the warning is actually pushed, not on calls the flag suppresses.
			if (mGaTracker!=null) mGaTracker.send(MapBuilder.createAppView().set("&cd",GA_VIEW_NO_WIFI_WARNING).build());
		}
	}

	/**
	 * Value captured in configureAppInformation; zero if that method returned early.
	 */
	protected float screenDensity() {
		return screenDensity;
	}

	protected int screenHeight() {
		return screenHeight;
	}

	protected int screenWidth() {
		return screenWidth;
	}
	
	/**
	 * May return null until the background load in loadTypeface has completed.
	 */
	protected static Typeface typeface() {
		return typeface;
	}

	/**
	 * Computes two separate answers. Example: on a mobile network only, Wi-Fi is false and the
	 * active network is connected, so callers show the warning; with no network both are false and
	 * callers show the error screen.
	 */
	protected void checkForConnectivity() {
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// devices without Wi-Fi hardware report no network info
		mConnectedToWifi = nWifi!=null && nWifi.isConnected();
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		mConnectedToInet = activeNetwork!=null && activeNetwork.getState()==NetworkInfo.State.CONNECTED;
	}

	/**
	 * The listener is installed before loadAppConfiguration so the loaded or failed event reaches
	 * this activity. Debug builds read the configuration from the debug URL resource.
	 */
	private void initializeETVClient() {
		if (DEBUG) Log.v(TAG, "initializeETVClient");
		// initialize the client
		ETVClient.initialize(this);
		ETVClient.getInstance().setDebugMode(DEBUG);
		ETVClient.getInstance().setEventListener(etvEventListener);
		ETVClient.getInstance().setFavoritesEnabled(getResources().getBoolean(R.bool.favorites_enabled));
		if (DEBUG) ETVClient.getInstance().setAppConfigurationUrl(getString(R.string.remote_config_debug));
		else ETVClient.getInstance().setAppConfigurationUrl(getString(R.string.remote_config));
		// start download of app configuration
		ETVClient.getInstance().loadAppConfiguration();
	}

	@Override
	public void onStart() {
		if (DEBUG) Log.v(TAG, "onStart");
		super.onStart();
		// ETVClient's static lifecycle hooks are called from onStart, onPause, onResume and onStop
		// of this activity.
		ETVClient.onStart();
		if (mPlusClient != null) mPlusClient.connect();
		// Sends the loading view on every start, including a return from the background, with
		// referrer data from the current intent.
		sendGoogleAnalyticsLoadingView();
	}

	@Override
	public void onPause() {
		if (DEBUG) Log.d(TAG, "onPause:");
		// The receivers are registered in onResume only on Wi-Fi and after prepare, so they may
		// not be registered here; unregisterReceiver then throws IllegalArgumentException, which
		// is logged.
		try {
			unregisterReceiver(boundServiceReceiver);
			unregisterReceiver(apidUpdateReceiver);
		}
		catch (IllegalArgumentException ex) {
			Log.e(TAG, "onPause: ",ex);
		}
		// Favorites are written on every pause so they survive the process being killed.
		savePreferences();
		ETVClient.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Play services can change while paused, so availability is checked again before the +1
		// button is initialized below.
		checkPlayServices();
		ETVClient.onResume();
		checkForConnectivity();
		// Runs the same three-way choice as onCreate; the flags stop the overlays from being
		// pushed twice.
		if (!mConnectedToWifi) {
			if (mConnectedToInet) {
				showWarning();
			} else {
				showNoInternetError();
			}
		} else {
			// Wi-Fi has come up since the warning or the no-internet screen was shown: close them and
			// start the client, as ignoreClicked does.
			if (noWifiWarningOnScreen) getSupportFragmentManager().popBackStack();
			if (noInternetOnScreen) getSupportFragmentManager().popBackStack();
			// prepare is called here only when an overlay was closed; on a plain resume over Wi-Fi
			// the client was already prepared in onCreate.
			if (noWifiWarningOnScreen || noInternetOnScreen) {
				noWifiWarningOnScreen = false;
				noInternetOnScreen = false;
				prepare();
			}
			// Parses the current intent's link on every resume over Wi-Fi, not only when a new
			// intent arrives.
			processExtras();
			// check Google Play services
			if (bGooglePlayServicesAvailable && mPlusOneButton != null) {
				// Points at the store page for this package; with an empty package name the URL
				// ends at "id=".
				String plusurl = "https://play.google.com/store/apps/details?id="+APP_PACKAGE_NAME;
				if (DEBUG) Log.d(TAG, "onResume: +1="+plusurl);
				mPlusOneButton.initialize(plusurl,PLUS_ONE_REQUEST_CODE);
			}
			// start Facebook tracking
			activateFacebook();
			// now correlate Urban Airship info
			if (boundServiceFilter != null && boundServiceReceiver !=null) {
				// Receivers are attached only after prepare has built the filters, and are
				// detached again in onPause.
				registerReceiver(boundServiceReceiver, boundServiceFilter);
			}
			if (apidUpdateFilter != null && apidUpdateReceiver != null) {
				registerReceiver(apidUpdateReceiver, apidUpdateFilter);
				updateApidField();
			}
		}
	}

	@Override
	public void onDestroy() {
		if (DEBUG) Log.v(TAG, "onDestroy");
		super.onDestroy();
	}

	private void checkPlayServices() {
		// Only ConnectionResult.SUCCESS counts as available; the two codes below are logged in
		// debug mode and any other failure code passes silently.
		int googleAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		bGooglePlayServicesAvailable = googleAvailable == ConnectionResult.SUCCESS;
		if (!bGooglePlayServicesAvailable && DEBUG) {
			switch (googleAvailable) {
			case ConnectionResult.SERVICE_MISSING:{
				Log.d(TAG, "checkPlayServices: Google Play missing");
				break;
			}
			case ConnectionResult.SERVICE_DISABLED:{
				Log.d(TAG, "checkPlayServices: Google Play disabled");
				break;
			}
			}
		}
	}

	@Override
	public void onStop() {
		if (DEBUG) Log.v(TAG, "onStop");
		ETVClient.onStop();
		// Pairs with connect in onStart; both are skipped when the Plus client was never built.
		if (mPlusClient != null) mPlusClient.disconnect();
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		if (DEBUG) Log.v(TAG, "onBackPressed");
		// With an overlay showing, back closes the whole activity instead of revealing the
		// unprepared screen underneath. While an ad plays in the client's web view, ETVClient
		// handles back instead of the fragment stack.
		if (noWifiWarningOnScreen || noInternetOnScreen) {
			noWifiWarningOnScreen = false;
			noInternetOnScreen = false;
			finish();
		} else {
			if (ETVClient.getInstance()!=null && ETVClient.getInstance().isAdPlaying() && ETVClient.isWebViewActive()) {
				ETVClient.onBackPressed();
			} else {
				super.onBackPressed();
			}
		}
	}

	private void prepareForAction(String action,String channel,String video) {
		if (DEBUG) Log.v(TAG, String.format("prepareForAction: %s , %s , %s",action,channel,video));
		// The first pending request wins: a second link is ignored until channelPrepared has
		// consumed and cleared the first.
		if (action.equals(EXTERNAL_ACTION_PLAY)) {
			if (!autoplay) {
				if (DEBUG) Log.v(TAG, String.format("prepareForAction: autoplaying video %s in channel %s",video,channel));
				autoplay = true;
				autoplayChannelId = channel;
				autoplayVideoId = video;
			}
		}
	}

	private void processExtras() {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Both onResume and onNewIntent call this method, so it reads whatever intent is current.
		if (extras==null) {
			if (DEBUG) Log.v(TAG, "processExtras: no extras");
		} else {
			String  url = extras.getString("url");
			String  scheme = APP_NAME.toLowerCase().replace(" ", ".");
			if (DEBUG) Log.v(TAG, String.format("processExtras: looking for urls matching etv.%s",scheme));
			if (url != null){
				if (DEBUG) Log.v(TAG, String.format("processExtras: parsing %s",url));
				if (url.startsWith(String.format("etv.%s://video/",scheme))) {
					String[] parts = url.split("/");
					// expects etv.<app>://video/<action>/<channel>/<video>
					if (parts.length > 5) {
						prepareForAction(parts[3],parts[4],parts[5]);
					}
				}
			}
		}
	}

	protected void registerVideoChanged(ETVVideoInfo pVideoInfo,long pDirection) {
		if (pVideoInfo!=null && mGaTracker!=null) {
			// Sends two events: the change with its direction, and a stop carrying how far the
			// given video had played.
			mGaTracker.send(MapBuilder.createEvent(GA_CATEGORY_VIDEO, GA_ACTION_CHANGE_SHOW, GA_LABEL_DIRECTION, pDirection).build());
			mGaTracker.send(MapBuilder.createEvent(GA_CATEGORY_VIDEO, GA_ACTION_STOP, GA_LABEL_PERCENT_COMPLETE, pVideoInfo.getPercentComplete()).build());
		}
	}

	protected void registerVideoFavorited(ETVVideoInfo videoInfo) {
		if (videoInfo!=null) {
			// check against favorites list
			if (favorites!=null && !favorites.getVideos().contains(videoInfo)) {
				favorites.addVideo(videoInfo);
				// first favorite? add row to grid
				if (favorites.getVideos().size()==1 && homeGridAdapter!=null) {
					homeGridAdapter.addChannel(favorites);
				}
			}
			// register Google Analytics event
			if (mGaTracker!=null) mGaTracker.send(MapBuilder.createEvent(GA_CATEGORY_VIDEO, GA_ACTION_FAVORITE, GA_LABEL_PERCENT_COMPLETE, videoInfo.getPercentComplete()).build());
		}
	}

	protected void registerVideoPaused(ETVVideoInfo videoInfo) {
		if (videoInfo!=null && mGaTracker!=null) {
			// if more than 99% complete, send stop/100 instead of pause
			if (videoInfo.getPercentComplete()>99) {
				mGaTracker.send(MapBuilder.createEvent(GA_CATEGORY_VIDEO, GA_ACTION_STOP, GA_LABEL_PERCENT_COMPLETE, 100L).build());
			} else {
				mGaTracker.send(MapBuilder.createEvent(GA_CATEGORY_VIDEO, GA_ACTION_PAUSE, GA_LABEL_PERCENT_COMPLETE, videoInfo.getPercentComplete()).build());
			}
			mGaTracker.send(MapBuilder.createAppView().set("&cd",GA_VIEW_VIDEO_PAUSE+videoInfo.getChannelId()+"/"+videoInfo.getId()+"/"+videoInfo.getTitle()).build());
		}
	}

	protected void registerVideoPlayed(ETVVideoInfo videoInfo) {
		if (mGaTracker!=null && videoInfo!=null) {
			mGaTracker.send(MapBuilder.createEvent(GA_CATEGORY_VIDEO, GA_ACTION_START, GA_LABEL_PERCENT_COMPLETE, videoInfo.getPercentComplete()).build());
			mGaTracker.send(MapBuilder.createAppView().set("&cd",GA_VIEW_VIDEO_PLAY+videoInfo.getChannelId()+"/"+videoInfo.getId()+"/"+videoInfo.getTitle()).build());
		}
	}

	protected void registerVideoResumed(ETVVideoInfo videoInfo) {
		if (mGaTracker!=null && videoInfo!=null) {
			// if still > 99%, send new start(0) instead of resume
			if (videoInfo.getPercentComplete()>99) {
				mGaTracker.send(MapBuilder.createEvent(GA_CATEGORY_VIDEO, GA_ACTION_START, GA_LABEL_PERCENT_COMPLETE, 0L).build());
			} else {
				mGaTracker.send(MapBuilder.createEvent(GA_CATEGORY_VIDEO, GA_ACTION_RESUME, GA_LABEL_PERCENT_COMPLETE, videoInfo.getPercentComplete()).build());
			}
			mGaTracker.send(MapBuilder.createAppView().set("&cd",GA_VIEW_VIDEO_PLAY+videoInfo.getChannelId()+"/"+videoInfo.getId()+"/"+videoInfo.getTitle()).build());
		}
	}

	protected void registerVideoUnfavorited(ETVVideoInfo videoInfo) {
		if (videoInfo!=null) {
			//check against favorites list
			if (favorites!=null && favorites.getVideos().contains(videoInfo)) {
				favorites.removeVideo(videoInfo);
				// if last favorite removed, remove row from grid
				if (favorites.getVideos().size()==0 && homeGridAdapter!=null) {
					homeGridAdapter.remove(favorites);
				}
			}
			// register Google Analytics event
			if (mGaTracker!=null) mGaTracker.send(MapBuilder.createEvent(GA_CATEGORY_VIDEO, GA_ACTION_UNFAVORITE, GA_LABEL_PERCENT_COMPLETE, videoInfo.getPercentComplete()).build());
		}
	}

	public void registerVideoShared(ETVVideoInfo videoInfo) {
		if (videoInfo!=null && mGaTracker!=null) {
			// The tracker action "Share" is sent once per installation, remembered through
			// hasShared. Both it and the share count are skipped when mGaTracker is null.
			if (mMobileAppTracker!=null && !hasShared()) {
				if (DEBUG) Log.d(TAG, "registerVideoShared: first share");
				mMobileAppTracker.trackAction("Share");
				setHasShared(true);
			}
			mGaTracker.send(MapBuilder.createEvent(GA_CATEGORY_INTERFACE, GA_ACTION_SHARE, GA_LABEL_COUNT, 1L).build());
		}
	}

	private void savePreferences() {
		SharedPreferences prefs = getSharedPreferences(QuaveTroApplication.PREFERENCES, MODE_PRIVATE);
		if (prefs==null) return;
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor==null) return;
		// save favorites
		if (favorites!=null && getResources().getBoolean(R.bool.favorites_enabled)) {
			ArrayList<ETVVideoInfo> videos = favorites.getVideos();
			int MAX_FAVORITES = getResources().getInteger(R.integer.favorites_max);
			// Example: favorites_max 10, five slots stored earlier, three favorites now. Slots 0
			// to 2 are overwritten, slots 3 and 4 are removed, and the loop stops at 5 because
			// favorite_id_5 is absent. Favorites beyond favorites_max are not stored.
			for (int f = 0;f<MAX_FAVORITES;f++) {
				// save up to MAX_FAVORITES values
				if (f < videos.size()) {
					ETVVideoInfo video = videos.get(f);
					prefsEditor.putString("favorite_exid_"+f,video.getExternalId());
					prefsEditor.putString("favorite_external_url_"+f,video.getExternalUrl());
					prefsEditor.putString("favorite_id_"+f,video.getId());
					prefsEditor.putInt("favorite_logo_resource_"+f,video.getLogoResource());
					prefsEditor.putString("favorite_logo_url_"+f,video.getLogoUrl());
					prefsEditor.putInt("favorite_player_"+f,video.getPlayer());
					prefsEditor.putString("favorite_thumbnail_url_"+f,video.getThumbnailUrl());
					prefsEditor.putString("favorite_title_"+f,video.getTitle());
					prefsEditor.putString("favorite_video_url_"+f,video.getVideoUrl());
					if (DEBUG) Log.v(TAG, String.format("savePreferences: Saved '%s' to favorited videos.",video.getId()));
				} else {
					// nothing more
					if (prefs.getString("favorite_id_"+f,null)==null) break;
					// remove other favorites
					prefsEditor.remove("favorite_exid_"+f);
					prefsEditor.remove("favorite_id_"+f);
					prefsEditor.remove("favorite_logo_resource_"+f);
					prefsEditor.remove("favorite_logo_url_"+f);
					prefsEditor.remove("favorite_player_"+f);
					prefsEditor.remove("favorite_thumbnail_url_"+f);
					prefsEditor.remove("favorite_title_"+f);
					prefsEditor.remove("favorite_video_url_"+f);
				}
			}
			// commit writes the changes synchronously before onPause continues.
			prefsEditor.commit();
		}
	}

	private boolean hasShared() {
		SharedPreferences prefs = getSharedPreferences(QuaveTroApplication.PREFERENCES, MODE_PRIVATE);
		// Defaults to false when the flag was never written.
		return prefs!=null ? prefs.getBoolean("hasShared", false) : false;
	}

	private void setHasShared(boolean pHasShared) {
		SharedPreferences prefs = getSharedPreferences(QuaveTroApplication.PREFERENCES, MODE_PRIVATE);
		if (prefs==null) return;
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor==null) return;
		prefsEditor.putBoolean("hasShared",pHasShared);
		prefsEditor.commit();
	}

	protected void ignoreClicked() {
		if (DEBUG) Log.v(TAG, "ignoreClicked");
		// The warning is popped and the client started when the user accepts a non-Wi-Fi
		// connection, or by onResume once Wi-Fi is up.
		noWifiWarningOnScreen = false;
		// Pops the warning that showWarning pushed, which is expected to be the top back stack
		// entry.
		getSupportFragmentManager().popBackStack();
		prepare();
	}

	/**
	 * Called from onCreate on Wi-Fi, from ignoreClicked, and from onResume after an overlay
	 * closes. Each call initializes the client and requests the configuration again, and the
	 * integrations that follow check their own NONE ids.
	 */
	protected void prepare() {
		initializeETVClient();
		prepareMobileAppTracker();
		prepareUrbanAirship();
		prepareTapjoy();
	}

	private void prepareMobileAppTracker() {
		// Needs both the id and the key; either one set to NONE skips the tracker, leaving
		// mMobileAppTracker null.
		if (getString(R.string.homat_id).equals(NONE) || getString(R.string.homat_key).equals(NONE)) return;
		mMobileAppTracker = new MobileAppTracker(this, getString(R.string.homat_id), getString(R.string.homat_key));
		if (DEBUG) {
			Log.d(TAG, "prepareMobileAppTracker: id="+getString(R.string.homat_id));
			mMobileAppTracker.setAllowDuplicates(true);
			mMobileAppTracker.setDebugMode(true);
		}
		// Install and "open" are tracked on every prepare; in debug mode duplicates are allowed.
		mMobileAppTracker.trackInstall();
		mMobileAppTracker.trackAction("open");
	}

	private void prepareTapjoy() {
		// Needs both the id and the key; either one set to NONE skips the connect request.
		if (getString(R.string.tapjoy_id).equals(NONE) || getString(R.string.tapjoy_key).equals(NONE)) return;
		if (DEBUG) {
			Log.d(TAG, "prepareTapjoy: id="+getString(R.string.tapjoy_id));
			TapjoyConnect.enableLogging(true);
		}
		TapjoyConnect.requestTapjoyConnect(this, getString(R.string.tapjoy_id), getString(R.string.tapjoy_key));
	}

	private void prepareUrbanAirship() {
		// Only builds the filters; onResume attaches the receivers to them. The location actions
		// come from UALocationManager, while the APID action is built from UAirship's package
		// name.
		boundServiceFilter = new IntentFilter();
		boundServiceFilter.addAction(UALocationManager.getLocationIntentAction(".urbanairship.location.LOCATION_SERVICE_BOUND"));
		boundServiceFilter.addAction(UALocationManager.getLocationIntentAction(".urbanairship.location.LOCATION_SERVICE_UNBOUND"));
		apidUpdateFilter = new IntentFilter();
		apidUpdateFilter.addAction(UAirship.getPackageName() + ".apid.updated");
		if (DEBUG) Log.d(TAG, "prepareUrbanAirship: apid="+PushManager.shared().getAPID()+" "+PushManager.shared().getPreferences().getPushId());
	}

	private void incrementUserData(final String pName) {
		incrementUserData(pName,1);
	}
	
	/**
	 * Read, add, write counter in shared preferences. Example: a stored 2 with amount 1 becomes 3;
	 * a missing key starts from 0.
	 */
	private void incrementUserData(final String pName,final int pAmount) {
		SharedPreferences prefs = getSharedPreferences(QuaveTroApplication.PREFERENCES, MODE_PRIVATE);
		if (prefs==null) return;
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor==null) return;
		int n = prefs.getInt(pName,0);
		prefsEditor.putInt(pName, n+pAmount);
		prefsEditor.commit();
	}
	// G+ stuff
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Acts only while the sign-in dialog is showing. With a resolution, the result comes back
		// to onActivityResult under REQUEST_CODE_RESOLVE_ERR, which reconnects on RESULT_OK; if
		// sending the resolution intent fails, it reconnects directly.
		if (DEBUG) Log.d(TAG, "onConnectionFailed: G+ hr="+result.hasResolution()+" e="+result.getErrorCode());
		if (mConnectionProgressDialog.isShowing()) {
			// attempt to start the process of resolving the connection failure
			if (result.hasResolution()) {
				try {
					result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
				} catch (IntentSender.SendIntentException e) {
					Log.e(TAG, "onConnectionFailed: ", e);
					mPlusClient.connect(); // there was an error, try reconnecting again
				}
			} else {
				mConnectionProgressDialog.dismiss();
			}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if (DEBUG) Log.d(TAG, "onConnected: G+");
		// Closes the dialog opened during sign-in, then counts the sign-in locally and, when the
		// tracker exists, sends two interface events.
		mConnectionProgressDialog.dismiss();
		incrementUserData("googlePlusSignInCount");
		if (mGaTracker!=null) {
			mGaTracker.send(MapBuilder.createEvent(GA_CATEGORY_INTERFACE, GA_ACTION_GOOGLE_PLUS_SIGN_IN, GA_LABEL_COUNT, 1L).build());
			mGaTracker.send(MapBuilder.createEvent(GA_CATEGORY_INTERFACE, GA_ACTION_SHOWN_GOOGLE_PLUS_ONE, GA_LABEL_COUNT, 1L).build());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Only the two request codes this activity uses are handled; results for any other code
		// are ignored.
		if (requestCode == REQUEST_CODE_RESOLVE_ERR) {
			if (DEBUG) Log.d(TAG, "onActivityResult: G+ r="+responseCode);
			if (responseCode == RESULT_OK) { // they signed in.
				mPlusClient.connect(); // we connect to plus.
			}
		} else if (requestCode == PLUS_ONE_REQUEST_CODE) {
			if (responseCode == RESULT_OK) {
				if (DEBUG) Log.d(TAG, "onActivityResult: +1'd");
				incrementUserData("googlePlusPlusOneCount");
				if (mGaTracker!=null) mGaTracker.send(MapBuilder.createEvent(GA_CATEGORY_INTERFACE, GA_ACTION_PLUS_ONED, GA_LABEL_COUNT, 1L).build());
			} else if (responseCode == RESULT_CANCELED) {
				if (DEBUG) Log.d(TAG, "onActivityResult: G+ removed +1");
			} else {
				if (DEBUG) Log.d(TAG, "onActivityResult: G+ r="+responseCode);
			}
		}
	}

	@Override
	public void onDisconnected() {
		if (DEBUG) Log.v(TAG, "onDisconnected");
	}
	
	private void sendGoogleAnalyticsLoadingView() {
		if (mGaTracker==null) return;
		// Uses the data URI of the current intent; a launch without one sends the loading view
		// with no referrer fields.
		Intent intent = getIntent();
		Uri uri = intent.getData();
		mGaTracker.send(MapBuilder.createAppView()
				.setAll(getReferrerMapFromUri(uri))
				.set("&cd",GA_VIEW_LOADING)
				.build());
	}
	
	/**
	 * Example: a URI carrying utm_source yields the campaign fields parsed from the full URL. A
	 * URI without it but with an authority yields "&cm" set to "referral" and "&cs" set to that
	 * authority. A null URI, or one with neither, yields an empty map.
	 */
	Map<String, String> getReferrerMapFromUri(Uri uri) {
		MapBuilder paramMap = new MapBuilder();
		// If no URI, return an empty map.
		if (uri == null) {
			return paramMap.build();
		}
		// If the URI has a campaign source, take the campaign data from it.
		if (uri.getQueryParameter(GA_CAMPAIGN_SOURCE_PARAM) != null) {
			paramMap.setCampaignParamsFromUrl(uri.toString());
		// Otherwise report the URI's authority as a referral source.
		} else if (uri.getAuthority()!=null) {
			paramMap.set("&cm", "referral");
			paramMap.set("&cs", uri.getAuthority());
		}
		return paramMap.build();
	}

	/**
	 * Called on every resume over Wi-Fi; skipped when the application id resource is NONE.
	 */
	private void activateFacebook() {
		String ID_FACEBOOK_APPLICATION = getString(R.string.fb_app_id);
		if (!ID_FACEBOOK_APPLICATION.equals(NONE)) {
			AppEventsLogger.activateApp(this,ID_FACEBOOK_APPLICATION);
		}
	}
}
