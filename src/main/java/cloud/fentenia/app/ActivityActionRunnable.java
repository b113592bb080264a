/*
 * Wraps one MainActivity call in a Runnable, chosen by an integer action code, so it can be posted
 * and run later. Codes 0 to 3 start the connection service, start the voice service, request audio
 * permission and stop the voice service.
 */
package cloud.fentenia.app;

public final class ActivityActionRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;

    public ActivityActionRunnable(final MainActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                this.activity.startConnectionService();
                break;
            }
            case 1: {
                this.activity.startVoiceService();
                break;
            }
            case 2: {
                this.activity.requestAudioPermission();
                break;
            }
            case 3: {
                this.activity.stopVoiceService();
                break;
            }
            // Any code outside 0 to 3, negative ones included, stops the connection service.
            default: {
                this.activity.stopConnectionService();
                break;
            }
        }
    }
}
