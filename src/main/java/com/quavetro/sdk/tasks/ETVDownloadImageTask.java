package com.quavetro.sdk.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.quavetro.sdk.ETVClient;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class is used to download images, from the cache when available, and
 * show them in an image view.
 *
 */
public class ETVDownloadImageTask extends AsyncTask<String, Integer, Bitmap>
{
   /** The abbreviated class name used in log messages. */
   private static final String TAG = "ETVDownloadImageTask";

   /**
    * This interface defines the callbacks when an image download is complete or
    * is cancelled.
    *
    */
   public static interface Callback
   {
      /**
       * This method is called when a download is complete.
       */
      public abstract void downloadComplete ();


      /**
       * This method is called when a download is canceled.
       */
      public abstract void downloadCanceled ();
   }

   /** A weak reference to the image view so that it can be garbage collected. */
   private final WeakReference<ImageView> viewReference;

   /** The parent view to check if it changed while downloading. */
   private final WeakReference<View> parentReference;

   /** The maximum height to store the images at or zero. */
   private final int maxHeight;

   /** The maximum width to store the images at or zero. */
   private final int maxWidth;

   /**
    * This value is checked against the parent view's tag when the download is
    * complete to verify the parent view's tag has not changed.
    */
   private Object mTag;

   /**
    * This is a callback to let the caller know the download has finished.
    */
   private Callback mCallback;


   /**
    * This constructor is called when downloading an image without a parent
    * view check.
    *
    * @param pIcon
    *           The ImageView to show the image in.
    */
   public ETVDownloadImageTask (final ImageView pIcon)
   {
      viewReference = new WeakReference<ImageView>(pIcon);

      // With no parent reference, onPostExecute always sets the bitmap and fires the callback.
      parentReference = null;
      maxHeight = 0;
      maxWidth = 0;
   }


   /**
    * This constructor is called when downloading an image whose parent view
    * may change while downloading.
    *
    * @param pIcon
    *           The ImageView to show the image in.
    * @param pParent
    *           The parent view whose tag must match pTag to display the image
    *           when the download is complete.
    * @param pTag
    *           The value to compare the parent's tag against to verify the
    *           parent has not changed while downloading the image.
    */
   public ETVDownloadImageTask (final ImageView pIcon, final View pParent, final Object pTag)
   {
      viewReference = new WeakReference<ImageView>(pIcon);
      if (pParent != null) {
         parentReference = new WeakReference<View>(pParent);
      } else {
         parentReference = null;
      }

      // Compared with equals() against the parent's tag once the download finishes.
      mTag = pTag;

      maxHeight = 0;
      maxWidth = 0;
   }


   /**
    * This constructor is called when downloading an image whose parent view
    * may change while downloading, with a maximum bounds.
    *
    * @param pIcon
    *           The ImageView to show the image in.
    * @param pParent
    *           The parent view whose tag must match pTag to display the image
    *           when the download is complete.
    * @param pTag
    *           The value to compare the parent's tag against to verify the
    *           parent has not changed while downloading the image.
    * @param pMaxHeight
    *           The max height of the image to load. Only applies if loading
    *           from scratch. If the image to load already exists in memory, it
    *           will be of the sizing used when loaded to memory.
    * @param pMaxWidth
    *           The max width of the image to load. Only applies if loading from
    *           scratch. If the image to load already exists in memory, it will
    *           be of the sizing used when loaded to memory.
    */
   public ETVDownloadImageTask (final ImageView pIcon, final View pParent, final Object pTag, final int pMaxHeight,
            final int pMaxWidth)
   {
      viewReference = new WeakReference<ImageView>(pIcon);
      if (pParent != null) {
         parentReference = new WeakReference<View>(pParent);
      } else {
         parentReference = null;
      }

      mTag = pTag;
      maxWidth = pMaxWidth;
      maxHeight = pMaxHeight;
   }


   /*
    * (non-Javadoc)
    *
    * @see android.os.AsyncTask#doInBackground(Params[])
    */
   @Override
   protected Bitmap doInBackground (final String... pUrl)
   {
      Bitmap icon = null;

      // A null or empty URL returns null without touching the cache or network. In the parent-less
      // case, that null then clears the image view.
      if ((pUrl[0] != null) && (pUrl[0].length() != 0)) {
         // The cache is tried first. A cached bitmap keeps the size it was stored at, whatever the
         // bounds given here.
         icon = ETVClient.getInstance().retrieveBitmapFromCache(pUrl[0]);

         if (icon != null) {
            if (ETVClient.getInstance().getDebugMode()) {
               Log.d(TAG, "doInBackground: from cache: " + pUrl[0]);
            }
         } else {
            // It's an error if null is returned, the icon will simply not show.
            try {
               // Bounds are applied only when both limits are positive. The shorter constructors
               // set both to 0.
               if ((maxHeight > 0) && (maxWidth > 0)) {
                  icon = downloadImageWithRestrictedBounds(pUrl[0]);
               } else {
                  icon = downloadImage(pUrl[0]);
               }
            } catch (MalformedURLException murle) {
               murle.printStackTrace();
            } catch (IOException ioe) {
               ioe.printStackTrace();
            } catch (OutOfMemoryError oome) {
               // Oh well, better luck next time...
               oome.printStackTrace();
            }
         }
      }

      return icon;
   }


