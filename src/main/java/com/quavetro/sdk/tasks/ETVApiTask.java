package com.quavetro.sdk.tasks;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.quavetro.sdk.ETVClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.simple.parser.JSONParser;

/**
 * This class is used to asynchronously make Endless API calls, either as a GET
 * request or by posting JSON data.
 */
public class ETVApiTask extends AsyncTask<String, Integer, Map<String, Object>>
{
   /** The abbreviated class name used in log messages. */
   private static final String TAG = "EtvApiTask";

   /** The error key for the error value map. */
   public static final String ERROR_KEY = "error";

   /** The constant indicating a get request for the Endless API. */
   public static final String GET = "GET";

   /** The constant indicating a post request for the Endless API. */
   public static final String POST = "POST";

   /** The error message if the error map does not contain an error key. */
   public static final String DEFAULT_ERROR_MESSAGE = "An error occurred while contacting QuaveTro.";

   /** The error message if the Endless API could not be reached in time. */
   public static final String TIMEOUT_ERROR_MESSAGE = "It took too long to contact QuaveTro!";

   /** The socket timeout for talking to the Endless API. */
   private static final int SOCKET_TIMEOUT = 30000;

   /** The connection timeout for talking to the Endless API. */
   private static final int CONNECTION_TIMEOUT = 5000;

   /** The json request to post to the Endless API or null if a get request must be made. */
   private final String data;

   /** The simple error Map if the Endless API reported an error. */
   private final Map<String, Object> mErrorObject = new HashMap<String, Object>();

   /** The response handler to handle the Endless API responses and errors. */
   private ApiResponseHandler mResponseHandler;

   /** The cookieManager to manage cookies **/
   public static CookieManager cookieManager;

   /**
    * This interface defines the callbacks when an Endless API task has either
    * an error or receives data.
    */
   public static interface ApiResponseHandler
   {
      /** The api handler that ignores all responses. */
      public static final ApiResponseHandler IGNORE_RESPONSE = new ApiResponseHandler()
      {
         @Override
         public void onApiResponse (Map<String, Object> pResponse)
         {
            // Ignore response.
         }


         @Override
         public void onApiError (Map<String, Object> pErrors)
         {
            // Ignore error.
         }
      };


      /**
       * The ApiResponseHandler's api call success method.
       *
       * @param pResponse
       *           The map of attributes returned by the Endless API.
       */
      public abstract void onApiResponse (Map<String, Object> pResponse);


      /**
       * The ApiResponseHandler's api call error method.
       *
       * @param pErrors
       *           The map of error information returned by the Endless API.
       */
      public abstract void onApiError (Map<String, Object> pErrors);
   }


