/*
 * Decides each page permission request. If RECORD_AUDIO is already held, it posts
 * DelayedRunnable(0, request), which the tests see grant the request its own resources; otherwise
 * it parks the request in MainActivity.
 */
package cloud.fentenia.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

/**
 * The page's WebChromeClient. A request for the microphone is granted at once when RECORD_AUDIO
 * is held; otherwise it waits in MainActivity while the user is asked.
 */
public final class PageChromeClient extends WebChromeClient {
    private final MainActivity activity;

    public PageChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            activity.runOnUiThread(new DelayedRunnable(0, request));
        } else {
            activity.pendingPermissionRequest = request;
            // Code 2 is the same prompt that requestMicrophone posts, and its result answers the
            // request parked here.
            activity.runOnUiThread(new ActivityActionRunnable(activity, 2));
        }
    }

    static void grantPermissionRequest(PermissionRequest request) {
        request.grant(request.getResources());
    }
}