   /*
    * (non-Javadoc)
    *
    * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
    */
   @Override
   protected void onPostExecute (final Bitmap pIcon)
   {
      // This path replaces the bitmap and calls downloadComplete() even when the icon is null.
      if (parentReference == null) {
         // Update the bitmap on the image view.
         replaceBitmap(pIcon);

         if (mCallback != null) {
            mCallback.downloadComplete();
         }
      } else {
         // Update the bitmap on the image view.
         View parent = parentReference.get();
         // The bitmap is shown only if the parent still exists and its tag still equals mTag. No
         // callback is fired on this path.
         if (parent != null) {
            Object tag = parent.getTag();
            if ((tag != null) && tag.equals(mTag))
               replaceBitmap(pIcon);
            }
      }
   }


   /**
    * This method replaces the current bitmap on the image view.
    *
    * @param pIcon
    *           The new bitmap to display.
    */
   private void replaceBitmap (final Bitmap pIcon)
   {
      final ImageView imageView = viewReference.get();
      if (imageView != null) {
         // Fades the image in from fully transparent over 200 ms at a constant rate.
         final AlphaAnimation iconAnimation = new AlphaAnimation(0.0f, 1.0f);

         iconAnimation.setDuration(200);
         iconAnimation.setInterpolator(new LinearInterpolator());
         imageView.startAnimation(iconAnimation);
         imageView.setImageBitmap(pIcon);
      }
   }


   /**
    * This method downloads the image with restricted bounds from the url.
    *
    * @param pStringUrl
    *           The url to the image.
    * @return A new bitmap image.
    * @throws OutOfMemoryError
    * @throws IOException
    */
   private Bitmap downloadImageWithRestrictedBounds (final String pStringUrl)
      throws IOException, OutOfMemoryError
   {
      final BitmapFactory.Options options = new BitmapFactory.Options();

      // The first decode reads only the dimensions, so the image is fetched twice: once for the
      // bounds and once for the pixels.
      options.inJustDecodeBounds = true;
      InputStream boundsStream = new URL(pStringUrl).openStream();
      BitmapFactory.decodeStream(boundsStream, null, options);
      boundsStream.close();
      // The shorter side is divided by its own limit. For example, 2000x1000 with maxHeight 250
      // gives round(1000/250) = 4, which decodes about 500x250. A result below 1 leaves the image
      // at full size.
      if ((options.outHeight > maxHeight) || (options.outWidth > maxWidth)) {
         if (options.outWidth > options.outHeight) {
            options.inSampleSize = Math.round(((float) options.outHeight) / maxHeight);
         } else {
            options.inSampleSize = Math.round(((float) options.outWidth) / maxWidth);
         }
      }

      options.inJustDecodeBounds = false;
      InputStream imageStream = new URL(pStringUrl).openStream();
      Bitmap bm = BitmapFactory.decodeStream(imageStream, null, options);
      imageStream.close();
      if (bm != null) {
         // Only successful decodes are cached, keyed by the URL string and stored at the sampled
         // size.
         ETVClient.getInstance().storeBitmapInCache(pStringUrl, bm);
      }

      return bm;
   }


   /**
    * This method downloads the image from the url.
    *
    * @param pStringUrl
    *           The url to the image.
    * @return A new bitmap image.
    * @throws OutOfMemoryError
    * @throws IOException
    */
   private Bitmap downloadImage (final String pStringUrl) throws IOException, OutOfMemoryError
   {

      if (ETVClient.getInstance().getDebugMode()) {
         Log.d(TAG, "downloadImage: " + pStringUrl);
      }
      // Decodes at full size with no sampling.
      InputStream imageStream = new URL(pStringUrl).openStream();
      Bitmap bm = BitmapFactory.decodeStream(imageStream);
      imageStream.close();
      if (bm != null) {
         ETVClient.getInstance().storeBitmapInCache(pStringUrl, bm);
      }

      return bm;
   }


   /**
    * This method sets the callback reference for this download.
    *
    * @param pCallback
    *           The download callback.
    */
   public void setCallback (final Callback pCallback)
   {
      mCallback = pCallback;
   }
}
