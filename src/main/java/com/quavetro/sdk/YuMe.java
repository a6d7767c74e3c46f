package com.quavetro.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.FrameLayout;

import com.yume.android.sdk.YuMeAdBlockType;
import com.yume.android.sdk.YuMeAdEvent;
import com.yume.android.sdk.YuMeAdParams;
import com.yume.android.sdk.YuMeAppInterface;
import com.yume.android.sdk.YuMeException;
import com.yume.android.sdk.YuMeSDKInterfaceImpl;
import com.yume.android.sdk.YuMeStorageMode;

import java.lang.ref.WeakReference;

/**
 * This class handles the YuMe Ad Framework through the YuMe Android SDK.
 */
public class YuMe
{
   /** The abbreviated class name used in log messages. */
   private static final String TAG = "ETVYuMe";

   /** The screen width used to create the FrameLayout parent of the ad. */
   public static final String SCREEN_WIDTH = "screenWidth";

   /** The screen height used to create the FrameLayout parent of the ad. */
   public static final String SCREEN_HEIGHT = "screenHeight";

   /** Whether to print verbose logging messages. */
   private static final boolean DEBUG = ETVClient.getInstance().getDebugMode();

   /** The cached YuMe singleton object. */
   private static YuMe mInstance = null;

   /** The instance variable to the YuMe SDK implementation. */
   public static YuMeSDKInterfaceImpl mSdkInterface = null;

   /** The instance variable to the application context. */
   private static WeakReference<Context> mContext = new WeakReference<Context>(null);

   /** The instance variable to the current activity. */
   private static WeakReference<Context> mActivityContext = new WeakReference<Context>(null);

   /** This indicates if the YuMe api was called. */
   private static boolean bInvoked = false;

   /**
    * This must be set in the manifest in the application meta-data with name
    * "com.quavetro.sdk.yume.url".
    */
   private static String adServerUrl;

   /**
    * This must be set in the manifest in the application meta-data with name
    * "com.quavetro.sdk.yume.id".
    */
   private static String domainId;

   /** This constant indicates the amount of space YuMe should use. */
   private static final int YUME_SIZE_IN_MB = 100;

   /**
    * This object's YuMeApp_EventListener() method is called by YuMe's SDK just
    * like you would handle any other event in Java.
    */
   private static YuMeAppInterface mEventListener = null;

   /** This boolean tells whether the YuMe SDK has been initialized. */
   private static boolean bInitialized = false;

   /**
    * Creates a new instance of YuMe adding the given context to the internal
    * activity context and reading the ad server settings from the manifest.
    *
    * @param pContext
    *           The application context.
    */
   private YuMe (Context pContext)
   {
      // Cache the context.
      mContext = new WeakReference<Context>(pContext);

      // Update the activity context.
      mActivityContext = new WeakReference<Context>(pContext);

      // Get the meta-data out of the manifest.
      try {
         // The meta-data is read from the package named "com.quavetro", not from pContext's own
         // package. If that package is not installed, the NameNotFoundException is caught below
         // and adServerUrl and domainId stay null.
         if (pContext.getPackageManager() != null) {
            PackageManager pm = pContext.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo("com.quavetro",
                     PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);

            if (ai != null) {
               if (ai.metaData != null) {
                  // A missing key leaves the field null, and init() passes it to the SDK
                  // unchanged.
                  adServerUrl = ai.metaData.getString("com.quavetro.sdk.yume.url");
                  domainId = ai.metaData.getString("com.quavetro.sdk.yume.id");
               }
            }
         }
      } catch (Exception e) {
         Log.e(TAG, "YuMe: ", e);
      }
   }

