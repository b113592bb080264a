/*
 * Runs NovaConnectionService end to end against a local PushGateway, with Launcher's step acting
 * as the service host. Each test frees a port, starts the gateway, writes its ws URL to push_url
 * and launches MainActivity. The tests then call the bridge and wait up to 10 s of real time,
 * through expect for gateway log lines or through await for notification text; both keep stepping
 * the host. Log lines are consumed as they are read, so each expect sees only what was logged
 * since the previous one.
 */
package cloud.fentenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import gateway.PushGateway;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/** NovaConnectionService, started from the page's bridge, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NovaConnectionServiceTest {
    /**
     * Filled from the gateway's threads and drained by the test thread, hence a concurrent queue.
     */
    private final BlockingQueue<String> gatewayLog = new LinkedBlockingQueue<>();
    /**
     * Used only as a driver: its run method never runs here, so services and looper time move only
     * through step.
     */
    private final Launcher host = new Launcher();
    private PushGateway gateway;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        gateway = new PushGateway(port, gatewayLog::add);
        gateway.start();
        expect("listening");
        RuntimeEnvironment.getApplication().getSharedPreferences("fentenia", 0).edit()
            .putString("push_url", "ws://127.0.0.1:" + port + "/ws/mobile-push").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        // Destroying every service the host still runs keeps a connection from outliving its test;
        // the gateway then gets up to 1000 ms to close.
        host.services.values().forEach(ServiceController::destroy);
        gateway.stop(1000);
    }

    /** Runs the host until the gateway logs a line holding text; returns the lines logged so far. */
    private String expect(String text) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; host.step()) {
            for (String line; (line = gatewayLog.poll()) != null; ) {
                if (lines.append(line).append('\n').indexOf(text) >= 0) return lines.toString();
            }
        }
        throw new AssertionError("the gateway never logged " + text + " but:\n" + lines);
    }

    /** Runs the host until notification id shows text. */
    private Notification await(int id, String text) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; host.step()) {
            Notification shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(id);
            // String.valueOf turns missing text into "null", so await(id, "") needs an empty text
            // to be actually set.
            if (shown != null && text.equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)))) return shown;
        }
        throw new AssertionError("notification " + id + " never showed " + text);
    }

    private void signIn(String token) throws Exception {
        activity.startConnection(token);
        expect("signed in");
        await(2001, "Connected");
    }

    private NovaConnectionService service() {
        return (NovaConnectionService) host.services.get(NovaConnectionService.class.getName()).get();
    }

    @Test
    public void pageSignInConnectsWithTheSessionToken() throws Exception {
        activity.startConnection("t\"k");
        // A quote in the token shows raw in the Cookie header but escaped as \" in the JSON of
        // mobile:auth.
        expect("Cookie: session=t\"k");
        expect("received {\"type\":\"mobile:auth\",\"token\":\"t\\\"k\"}");
        await(2001, "Connected");
        assertEquals(2001, shadowOf(service()).getLastForegroundNotificationId());
        // getLastForegroundNotification is the one passed to startForeground, so it still says
        // Connecting... after await has seen 2001 turn Connected.
        Notification first = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Connecting...", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Disconnect", first.actions[0].title.toString());
    }

    @Test
    public void pushesBecomeNotificationsThatOpenThePageAtTheirAction() throws Exception {
        signIn("tok");
        gateway.send("Hello|He said \"hi\" in C:\\new\nbye|open chat");
        Notification push = await(3001, "He said \"hi\" in C:\\new\nbye");
        assertEquals("Hello", push.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("fentenia_push", push.getChannelId());
        Intent tap = shadowOf(push.contentIntent).getSavedIntent();
        assertEquals("fentenia://push?action=open chat", tap.getDataString());
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("https://app.example/?action=open%20chat", MainActivityTest.page(opened).getLastLoadedUrl());

        // An empty line sends mobile:push with no fields; the service still posts a notification,
        // with title FenteNia, empty text and a tap intent without data.
        gateway.send("");
        Notification bare = await(3002, "");
        assertEquals("FenteNia", bare.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(shadowOf(bare.contentIntent).getSavedIntent().getData());
    }

    @Test
    public void heartbeatPingsEvery25SecondsAndAnswersTheGatewaysPing() throws Exception {
        signIn("tok");
        // Only the main looper's clock moves, so 23 s in no ping is due yet, and the pong window
        // below must not contain one.
        ShadowLooper.idleMainLooper(23, TimeUnit.SECONDS);
        gateway.send("ping");
        // expect returns only the lines logged since signIn's waits, so the check covers exactly
        // the time up to the pong.
        assertFalse(expect("received {\"type\":\"mobile:pong\"}").contains("received {\"type\":\"mobile:ping\"}"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        expect("received {\"type\":\"mobile:ping\"}");
    }

    @Test
    public void refusedConnectionRetriesAfterThreeSeconds() throws Exception {
        activity.startConnection("");
        expect("closed");
        await(2001, "Reconnecting...");
        host.step();
        // The next task on the main looper is taken to be the retry. Because the 50 ms looper
        // steps have already passed since it was scheduled, it must be more than 2 s and at most 3
        // s away.
        long wait = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        assertTrue("retry in " + wait + " ms", wait > 2000 && wait <= 3000);

        // The new token is stored while the service waits, and the retry 3 s later must carry it.
        activity.startConnection("tok");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        expect("Cookie: session=tok");
        expect("signed in");
        await(2001, "Connected");
    }

    @Test
    public void disconnectActionClosesTheSocketForGood() throws Exception {
        signIn("tok");
        // The Disconnect action is fired as a tap would fire it; the gateway must then log the
        // close, and the host must hold no service.
        shadowOf(service()).getLastForegroundNotification().actions[0].actionIntent.send();
        expect("closed");
        assertTrue(host.services.isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        for (int i = 0; i < 20; i++) host.step();
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        for (int i = 0; i < 20; i++) host.step();
        // gatewayLog now holds only lines logged after the close, so any open line here would mean
        // a reconnect during the 5 minutes of looper time.
        assertFalse(gatewayLog.toString(), gatewayLog.toString().contains("open"));
    }
}
