/*
 * Hosts a YouTube iframe player for one video inside a WebView sized to the screen in
 * density-independent units, and drives it from Java by posting JavaScript calls. onCreateView
 * builds the whole page as a string from the video's title and external id, and exposes an
 * ETVWebViewJsInterface under the name playerListener so the page can report its events back. The
 * two volatile flags are written through setPlayerReady and setUserInitialized. The pause,
 * release, rewind and play commands are sent only when both flags are true, while a synchronize
 * call asks the page to report its ready and initialized state through playerListener.
 */
package com.quavetro.sdk;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

/**
 *   Fragment responsible for loading a YouTube player into a webview sized to the screen.
 */
public class ETVWebViewPlayerFragment extends Fragment {

  private static final String TAG = "ETVWebViewPlayerFragment";
  /**
   * First gate for every player command; volatile so that a write made on another thread, such as
   * a JavaScript bridge thread, is seen by the control methods.
   */
  private volatile boolean playerReady;
  /**
   * Second gate: pause, release, rewind and play are skipped until this is true, even when the
   * player is ready.
   */
  private volatile boolean userInitialized;

  /**
   * Supplies the title and external id that onCreateView writes into the page.
   */
  private ETVVideoInfo videoInfo;

  /**
   * Reached only through newInstance; the video is kept in a field for onCreateView to read.
   */
  private ETVWebViewPlayerFragment(ETVVideoInfo videoInfo) {
    this.videoInfo = videoInfo;
  }

  public static ETVWebViewPlayerFragment newInstance(ETVVideoInfo videoInfo) {
    return new ETVWebViewPlayerFragment(videoInfo);
  }