   /**
    * This creates a singleton YuMe object and your application must call this
    * before using any other YuMe api.
    *
    * @param pApplicationContext
    *           The application context.
    * @param pApplicationListener
    *           The YuMe event listener.
    */
   public static void init (Context pApplicationContext, YuMeAppInterface pApplicationListener)
   {
      // A null context makes the whole call a no-op, so the listener is not cached either.
      if (pApplicationContext != null) {
         // The singleton is built once. Later calls with a different context neither re-read the
         // manifest nor replace mContext.
         if (mInstance == null) {
            mInstance = new YuMe(pApplicationContext);
         }

         // Cache the listener.
         mEventListener = pApplicationListener;

         // This guard makes the SDK set up once per init/deinit cycle. onPause() clears
         // bInitialized after DeInit, and onResume() calls init() again.
         if (bInitialized == false) {
            // Initialize the YuMe Android SDK.
            mSdkInterface = new YuMeSDKInterfaceImpl();

            // Create the ad parameters object.
            final YuMeAdParams adParams = new YuMeAdParams();

            // Where YuMe's servers are.
            adParams.adServerUrl = adServerUrl;

            // Your YuMe Domain Id.
            adParams.domainId = domainId;

            // The amount of space to reserve on the file system to download and
            // cache ads.
            adParams.storageSize = YUME_SIZE_IN_MB;
            // The ad cache is kept on external storage, limited to YUME_SIZE_IN_MB (100 MB).
            adParams.eStorageMode = YuMeStorageMode.EXTERNAL_STORAGE;
            adParams.bEnableAutoPrefetch = true;

            // Enable file caching of ads.
            adParams.bEnableCaching = true;

            // Verbose logging, only in debug mode.
            adParams.bEnableConsoleLogging = DEBUG;

            // Support VAST format ads.
            adParams.bRequireVastAds = true;

            // Support video file formats.
            adParams.bSupportMP4 = true;
            adParams.bSupport3GPP = true;

            // Support fall-back network detection.
            adParams.bSupportAutoNetworkDetect = true;

            // Support high bitrate ads.
            adParams.bSupportHighBitRate = true;

            // Verbose logging, only in debug mode.
            adParams.bEnableFileLogging = DEBUG;

            if (DEBUG) {
               Log.d(TAG, "init: ");
            }

            // Initialize the YuMe Android SDK.
            try {
               // Invoke the YuMe SDK init() method.
               mSdkInterface.YuMeSDK_Init(adParams, pApplicationListener);

               // bInitialized becomes true only if both Init and InitAd succeed. On failure it
               // stays false, so the next init() (for example from onResume) creates a fresh
               // interface and tries again.
               mSdkInterface.YuMeSDK_InitAd(YuMeAdBlockType.PREROLL);

               bInitialized = true;
            } catch (YuMeException e) {
               // mSdkInterface was already assigned above, so it stays non-null even when
               // initialization fails.
               if (DEBUG) {
                  Log.d(TAG, "adServerUrl=" + adServerUrl);
               }

               // Handle mobile ad initialization errors.
               Log.e(TAG, "init: ", e);
            }
         }
      }
   }

   /**
    * This method returns the activity context in YuMe.
    *
    * @return The context of the current activity.
    */
   public static Context getActivityContext ()
   {
      // Returns null if no activity was set or it has been garbage collected.
      return mActivityContext.get();
   }

   /**
    * This method sets the activity context in YuMe.
    *
    * @param pContext
    *           The context of the current activity.
    */
   public static void setActivityContext (final Context pContext)
   {
      mActivityContext = new WeakReference<Context>(pContext);
   }

   /**
    * This method passes the container view for the ad to the SDK.
    *
    * @param pView
    *           The FrameLayout
    */
   public static void setParentView (FrameLayout pView)
   {
      // mSdkInterface is null only before the first init() or after a successful DeInit in
      // onPause(). Calls made then are ignored.
      if (mSdkInterface != null) {
         try {
            mSdkInterface.YuMeSDK_SetParentView(pView);

            if (DEBUG) {
               Log.d(TAG, "setParentView: ");
            }
         } catch (YuMeException e) {
            Log.e(TAG, "setParentView: ", e);
         }
      }
   }

