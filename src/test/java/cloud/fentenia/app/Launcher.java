/*
 * Drives MainActivity under Robolectric and does the host's service work itself, since Robolectric
 * only records startService and stopService calls. run seeds push_url, builds the activity, calls
 * the bridge's startConnection, then loops step until push.seconds pass. Each step advances real
 * and looper time, turns the recorded starts and stops into ServiceController calls, destroys
 * services that stopped themselves, and prints changed notifications. NovaConnectionServiceTest
 * reuses step and the services map as its host.
 */
package cloud.fentenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric, its host here (not a test: surefire's default includes skip
 * it). Run as the README says, it opens MainActivity, points the push service at push.url, hands
 * push.token to the bridge as the page does after sign-in, then for push.seconds plays the host's
 * part: it runs the services that the app starts or stops and prints each notification shown.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Running services keyed by class name, one controller each; package-private so
     * NovaConnectionServiceTest can find and destroy them.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Integer, String> shown = new HashMap<>();
    private int startId;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Written with commit() before the activity is built, so it is in place before anything
        // starts; a missing push.url puts null, which SharedPreferences treats as removing the
        // key.
        app.getSharedPreferences("fentenia", 0).edit().putString("push_url", System.getProperty("push.url")).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("page: " + shadowOf(page).getLastLoadedUrl());
        activity.startConnection(System.getProperty("push.token"));
        // Long.getLong falls back to 300 when push.seconds is unset, so the loop runs for 300 000
        // ms of wall time.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("push.seconds", 300);
        while (System.currentTimeMillis() < end) step();
    }

    /** Lets 50 ms pass, in real time and on the main looper, then does what the host would. */
    @SuppressWarnings("unchecked")
    void step() throws Exception {
        Thread.sleep(50);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        // Drains every start recorded since the last step, oldest first. A class seen before keeps
        // its controller and only gets another startCommand with the next startId, as a repeat
        // start does on a device. started is a final copy because the lambda cannot capture the
        // reassigned loop variable.
        for (Intent intent; (intent = host.getNextStartedService()) != null; ) {
            Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
            Intent started = intent;
            services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type, started).create())
                .withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = host.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        // destroy() returns its controller, so the second operand is never false. It only destroys
        // a service that called stopSelf, and removeIf then drops that service.
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // The text is the title, " | ", the text, then [title] for each action, e.g. Hello |
            // hi [End]; a missing title or text appends null.
            StringBuilder text = new StringBuilder().append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                .append(" | ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (notification.actions != null) {
                for (Notification.Action action : notification.actions) text.append(" [").append(action.title).append(']');
            }
            // put returns the previous text for that id, so only new or changed notifications
            // print.
            if (!text.toString().equals(shown.put(posted.getId(), text.toString()))) {
                System.out.println("notification " + posted.getId() + ": " + text);
            }
        }
    }
}