  /**
   * If the layout or the web view is not found, the layout is returned without any player set up.
   */
  @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // inflate the layout
    RelativeLayout layout = (RelativeLayout) inflater.inflate(
        R.layout.web_view_player_fragment, null);
    if (layout != null) {
      // find the web view in the layout
      final WebView web_view = (WebView) layout.findViewById(R.id.wvpfWebView);
      if (web_view != null) {
        // define JS interface methods object in Java, and add it to the web view with the variable name playerListener
        web_view.addJavascriptInterface(
            new ETVWebViewJsInterface(this), "playerListener");
        // clear the cache
        web_view.clearCache(false);
        // make the web view background match the page background
        web_view.setBackgroundColor(Color.parseColor("#111111"));
        // swallow move events, and every touch while playback is globally paused
        web_view.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes the event, so the page never sees drags, and while the
            // client is paused it sees no touches at all, which keeps taps from starting playback.
            return event.getAction() == MotionEvent.ACTION_MOVE || ETVClient.getInstance().isPaused();
          }
        });
        // draw the scroll bars inside the content as an overlay
        web_view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // setup web view settings
        WebSettings webSettings = web_view.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // JavaScript must be on for both the iframe API script and the page's calls into
        // playerListener.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        // disable built in zoom control
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        // With overview mode and the wide viewport off, one CSS pixel maps to one
        // density-independent pixel, so the width and height computed below fill the view.
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);
        // setup the html to be loaded into the web view
        final int screen_width = (int) (ETVClient.getInstance().getScreenWidth() / ETVClient.getInstance().getScreenDensity());
        final int screen_height = (int) (ETVClient.getInstance().getScreenHeight() / ETVClient.getInstance().getScreenDensity());
        // The title is HTML-encoded before going into the head, and String.valueOf writes a null
        // title as the text "null" rather than throwing.
        final String title = String.format("<title>%s</title>", TextUtils.htmlEncode(String.valueOf(videoInfo.getTitle())));
        final String height = String.format("height: %d,", screen_height);
        final String width = String.format("width: %d,", screen_width);
        // The id goes inside single-quoted JavaScript literals in both the player options and the
        // ready log, so it is escaped once and used in both places.
        final String externalId = escapeJsString(String.valueOf(videoInfo.getExternalId()));
        final String videoId = String.format("videoId: '%s',", externalId);
        final String readyConsoleLog = String.format("  console.log('player ready for %s');", externalId);
        // The script tag loads the iframe API, which calls onYouTubeIframeAPIReady to replace the
        // player div. playVideo sets autoPlayOnReady while player is still a div element, and
        // otherwise plays only once ready and initialized are both true. A paused state is
        // reported as 'released' instead of calling paused() when isCurrentVideo is false or an
        // autoplay is pending. The functions are global, so loadUrl("javascript:...") can reach
        // them.
        final String html = "<!DOCTYPE html>"+
          "<html><head>"+ title +
          "<style type=\"text/css\">"+
          "  body { margin: 0; padding: 0; background-color: #111111; }"+
          "  iframe { background-color: #111111; }"+
          "</style>"+
          "<body>"+
          "<div id=\"player\"></div>"+
          "<script>"+
          "var tag = document.createElement('script');"+
          "tag.src = \"https://www.youtube.com/iframe_api\";"+
          "var firstScriptTag = document.getElementsByTagName('script')[0];"+
          "firstScriptTag.parentNode.insertBefore(tag, firstScriptTag);"+
          // define script variables
          "var player;"+
          "var autoPlayOnReady = false;"+
          "var ready = false;"+
          "var initialized = false;"+
          // define player functions
          "function onYouTubeIframeAPIReady() {"+
          "  console.log('YouTube API ready');"+
          "  player = new YT.Player('player', {"+
          height + width + videoId +
          "  events: {"+
          "   'onError': onPlayerError,"+
          "   'onReady': onPlayerReady,"+
          "   'onStateChange': onPlayerStateChange"+
          "  }});"+
          "};"+
          "function onPlayerError(error) {"+
          "  console.log(error.data);"+
          "};"+
          "function onPlayerReady(event) {"+
          readyConsoleLog+
          "  ready = true;"+
          "  playerListener.ready();"+
          "  if (autoPlayOnReady) {"+
          "    player.playVideo();"+
          "    autoPlayOnReady = false;"+
          "  }"+
          "};"+
          "function onPlayerStateChange(event) {"+
          "  var state;"+
          "  switch (event.data) {"+
          "    case YT.PlayerState.PLAYING:"+
          "      initialized = true;"+
          "      playerListener.played();"+
          "      state = 'playing'; break;"+
          "    case YT.PlayerState.BUFFERING: state = 'buffering'; break;"+
          "    case YT.PlayerState.CUED: state = 'cued'; break;"+
          "    case YT.PlayerState.PAUSED:"+
          "      if (playerListener.isCurrentVideo() && !autoPlayOnReady) { playerListener.paused(); state = 'paused'; } else { state = 'released'; }"+
          "      break;"+
          "    case YT.PlayerState.ENDED:"+
          "      playerListener.ended();"+
          "      state = 'ended'; break;"+
          "    case -1: state = 'unstarted'; break;"+
          "    default: state = 'unknown'; break;"+
          "  }"+
          "  console.log(state);"+
          "};"+
          "function pauseVideo() {"+
          "  player.pauseVideo();"+
          "};"+
          "function playVideo() {"+
          "  if (player.nodeName && player.nodeName.toLowerCase() === 'div') {"+
          "    autoPlayOnReady = true;"+
          "  } else if (ready && initialized) {"+
          "    player.playVideo();"+
          "  }"+
          "};"+
          "function seekTo(ms) {"+
          "  player.seekTo(ms);"+
          "};"+
          "function stopVideo() {"+
          "  player.stopVideo();"+
          "};"+
          "function synchronize() {" +
          "  playerListener.synchronize(ready, initialized);" +
          "};" +
          "</script></body></html>";
        // log the page's console messages in debug mode
        web_view.setWebChromeClient(new WebChromeClient() {
          @Override
          public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Messages are logged only in debug mode, and returning true marks each one as handled
            // either way.
            if (ETVClient.getInstance().getDebugMode()) {
              Log.d(TAG, String.format("onConsoleMessage: (%s::%d) %s",
                  consoleMessage.sourceId(), consoleMessage.lineNumber(),
                  consoleMessage.message()));
            }
            return true;
          }
        });
        // load the html into the web view
        web_view.setWebViewClient(new WebViewClient() {

        });
        // The base URL gives the inline page an http origin for the iframe API script and the
        // embedded player; no history URL is kept.
        web_view.loadDataWithBaseURL("http://videoplayer.example", html, "text/html", "UTF-8", null);
      }
    }
    return layout;
  }

  private static String escapeJsString(String value) {
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
        sb.append(c);
      } else {
        sb.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
      }
    }
    return sb.toString();
  }

  protected ETVVideoInfo getVideoInfo() {
    return videoInfo;
  }

  /**
   * Does nothing without a view or before both flags are set. Posting lets loadUrl run on the UI
   * thread even when this is called from another thread.
   */
  protected void pauseWebViewPlayer() {
    if (getView() != null) {
      final WebView web_view = (WebView) getView().findViewById(R.id.wvpfWebView);
      if (web_view != null) {
        if (!playerReady) {
          if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "pauseWebViewPlayer: player not ready");
          }
        } else if (!userInitialized) {
          if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "pauseWebViewPlayer: player not user initialized");
          }
        } else {
          if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "pauseWebViewPlayer: pausing player");
          }
          web_view.post(new Runnable() {
            @Override
            public void run() {
              web_view.loadUrl("javascript:pauseVideo()");
            }
          });
        }
      }
    }
  }

  /**
   * Sends the same pauseVideo call under the same gates as pauseWebViewPlayer. On the page, the
   * resulting pause is reported as 'released' whenever isCurrentVideo returns false.
   */
  protected void releaseWebViewPlayer() {
    if (getView() != null) {
      final WebView web_view = (WebView) getView().findViewById(R.id.wvpfWebView);
      if (web_view != null) {
        if (!playerReady) {
          if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "releaseWebViewPlayer: player not ready");
          }
        } else if (!userInitialized) {
          if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "releaseWebViewPlayer: player not user initialized");
          }
        } else {
          if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "releaseWebViewPlayer: pausing player");
          }
          web_view.post(new Runnable() {
            @Override
            public void run() {
              web_view.loadUrl("javascript:pauseVideo()");
            }
          });
        }
      }
    }
  }

  /**
   * seekTo(0) moves playback to the start of the video, under the same ready and user-initialized
   * gates.
   */
  protected void rewindWebViewPlayer() {
    if (getView() != null) {
      final WebView web_view = (WebView) getView().findViewById(R.id.wvpfWebView);
      if (web_view != null) {
        if (!playerReady) {
          if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "rewindWebViewPlayer: player not ready");
          }
        } else if (!userInitialized) {
          if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "rewindWebViewPlayer: player not user initialized");
          }
        } else {
          if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "rewindWebViewPlayer: rewinding player");
          }
          web_view.post(new Runnable() {
            @Override
            public void run() {
              web_view.loadUrl("javascript:seekTo(0)");
            }
          });
        }
      }
    }
  }

  /**
   * Written from outside this class, for example when the page reports back through the JavaScript
   * interface.
   */
  protected void setPlayerReady(boolean playerReady) {
    this.playerReady = playerReady;
  }

  protected void setUserInitialized(boolean userInitialized) {
    this.userInitialized = userInitialized;
  }

  /**
   * synchronize is posted first and unconditionally, so the page reports its state even when play
   * is skipped. The flags are read now, before that report can arrive. Both runnables go into the
   * same view queue, so synchronize runs before playVideo.
   */
  protected void startWebViewPlayer() {
    if (getView() != null) {
      final WebView web_view = (WebView) getView().findViewById(R.id.wvpfWebView);
      if (web_view != null) {
        if (ETVClient.getInstance().getDebugMode()) {
          Log.v(TAG, "startWebViewPlayer: synchronizing player");
        }
        web_view.post(new Runnable() {
          @Override
          public void run() {
            web_view.loadUrl("javascript:synchronize()");
          }
        });
        if (!playerReady) {
          if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "startWebViewPlayer: player not ready");
          }
        } else if (!userInitialized) {
          if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "startWebViewPlayer: player not user initialized");
          }
        } else if (ETVClient.getInstance().isPaused()) {
          if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "startWebViewPlayer: paused global state");
          }
        } else {
          web_view.post(new Runnable() {
            @Override
            public void run() {
              web_view.loadUrl("javascript:playVideo()");
            }
          });
        }
      }
    }
  }

  /**
   * Unlike startWebViewPlayer, this applies no gates and sends no play command, so it can refresh
   * the flags before either one is true.
   */
  public void synchronizeWebViewPlayer() {
    if (getView() != null) {
      final WebView web_view = (WebView) getView().findViewById(R.id.wvpfWebView);
      if (web_view != null) {
        if (ETVClient.getInstance().getDebugMode()) {
          Log.v(TAG, "synchronizeWebViewPlayer: synchronizing player");
        }
        web_view.post(new Runnable() {
          @Override
          public void run() {
            web_view.loadUrl("javascript:synchronize()");
          }
        });
      }
    }
  }

}