   /**
    * This method attempts to start an ad, reporting an ad error to the
    * listener if it cannot be shown.
    */
   public static void startAd ()
   {
      if (mSdkInterface != null) {
         try {
            mSdkInterface.YuMeSDK_ShowAd(YuMeAdBlockType.PREROLL);

            if (DEBUG) {
               Log.d(TAG, "startAd: ");
            }
         } catch (YuMeException e) {
            /** Got an error starting up the ad, Lets go. */
            Log.e(TAG, "startAd: ", e);

            // A failure to show is reported to the listener as an AD_ERROR event, so it is handled
            // the same way as an SDK-reported ad error.
            if (mEventListener != null) {
               mEventListener.YuMeApp_EventListener(YuMeAdBlockType.PREROLL, YuMeAdEvent.AD_ERROR,
                        "I'm just making this up as I go alone.");
            }
         }
      }
   }

   /**
    * This method calls the YuMe SDK back pressed function when a user presses
    * the back button while the ad is playing.
    *
    */
   public static void onBackPressed ()
   {
      if (mSdkInterface != null) {
         // Pass the message to YuMe SDK.
         try {
            mSdkInterface.YuMeSDK_BackKeyPressed();
         } catch (YuMeException e) {
            Log.e(TAG, "onBackPressed: ", e);
         }
      }
   }

   /**
    * This destroys the YuMe SDK so it can reinit in Activity.onResume().
    */
   public static void onPause ()
   {
      // With no SDK instance, only the flag is reset, so the next onResume() initializes again.
      if (mSdkInterface == null) {
         bInitialized = false;
      } else {
         // prepare() sets bInvoked to skip DeInit for one pause, and onResume() clears it again.
         // If DeInit throws, mSdkInterface and bInitialized stay set, and the next init() does
         // nothing.
         if (bInvoked == false) {
            try {
               // Invoke the YuMe SDK deInit() method.
               mSdkInterface.YuMeSDK_DeInit();

               // Clear the object and reset the status.
               mSdkInterface = null;
               bInitialized = false;
            } catch (YuMeException e) {
               Log.e(TAG, "onPause: ", e);
            }
         }
      }
   }

   /**
    * This method handles when the user leaves the video player when an ad is
    * still playing.
    *
    */
   public static void onViewerPause ()
   {
      if (mSdkInterface != null) {
         if (DEBUG) {
            Log.d(TAG, "onViewerPause: ");
         }

         // Stop the ad.
         try {
            mSdkInterface.YuMeSDK_StopAd();
         } catch (YuMeException e) {
            Log.e(TAG, "onViewerPause: ", e);
         }
      }
   }

   /**
    * This reinitializes the YuMe SDK so that it can be restarted after
    * onViewerResume.
    *
    */
   public static void onResume ()
   {
      if (DEBUG) {
         Log.d(TAG, "onResume: ");
      }

      // Uses the cached context and listener. If the application context has been collected,
      // mContext.get() is null and init() does nothing.
      init(mContext.get(), mEventListener);

      // bInvoked lasts for a single pause/resume cycle.
      if (bInvoked) {
         bInvoked = false;
      }
   }

   /**
    * This method restarts an ad when a user returns to the video activity.
    */
   public static void onViewerResume ()
   {
      if (mSdkInterface != null) {
         if (DEBUG) {
            Log.d(TAG, "onViewerResume: ");
         }

         // Restart the ad when back in Activity.
         try {
            mSdkInterface.YuMeSDK_ShowAd(YuMeAdBlockType.PREROLL);
         } catch (YuMeException e1) {
            Log.e(TAG, "onViewerResume: ", e1);
         }
      }
   }

   /**
    * This method marks the YuMe api as invoked so that the next onPause() does
    * not deinitialize the SDK.
    *
    */
   public static void prepare ()
   {
      // The mark is only set while an SDK instance exists, so calling this before init() has no
      // effect.
      if (mSdkInterface != null) {
         bInvoked = true;
      }
   }
}
