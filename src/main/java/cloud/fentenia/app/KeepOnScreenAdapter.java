/*
 * Keeps the splash screen up for as long as MainActivity.isSplashPending returns true for the held
 * activity.
 */
package cloud.fentenia.app;

import androidx.core.splashscreen.SplashScreen;

public final class KeepOnScreenAdapter implements SplashScreen.KeepOnScreenCondition {
    public final MainActivity activity;

    public KeepOnScreenAdapter(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean shouldKeepOnScreen() {
        return MainActivity.isSplashPending(this.activity);
    }
}
