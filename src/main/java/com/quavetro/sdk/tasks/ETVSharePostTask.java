package com.quavetro.sdk.tasks;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.quavetro.sdk.ETVVideoInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class is used to post the share info to Endless API.
 *
 */
public class ETVSharePostTask extends AsyncTask<Void, Void, Boolean>
{
   /** The abbreviated class name used in log messages. */
   private static final String TAG = "EndlessSharePostTask";

   /** A copy of the app id. */
   private final String mAppId;

   /** A copy of the video info to post to Endless API. */
   private final ETVVideoInfo mVideoInfo;

   /** A copy of the url to post to Endless API. */
   private final String mSharePostUrl;

   /** A copy of the share key to post to Endless API. */
   private final String mShareKey;


   /**
    * This constructor is used to post share info.
    *
    * @param pAppId
    *           This app's ID.
    * @param pVideoInfo
    *           The video info object with the information to post.
    * @param pSharePostUrl
    *           The url to Endless API.
    * @param pShareKey
    *           The key used to build the posted share path.
    */
   public ETVSharePostTask (final String pAppId, final ETVVideoInfo pVideoInfo,
            final String pSharePostUrl, final String pShareKey)
   {
      mAppId = pAppId;
      mVideoInfo = pVideoInfo;
      mSharePostUrl = pSharePostUrl;
      mShareKey = pShareKey;
   }


   /*
    * (non-Javadoc)
    *
    * @see android.os.AsyncTask#doInBackground(Params[])
    */
   @Override
   protected Boolean doInBackground (final Void... pNotUsed)
   {
      // Check whether the data is valid.
      if (mAppId == null) {
         // Any missing input returns false without making a network call.
         return false;
      }
      if (mVideoInfo == null) {
         return false;
      }
      if (mSharePostUrl == null) {
         return false;
      }
      if (mShareKey == null) {
         return false;
      }

      // Initialize the Http request object as per the format.
      HttpClient httpClient = new DefaultHttpClient();
      // Forces HTTP/1.1 and sends a user agent built from the OS release, manufacturer and model.
      httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);

      // A friendly user-agent header.
      httpClient.getParams().setParameter("http.useragent", //
               "QuaveTro/1.0.0 (Android " + Build.VERSION.RELEASE + "; "
                        + Build.MANUFACTURER + "; " + Build.MODEL + ")");

      // Create HTTP POST object for posting the share information.
      final HttpPost httpPost = new HttpPost(mSharePostUrl);

      // Add in the parameters.
      List<NameValuePair> data = new ArrayList<NameValuePair>();
      data.add(new BasicNameValuePair("app", mAppId));
      data.add(new BasicNameValuePair("title", mVideoInfo.title));
      data.add(new BasicNameValuePair("thumbnail", mVideoInfo.thumbnailUrl));
      data.add(new BasicNameValuePair("video", mVideoInfo.videoUrl));
      // The posted path is the share key followed by ".html".
      data.add(new BasicNameValuePair("path", mShareKey + ".html"));

      // Encode the parameters as a form entity and attach it to the HttpPost
      // object.
      try {
         // If encoding fails, the request below is still sent, but without a body.
         httpPost.setEntity(new UrlEncodedFormEntity(data));
      } catch (UnsupportedEncodingException ex) {
         Log.e(TAG, "doInBackground: ", ex);
      }

      try {
         // Make the execution of the POST request.
         HttpResponse response = httpClient.execute(httpPost);

         // A missing response or status line counts as failure.
         if (response == null) {
            return false;
         } else if (response.getStatusLine() == null) {
            return false;
         } else {
            // Only status 200 counts as success; any other 2xx code returns false.
            return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
         }
      } catch (IOException ex) {
         // Network failures return false instead of propagating.
         Log.e(TAG, "doInBackground: ", ex);
         return false;
      } finally {
         // Each task has its own client, so its connections are closed here.
         httpClient.getConnectionManager().shutdown();
      }
   }


   /*
    * (non-Javadoc)
    *
    * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
    */
   @Override
   protected void onPostExecute (final Boolean pFinished)
   {
   }
}
