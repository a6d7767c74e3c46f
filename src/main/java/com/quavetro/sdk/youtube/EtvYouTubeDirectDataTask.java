/*
 * A background task that fetches the video info endpoint for one YouTube video id and extracts a
 * direct stream URL. doInBackground downloads the whole response as a form-encoded string, finds
 * the url_encoded_fmt_stream_map parameter and decodes it once. It then hands the result to
 * parseUrlEncodedFormatStreamMap, which picks the first entry that has a url and whose type is
 * absent or contains mp4. The URL is delivered to the callback on the main thread; a network,
 * parse or decode failure delivers null instead.
 */
package com.quavetro.sdk.youtube;

import android.os.AsyncTask;
import android.util.Log;

import com.quavetro.sdk.ETVClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Scanner;

public class EtvYouTubeDirectDataTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "EtvYouTubeDirectDataTask";

    private static final String HTTP_METHOD_GET = "GET";
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int SOCKET_TIMEOUT = 30000;
    private static final String UTF_8 = "UTF8"; // NO I18N
    private static final String YOUTUBE_VIDEO_INFO_URL = "https://www.youtube.com/get_video_info?video_id=%s";

    /**
     * One manager is shared by all tasks and installed as the process-wide default cookie handler
     * on each request, so cookies carry over between fetches.
     */
    private static CookieManager cookieManager;

    private Callback callback;

    public interface Callback {
        void onComplete(String url);
    }

    public EtvYouTubeDirectDataTask() {
        // The manager is created by the first task constructed and reused by every later one.
        if (cookieManager == null) cookieManager = new CookieManager();
    }

    @Override
    public String doInBackground(String... id) {
        if (ETVClient.isDebugEnabled()) Log.v(TAG, String.format("doInBackground: id=%s", id[0]));
        String ytRawData;
        try {
            // Only id[0] is read, so the task must be executed with at least one argument.
            final URL url = new URL(String.format(YOUTUBE_VIDEO_INFO_URL, id[0]));
            final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            final InputStream in;
            CookieHandler.setDefault(cookieManager);
            connection.setDoInput(true);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(SOCKET_TIMEOUT);
            connection.setRequestMethod(HTTP_METHOD_GET);
            in = connection.getInputStream();
            try {
                // The \A delimiter makes the scanner return the whole body as a single token. An
                // empty body reads as an empty string.
                Scanner scanner = new Scanner(in).useDelimiter("\\A");
                ytRawData = scanner.hasNext() ? scanner.next() : "";
            } finally {
                in.close();
                connection.disconnect();
            }
        } catch (MalformedURLException mue) {
            Log.e(TAG, "doInBackground: ", mue);
            return null;
        } catch (IOException ioe) {
            Log.e(TAG, "doInBackground: ", ioe);
            return null;
        }

        String url = null;
        // The body is split on '&' into name=value pairs; empty pieces, such as one left by a
        // trailing '&', are skipped.
        for (String param : ytRawData.split("&")) {
            if (param == null || param.length() == 0) {
                continue;
            }
            // String.split drops trailing empty strings, so a pair like 'name=' yields one element
            // and fails the length check.
            String[] splitParam = param.split("=");
            if (splitParam.length < 2 || splitParam[0] == null || splitParam[1] == null ||
                !splitParam[0].equals("url_encoded_fmt_stream_map")) {
                continue;
            }
            String decodedParam = decodeUrlEncodedUtf8String(splitParam[1]);
            if (decodedParam != null) {
                url = parseUrlEncodedFormatStreamMap(decodedParam);
            }
            // The loop stops at the first url_encoded_fmt_stream_map parameter, so url stays null
            // if decoding or parsing that one fails.
            break;
        }

        return url;
    }

    @Override
    public void onPostExecute(String url) {
        if (ETVClient.isDebugEnabled()) Log.v(TAG, String.format("onPostExecute: video=%s", url));
        if (callback != null) callback.onComplete(url);
    }

    @SuppressWarnings("SpellCheckingInspection")
    private String parseUrlEncodedFormatStreamMap(String urlEncodedFormatStreamMap) {
        String url;
        // After the outer decode, entries are split on ',' and their fields on '&'.
        for (String streamData : urlEncodedFormatStreamMap.split(",")) {
            String type = null;
            // url is reset for each entry, so a url from an earlier entry whose type was rejected
            // is never returned for a later one.
            url = null;
            for (String s : streamData.split("&")) {
                String[] split = s.split("=");
                if (split.length < 2 || split[0] == null || split[0].length() == 0 || split[1] == null || split[1].length() == 0) {
                    continue;
                }
                if (split[0].equals("type")) {
                    type = decodeUrlEncodedUtf8String(split[1]);
                } else if (split[0].equals("url")) {
                    url = decodeUrlEncodedUtf8String(split[1]);
                }
            }
            // An entry with no type is accepted; with types 'video/webm' then 'video/mp4', the
            // first entry is skipped and the second one's url is returned.
            if (url != null && (type == null || type.contains("mp4"))) {
                if (ETVClient.isDebugEnabled()) Log.v(TAG, String.format("parseUrlEncodedFormatStreamMap: url=%s", url));
                return url;
            }
        }
        return null;
    }

    /**
     * Returns null rather than throwing when the charset is unsupported, and callers treat null as
     * no result; malformed percent escapes make URLDecoder throw IllegalArgumentException, which
     * is not caught here.
     */
    private String decodeUrlEncodedUtf8String(String urlEncodedString) {
        String decoded = null;
        try {
            decoded = URLDecoder.decode(urlEncodedString, UTF_8);
        } catch (UnsupportedEncodingException uee) {
            Log.e(TAG, "decodeUrlEncodedUtf8String", uee);
        }
        return decoded;
    }

    /**
     * Set this before the task runs; without a callback, the result is only logged and then
     * dropped.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
