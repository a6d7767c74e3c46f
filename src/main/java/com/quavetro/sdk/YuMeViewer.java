/*
 * Hosts a YuMe preroll ad on screen. onCreate sizes the container from intent extras, registers
 * this activity with YuMe, hands the container to the SDK and starts the ad. Later lifecycle
 * callbacks forward to YuMe's static methods: pause stops the ad, resume shows it again and back
 * is passed to the SDK.
 */
package com.quavetro.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * This activity hosts the YuMe ad view.
 */
public class YuMeViewer extends Activity
{
   private static final String TAG = "EndlessYuMeViewer";


   /*
    * (non-Javadoc)
    *
    * @see android.app.Activity#onCreate(android.os.Bundle)
    */
   @Override
   public void onCreate (Bundle pSavedInstanceState)
   {
      super.onCreate(pSavedInstanceState);
      // The layout must be set before findViewById, or the container lookup returns null.
      setContentView(R.layout.yume);

      FrameLayout yumeContainer = (FrameLayout) findViewById(R.id.yumeContainer);

      Bundle extras = this.getIntent().getExtras();
      if (extras != null) {
         // getInt returns 0 for a missing key, so extras lacking these keys give the container
         // zero width or height.
         int w = extras.getInt(YuMe.SCREEN_WIDTH);
         int h = extras.getInt(YuMe.SCREEN_HEIGHT);

         if (ETVClient.getInstance().getDebugMode()) {
            Log.d(TAG, "onCreate: w=" + w + " h=" + h);
         }

         yumeContainer.setLayoutParams(new FrameLayout.LayoutParams(w, h));
      }

      // The parent view must be set before startAd. startAd does nothing unless YuMe.init has
      // already created the SDK interface.
      YuMe.setActivityContext(this);
      YuMe.setParentView(yumeContainer);
      YuMe.startAd();
   }


   /*
    * (non-Javadoc)
    *
    * @see android.app.Activity#onResume()
    */
   @Override
   public void onResume ()
   {
      super.onResume();
      YuMe.onViewerResume();
   }


   /*
    * (non-Javadoc)
    *
    * @see android.app.Activity#onPause()
    */
   @Override
   public void onPause ()
   {
      super.onPause();
      YuMe.onViewerPause();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
      YuMe.onBackPressed();
   }


   /*
    * (non-Javadoc)
    *
    * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
    */
   @Override
   public void onConfigurationChanged (final Configuration pNewConfiguration)
   {
      if (ETVClient.getInstance().getDebugMode()) {
         Log.d(TAG, "onConfigurationChanged: ");
      }

      super.onConfigurationChanged(pNewConfiguration);
      FrameLayout yumeContainer = (FrameLayout) findViewById(R.id.yumeContainer);

      if (yumeContainer != null) {
         DisplayMetrics metrics = new DisplayMetrics();
         Display size = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
         size.getMetrics(metrics);
         // After a rotation the container takes the full display size in pixels, replacing the
         // size passed in the extras.
         yumeContainer.setLayoutParams(new FrameLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels));
      }
   }
}
