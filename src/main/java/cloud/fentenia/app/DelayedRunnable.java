package cloud.fentenia.app;

import android.webkit.PermissionRequest;

/**
 * Kind 0 passes target to PageChromeClient.grantPermissionRequest. Any other kind reconnects a
 * NovaConnectionService. target must match kind or the cast throws.
 */
public final class DelayedRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                PageChromeClient.grantPermissionRequest((PermissionRequest) this.target);
                break;
            }
            default: {
                ((NovaConnectionService) this.target).runScheduledReconnect();
                break;
            }
        }
    }
}
