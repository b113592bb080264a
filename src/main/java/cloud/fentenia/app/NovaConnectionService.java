/*
 * Runs a foreground service that keeps a WebSocket open to a push gateway, authenticates with a
 * stored token, answers heartbeats and turns push messages into high-priority notifications.
 * onStartCommand posts the foreground notification, takes a wake lock and calls connectWebSocket.
 * From there the socket callbacks drive the work: onOpen sends the auth message and starts the
 * 25-second ping loop, onMessage dispatches on the JSON type field, and onClose stops pinging and
 * schedules a reconnect with a growing delay. The running flag gates connecting, reconnect
 * scheduling and ping rescheduling, and the main-looper Handler holds all timed work. A STOP
 * intent, sent by the notification's Disconnect action, closes the socket and stops the service.
 */
package cloud.fentenia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class NovaConnectionService extends Service {

    private static final String TAG = "NovaConn";
    /**
     * Used only when the preferences hold no "push_url" entry.
     */
    private static final String WS_URL = "wss://push-gateway.example/ws/mobile-push";
    private static final String CHANNEL_ID = "fentenia_connection";
    private static final String PUSH_CHANNEL_ID = "fentenia_push";

    private static final int FG_NOTIFICATION_ID = 2001;
    private static final int PUSH_NOTIFICATION_BASE = 3000;

    private static final long PING_INTERVAL_MS = 25_000;
    private static final long RECONNECT_BASE_MS = 3_000;
    private static final long RECONNECT_MAX_MS = 300_000; // 5 min

    private WebSocketClient wsClient;
    private PowerManager.WakeLock wakeLock;

    /**
     * Set by onStartCommand and cleared only in onDestroy. While it is false, connectWebSocket and
     * scheduleReconnect return at once and the ping loop stops rescheduling itself.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Counts attempts since the last successful open. onOpen resets it, so the backoff starts
     * again at 3 seconds.
     */
    private final AtomicInteger reconnectAttempts = new AtomicInteger(0);
    /**
     * Supplies both the ids and the PendingIntent request codes of push notifications.
     */
    private final AtomicInteger pushCounter = new AtomicInteger(0);

    private Handler handler;
    private Runnable pingRunnable;
    private Runnable reconnectRunnable;

    @Override
    public void onCreate() {
        super.onCreate();
        // Socket callbacks arrive on the WebSocket client's threads, and posting through this
        // handler runs pings and reconnects on the main thread.
        handler = new Handler(Looper.getMainLooper());
        createNotificationChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The Disconnect action of the foreground notification delivers this action.
        if (intent != null && "STOP".equals(intent.getAction())) {
            disconnect();
            stopSelf();
            return START_NOT_STICKY;
        }

        // A repeat start while running keeps the existing socket. A sticky restart brings a null
        // intent, which passes the STOP check and connects anew.
        if (running.get()) return START_STICKY;
        running.set(true);

        // Start foreground immediately
        showForegroundNotification("Connecting...");

        // Acquire wake lock
        acquireWakeLock();

        // Connect to server
        connectWebSocket();

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing the flag first means any onClose that follows disconnect schedules no
        // reconnect.
        running.set(false);
        disconnect();
        releaseWakeLock();
        // Drops any pending ping and reconnect posts.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ── WebSocket ──

    private void connectWebSocket() {
        if (!running.get()) return;

        SharedPreferences prefs = getSharedPreferences("fentenia", MODE_PRIVATE);
        // An empty token means no session cookie is sent, though the auth message still goes out.
        String sessionToken = prefs.getString("push_token", "");

        try {
            // A malformed URL throws here and reaches the catch below, which schedules a retry.
            URI uri = new URI(prefs.getString("push_url", WS_URL));
            wsClient = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    Log.i(TAG, "WS connected");
                    reconnectAttempts.set(0);

                    // Authenticate immediately
                    String authPayload = "{\"type\":\"mobile:auth\",\"token\":\"" + escapeJson(getSharedPreferences("fentenia", MODE_PRIVATE).getString("push_token", "")) + "\"}";
                    send(authPayload);

                    updateForegroundNotification("Connected");

                    // Start heartbeat timer
                    startPing();
                }

                @Override
                public void onMessage(String message) {
                    handleMessage(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.i(TAG, "WS closed: " + code + " " + reason);
                    stopPing();

                    // Reconnects happen only while the service is meant to run.
                    if (running.get()) {
                        updateForegroundNotification("Reconnecting...");
                        scheduleReconnect();
                    }
                }

                @Override
                public void onError(Exception ex) {
                    // Errors are only logged. Reconnecting is left to onClose.
                    Log.e(TAG, "WS error: " + ex.getMessage());
                }
            };

            // Add session cookie header if available
            if (!sessionToken.isEmpty()) {
                wsClient.addHeader("Cookie", "session=" + sessionToken);
            }

            // The library's own liveness check closes a connection that stays silent for 60
            // seconds, and the close then reaches onClose.
            wsClient.setConnectionLostTimeout(60);
            // connect returns at once. The handshake result arrives later through onOpen or
            // onClose.
            wsClient.connect();
        } catch (Exception e) {
            Log.e(TAG, "WS connect failed: " + e.getMessage());
            // Any setup failure is retried with the same backoff as a dropped connection.
            scheduleReconnect();
        }
    }

    private void handleMessage(String data) {
        try {
            // A missing type yields null, which matches no branch. Unknown types are ignored.
            String type = extractJsonString(data, "type");
            if ("mobile:welcome".equals(type)) {
                Log.i(TAG, "Authenticated with server");
                updateForegroundNotification("Connected");
            } else if ("mobile:pong".equals(type)) {
                // heartbeat acknowledged
            } else if ("mobile:push".equals(type)) {
                String title = extractJsonString(data, "title");
                String body = extractJsonString(data, "body");
                String action = extractJsonString(data, "action");
                // A missing title or body falls back to "FenteNia" or an empty text. A null action
                // opens the app without a data URI.
                showPushNotification(
                    title != null ? title : "FenteNia",
                    body != null ? body : "",
                    action
                );
            } else if ("mobile:ping".equals(type)) {
                // Answers a server ping only while the socket is open.
                if (wsClient != null && wsClient.isOpen()) {
                    wsClient.send("{\"type\":\"mobile:pong\"}");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Message parse error: " + e.getMessage());
        }
    }

    private void disconnect() {
        stopPing();
        if (wsClient != null) {
            // Close errors are ignored. Nulling the field makes the ping loop and the ping reply
            // skip sending until a new client exists.
            try { wsClient.close(); } catch (Exception ignored) {}
            wsClient = null;
        }
    }

    private void scheduleReconnect() {
        if (!running.get()) return;
        int attempt = reconnectAttempts.incrementAndGet();
        // The delay doubles from 3 s each attempt: attempt 1 gives 3,000 ms and attempt 5 gives
        // 48,000 ms. Attempt 8 gives 3,000 × 128 = 384,000, which is capped to 300,000. The shift
        // stops at 8, so the product stays small.
        long delay = Math.min(RECONNECT_BASE_MS * (1L << Math.min(attempt - 1, 8)), RECONNECT_MAX_MS);
        Log.i(TAG, "Reconnecting in " + delay + "ms (attempt " + attempt + ")");

        // Keeps at most one reconnect pending.
        if (reconnectRunnable != null) handler.removeCallbacks(reconnectRunnable);
        reconnectRunnable = this::runScheduledReconnect;
        handler.postDelayed(reconnectRunnable, delay);
    }

    /**
     * Package-private so DelayedRunnable can call it. It drops the old client before building a
     * new one.
     */
    void runScheduledReconnect() {
        disconnect();
        connectWebSocket();
    }

    private void startPing() {
        // Stopping first prevents a second onOpen from starting a second ping loop.
        stopPing();
        pingRunnable = new Runnable() {
            @Override
            public void run() {
                if (wsClient != null && wsClient.isOpen()) {
                    try {
                        wsClient.send("{\"type\":\"mobile:ping\"}");
                    } catch (Exception ignored) {}
                }
                if (running.get()) {
                    // The runnable reposts itself until running is false or stopPing removes it.
                    handler.postDelayed(this, PING_INTERVAL_MS);
                }
            }
        };
        handler.postDelayed(pingRunnable, PING_INTERVAL_MS);
    }

    private void stopPing() {
        if (pingRunnable != null) {
            handler.removeCallbacks(pingRunnable);
            pingRunnable = null;
        }
    }

    // ── Notifications ──

    private void createNotificationChannels() {
        // Channels exist only from API 26. On older versions the builder priorities apply instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;

            // The connection channel is minimal and silent, while pushes use high importance with
            // lights and vibration.
            NotificationChannel connChannel = new NotificationChannel(CHANNEL_ID, "Connection", NotificationManager.IMPORTANCE_MIN);
            connChannel.setDescription("Keeps the push connection open");
            connChannel.setShowBadge(false);
            nm.createNotificationChannel(connChannel);

            NotificationChannel pushChannel = new NotificationChannel(PUSH_CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_HIGH);
            pushChannel.setDescription("Messages from FenteNia");
            pushChannel.enableLights(true);
            pushChannel.enableVibration(true);
            nm.createNotificationChannel(pushChannel);
        }
    }

    private void showForegroundNotification(String statusText) {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPending = PendingIntent.getActivity(
            this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent = new Intent(this, NovaConnectionService.class);
        stopIntent.setAction("STOP");
        // Request code 0 with FLAG_UPDATE_CURRENT means every start reuses the same stop
        // PendingIntent.
        PendingIntent stopPending = PendingIntent.getService(
            this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle("FenteNia");
        builder.setContentText(statusText);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info);
        builder.setContentIntent(openPending);
        builder.addAction(0, "Disconnect", stopPending);
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setSilent(true);
        Notification notification = builder.build();

        // From API 29 the service is declared as data sync, and earlier versions call
        // startForeground without a type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(FG_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(FG_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(FG_NOTIFICATION_ID, notification);
        }
    }

    /**
     * Reposts under FG_NOTIFICATION_ID, replacing the foreground notification in place. Any
     * failure is ignored.
     */
    private void updateForegroundNotification(String statusText) {
        try {
            Intent openIntent = new Intent(this, MainActivity.class);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent openPending = PendingIntent.getActivity(
                this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setContentTitle("FenteNia");
            builder.setContentText(statusText);
            builder.setSmallIcon(android.R.drawable.ic_dialog_info);
            builder.setContentIntent(openPending);
            builder.setOngoing(true);
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
            builder.setSilent(true);
            Notification notification = builder.build();
            NotificationManagerCompat nm = NotificationManagerCompat.from(this);
            nm.notify(FG_NOTIFICATION_ID, notification);
        } catch (Exception ignored) {}
    }

    private void showPushNotification(String title, String body, String action) {
        Intent openIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (action != null && !action.isEmpty()) {
            // The action text is appended as received, without URL encoding.
            openIntent.setData(Uri.parse("fentenia://push?action=" + action));
        }
        // The request code is the counter before it is incremented (0, 1, 2, …). Each push
        // therefore gets its own PendingIntent, and its data URI is not overwritten by later
        // pushes.
        PendingIntent openPending = PendingIntent.getActivity(
            this, pushCounter.get(), openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PUSH_CHANNEL_ID);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info);
        builder.setContentIntent(openPending);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setDefaults(Notification.DEFAULT_ALL);
        Notification notification = builder.build();

        try {
            NotificationManagerCompat nm = NotificationManagerCompat.from(this);
            // The first push gets id 3001, the next 3002 and so on, so pushes never replace one
            // another.
            int id = PUSH_NOTIFICATION_BASE + pushCounter.incrementAndGet();
            nm.notify(id, notification);
        } catch (Exception ignored) {}
    }

    // ── WakeLock ──

    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FenteNia::PushConnection");
            // The lock lasts at most 24 hours (86,400,000 ms) and then releases itself.
            wakeLock.acquire(24 * 60 * 60 * 1000L);
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    // ── JSON helpers ──

    private static String extractJsonString(String json, String key) {
        // Requires the key, colon and opening quote with no whitespace between them, and takes the
        // first match anywhere in the text. For {"type":"mobile:push"} the value starts at index 9
        // and "mobile:push" is returned.
        String pattern = "\"" + key + "\":\"";
        int start = json.indexOf(pattern);
        if (start < 0) return null;
        int valStart = start + pattern.length();
        // The value ends at the first quote that no backslash escapes.
        int valEnd = valStart;
        while (valEnd < json.length() && json.charAt(valEnd) != '"') valEnd += json.charAt(valEnd) == '\\' ? 2 : 1;
        // A value without a closing quote yields null.
        if (valEnd >= json.length()) return null;
        // Unescapes only \n, \" and \\; other escapes stay as written. An escaped backslash is held
        // aside as \0 (which JSON text never holds raw) so that the character after it stays.
        return json.substring(valStart, valEnd).replace("\\\\", "\0").replace("\\n", "\n").replace("\\\"", "\"").replace("\0", "\\");
    }

    private static String escapeJson(String value) {
        if (value == null) return "";
        // Backslashes are doubled first so the backslashes added for quotes and newlines are not
        // doubled again.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
