package cloud.fentenia.app;

import androidx.core.splashscreen.SplashScreen;

import o0.j_2;

/**
 * Keeps the splash screen up while MainActivity.isSplashPending returns true.
 */
public final class KeepOnScreenAdapter implements SplashScreen.KeepOnScreenCondition, j_2 {
    public final MainActivity activity;

    public KeepOnScreenAdapter(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean shouldKeepOnScreen() {
        return MainActivity.isSplashPending(this.activity);
    }
}
