/*
 * Checks MainActivity under Robolectric without running services. Bridge calls are read back from
 * Robolectric's records of started and stopped services and permission prompts. Page permission
 * requests are fed straight to the WebChromeClient as a PermissionRequest subclass that records
 * the answer. One test builds VoiceService from its recorded start intent to check its foreground
 * notification and wake lock.
 */
package cloud.fentenia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] AUDIO = {PermissionRequest.RESOURCE_AUDIO_CAPTURE};

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** What the page's WebView hands the WebChromeClient when the page asks for the microphone. */
    private static final class PageRequest extends PermissionRequest {
        String[] granted;
        boolean denied;

        @Override public Uri getOrigin() { return Uri.parse("https://app.example/"); }
        @Override public String[] getResources() { return AUDIO; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through creation and resume, so onCreate has loaded the page
        // before any test starts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static WebView webView(MainActivity activity) {
        // setContentView put the WebView straight under android.R.id.content, so it is that
        // frame's first child.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Package-private so NovaConnectionServiceTest can read the URL that a push tap opens.
     */
    static ShadowWebView page(MainActivity activity) {
        return shadowOf(webView(activity));
    }

    @Test
    public void launchShowsThePageAndHoldsTheSplashUntilItHasLoaded() {
        ShadowWebView page = page(activity);
        assertEquals("https://app.example/", page.getLastLoadedUrl());
        WebView webView = webView(activity);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertSame(activity, page.getJavascriptInterface("AndroidBridge"));

        ViewTreeObserver observer = activity.findViewById(android.R.id.content).getViewTreeObserver();
        // dispatchOnPreDraw returns true when a listener cancels the draw, which is how the
        // splash's keep-on-screen condition shows while pageLoaded is false.
        assertTrue("draw held back by the splash", observer.dispatchOnPreDraw());
        // The test calls onPageFinished itself, in place of a real load, to flip pageLoaded.
        page.getWebViewClient().onPageFinished(webView, "https://app.example/");
        assertFalse(observer.dispatchOnPreDraw());
    }

    @Test
    public void bridgeStoresTheTokenAndServesEachCall() {
        activity.startConnection("tok-1");
        activity.startVoice();
        // Lets anything the bridge methods posted run before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals("tok-1", app.getSharedPreferences("fentenia", 0).getString("push_token", null));
        // The recorded starts come back oldest first, so code 0 must have been handled before code
        // 1.
        assertEquals(NovaConnectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(VoiceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        activity.requestMicrophone();
        activity.stopVoice();
        activity.stopConnection();
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(VoiceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(NovaConnectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void voiceSessionRunsInTheForegroundUntilItsEndAction() {
        activity.startVoice();
        ShadowLooper.idleMainLooper();
        // The service is built from the recorded intent, as the app's host would start it.
        ServiceController<VoiceService> voice =
            Robolectric.buildService(VoiceService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        VoiceService service = voice.get();
        // 1001 and the End action are what VoiceService shows while a session runs; the wake lock
        // must be held by then.
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("FenteNia Voice Active", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("End", notification.actions[0].title.toString());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // getSavedIntent gives the intent behind the End action. Delivering it to onStartCommand
        // by hand makes the service stop itself, and destroy must then release the wake lock.
        Intent end = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.onStartCommand(end, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        voice.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void pageMicrophoneIsGrantedAtOnceWhenRecordAudioIsHeld() {
        // With the permission granted to the app, checkSelfPermission passes and no prompt may be
        // shown.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PageRequest request = new PageRequest();
        page(activity).getWebChromeClient().onPermissionRequest(request);
        ShadowLooper.idleMainLooper();
        assertArrayEquals(AUDIO, request.granted);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void pageMicrophoneFollowsTheUsersAnswer() {
        PageRequest allowed = new PageRequest();
        page(activity).getWebChromeClient().onPermissionRequest(allowed);
        ShadowLooper.idleMainLooper();
        // Without the permission the request waits: nothing is granted until the prompt is
        // answered.
        assertNull(allowed.granted);
        var asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // The result is replayed by hand, since Robolectric shows no prompt.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertArrayEquals(AUDIO, allowed.granted);

        PageRequest refused = new PageRequest();
        page(activity).getWebChromeClient().onPermissionRequest(refused);
        ShadowLooper.idleMainLooper();
        // The first prompt's code and list are reused; MainActivity checks neither, so the answer
        // still reaches the second parked request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertTrue(refused.denied);
        assertNull(refused.granted);
    }

    @Test
    public void pushTapPassesItsActionToThePage() {
        Intent tap = new Intent(app, MainActivity.class).setData(Uri.parse("fentenia://push?action=open chat"));
        // newIntent reaches onNewIntent on the live activity, which reloads with the action from
        // the tap's data.
        controller.newIntent(tap);
        assertEquals("https://app.example/?action=open%20chat", page(activity).getLastLoadedUrl());
        // An intent without data leaves the page at the last URL.
        controller.newIntent(new Intent(app, MainActivity.class));
        assertEquals("https://app.example/?action=open%20chat", page(activity).getLastLoadedUrl());

        // A tap that starts a fresh activity goes through onCreate and gives the same URL.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("https://app.example/?action=open%20chat", page(opened).getLastLoadedUrl());
    }
}
