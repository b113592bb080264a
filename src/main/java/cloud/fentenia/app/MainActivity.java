/*
 * Hosts the app's web page and turns its AndroidBridge calls into service starts, service stops
 * and the RECORD_AUDIO prompt. onCreate builds the WebView, holds the splash until onPageFinished
 * sets pageLoaded, and loads the URL that pageUrl derives from the launch intent. Each bridge
 * method posts an ActivityActionRunnable code from 0 to 4, and the tests see these codes reach the
 * five action methods below in that order. PageChromeClient parks a microphone request in
 * pendingPermissionRequest, and onRequestPermissionsResult takes it back to grant or deny it.
 */
package cloud.fentenia.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.splashscreen.SplashScreen;

/**
 * Shows the app's page in a WebView. The page drives the app through the AndroidBridge interface,
 * whose calls arrive off the UI thread and run there as ActivityActionRunnable codes.
 */
public class MainActivity extends Activity {
    private static final String APP_URL = "https://app.example/";
    private static final int AUDIO_PERMISSION_REQUEST = 1;

    private WebView webView;
    /** Set once the page has finished loading; the splash screen stays up until then. */
    private boolean pageLoaded;
    /** The page's microphone request that waits for the user's answer to RECORD_AUDIO. */
    PermissionRequest pendingPermissionRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate, which the splash library needs; the launch test sees
        // drawing held back while pageLoaded is false.
        SplashScreen.installSplashScreen(this).setKeepOnScreenCondition(new KeepOnScreenAdapter(this));
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Never reset, so later loads such as onNewIntent's do not bring the splash back.
                pageLoaded = true;
            }
        });
        webView.setWebChromeClient(new PageChromeClient(this));
        webView.addJavascriptInterface(this, "AndroidBridge");
        setContentView(webView);
        webView.loadUrl(pageUrl(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent() keeps the launch intent because setIntent is never called; an intent whose
        // data has no action query reloads the bare APP_URL.
        super.onNewIntent(intent);
        // A push notification's tap carries fentenia://push?action=...; other intents leave the
        // page as it is.
        if (intent.getData() != null) webView.loadUrl(pageUrl(intent));
    }

    private static String pageUrl(Intent intent) {
        Uri data = intent.getData();
        String action = data != null ? data.getQueryParameter("action") : null;
        return action != null ? APP_URL + "?action=" + Uri.encode(action) : APP_URL;
    }

    static boolean isSplashPending(MainActivity activity) {
        return !activity.pageLoaded;
    }

    // ── AndroidBridge ──

    /** Called by the page after sign-in with its session token. */
    @JavascriptInterface
    public void startConnection(String token) {
        // Stored before the code-0 post; apply() updates the in-memory preferences at once and
        // writes to disk later. A later call overwrites the token, and the retry test sees the
        // next connection carry the new one.
        getSharedPreferences("fentenia", MODE_PRIVATE).edit().putString("push_token", token).apply();
        runOnUiThread(new ActivityActionRunnable(this, 0));
    }

    @JavascriptInterface
    public void startVoice() {
        runOnUiThread(new ActivityActionRunnable(this, 1));
    }

    @JavascriptInterface
    public void requestMicrophone() {
        runOnUiThread(new ActivityActionRunnable(this, 2));
    }

    @JavascriptInterface
    public void stopVoice() {
        runOnUiThread(new ActivityActionRunnable(this, 3));
    }

    @JavascriptInterface
    public void stopConnection() {
        runOnUiThread(new ActivityActionRunnable(this, 4));
    }

    // ── ActivityActionRunnable's actions ──

    void startConnectionService() {
        startForegroundService(new Intent(this, NovaConnectionService.class));
    }

    void startVoiceService() {
        startForegroundService(new Intent(this, VoiceService.class));
    }

    void requestAudioPermission() {
        requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION_REQUEST);
    }

    void stopVoiceService() {
        stopService(new Intent(this, VoiceService.class));
    }

    void stopConnectionService() {
        stopService(new Intent(this, NovaConnectionService.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Taken and cleared before anything else, so each pending request is answered at most
        // once; with none pending, as after a bare requestMicrophone, the result is dropped.
        // requestCode is not checked.
        PermissionRequest request = pendingPermissionRequest;
        pendingPermissionRequest = null;
        if (request == null) return;
        // An empty grantResults, as when the prompt is cancelled, denies the page.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            runOnUiThread(new DelayedRunnable(0, request));
        } else {
            request.deny();
        }
    }
}