   /**
    * ETVApiTask constructor used when making a GET request.
    */
   public ETVApiTask ()
   {
      data = null;
      // Defaults to the ignoring handler, so callbacks need no null check unless
      // setResponseHandler(null) is called.
      mResponseHandler = ApiResponseHandler.IGNORE_RESPONSE;
      // The first task creates the shared static manager, so cookies carry over between tasks.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && cookieManager == null) {
          cookieManager = new CookieManager();
      }
   }


   /**
    * ETVApiTask constructor used when making a POST request.
    *
    * @param pData
    *           The JSON to send to Endless API.
    */
   public ETVApiTask (final String pData)
   {
      data = pData;
      mResponseHandler = ApiResponseHandler.IGNORE_RESPONSE;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && cookieManager == null) {
          cookieManager = new CookieManager();
      }
   }


   /**
    * This method sets the response handler for API calls to Endless API.
    *
    * @param pApiResponseHandler
    *           The ApiResponseHandler that should receive the callback.
    */
   public void setResponseHandler (ApiResponseHandler pApiResponseHandler)
   {
      mResponseHandler = pApiResponseHandler;
   }


   /*
    * (non-Javadoc)
    *
    * @see android.os.AsyncTask#doInBackground(Params[])
    */
   @SuppressWarnings("unchecked")
   @Override
   protected Map<String, Object> doInBackground (final String... pUrl)
   {
      Map<String, Object> json;
      HttpURLConnection urlConnection = null;

      try {
         if (ETVClient.isDebugEnabled()) {
            Log.d(TAG, "doInBackground: url=" + pUrl[0]);
         }

         URL url = new URL(pUrl[0]);
         JSONParser jsonParser = new JSONParser();
         urlConnection = (HttpURLConnection) url.openConnection();
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // setDefault is process-wide and affects every URL connection, not only this one.
            CookieHandler.setDefault(cookieManager);
         }
         urlConnection.setDoInput(true);
         // Connecting is limited to 5 s and each read to 30 s. A timeout reaches the
         // SocketTimeoutException handler below.
         urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
         urlConnection.setReadTimeout(SOCKET_TIMEOUT);

         // A non-null data string makes the request a POST with a JSON body; null makes it a GET.
         if (data != null) {
            // Setting these parameters turns the request into a POST.
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod(POST);
            urlConnection.addRequestProperty("Content-Type", "application/json");
         } else {
            urlConnection.setRequestMethod(GET);
         }

         // Actually create the connection using the above parameters.
         urlConnection.connect();

         // This writes the POST data if it exists.
         if (data != null) {
            OutputStream posting = urlConnection.getOutputStream();
            // getBytes() uses the platform default charset.
            posting.write(data.getBytes());
            posting.close();
         }

         // Read the response from the server and close the connection.
         InputStream input = urlConnection.getInputStream();
         // The "\\A" delimiter makes next() return the whole stream as one token. An empty body
         // throws NoSuchElementException, which ends up as the default error.
         String reply = new Scanner(input).useDelimiter("\\A").next();
         // The reply must be a top-level JSON object. Any other type fails the cast and is
         // reported as the default error.
         json = (Map<String, Object>) jsonParser.parse(reply);
         input.close();
         urlConnection.disconnect();
      } catch (SocketTimeoutException ste) {
         if (ETVClient.isDebugEnabled()) {
            Log.e(TAG, "doInBackground: ", ste);
         }
         mErrorObject.put(ERROR_KEY, TIMEOUT_ERROR_MESSAGE);
         json = mErrorObject;
         // cancel(false) makes AsyncTask call onCancelled() instead of onPostExecute(), so the
         // handler receives onApiError(mErrorObject).
         cancel(false);
      } catch (Exception e) {
         if (ETVClient.isDebugEnabled()) {
            Log.e(TAG, "doInBackground: ", e);
         }

         mErrorObject.put(ERROR_KEY, DEFAULT_ERROR_MESSAGE);
         json = mErrorObject;
         cancel(false);
      } finally {
         // Disconnecting also closes a stream that an error left open.
         if (urlConnection != null) {
            urlConnection.disconnect();
         }
      }

      // A reply that parsed but carries an "error" key is also routed to onApiError. For the catch
      // paths, json is mErrorObject itself, so this put rewrites the same value.
      if (json.containsKey(ERROR_KEY)) {
         mErrorObject.put(ERROR_KEY, json.get(ERROR_KEY));

         cancel(false);
      }

      return json;
   }


   /*
    * (non-Javadoc)
    *
    * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
    */
   @Override
   public void onPostExecute (final Map<String, Object> pResponse)
   {
      // Can't contact application context if ETV client isn't loaded.
      if (ETVClient.getInstance() != null) {
         if (ETVClient.isDebugEnabled()) {
            Log.v(TAG, "onPostExecute");
         }

         // Runs only for tasks that were not cancelled. If ETVClient is not loaded, the handler
         // receives nothing at all.
         mResponseHandler.onApiResponse(pResponse);
      }
   }


   /*
    * (non-Javadoc)
    *
    * @see android.os.AsyncTask#onCancelled()
    */
   @Override
   public void onCancelled ()
   {
      // The handler always gets mErrorObject here, never the parsed reply.
      mResponseHandler.onApiError(mErrorObject);

      super.onCancelled();
   }
}
