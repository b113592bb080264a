/*
 * Keeps a voice session running as a foreground service with an ongoing notification and a partial
 * wake lock. Each start other than STOP posts the notification under one fixed id and calls
 * startForeground, then takes a fresh one-hour wake lock. The notification's End action sends a
 * STOP intent back to onStartCommand, which stops the service. onDestroy releases any lock still
 * held. onCreate registers the low-importance channel that the notification uses.
 */
package cloud.fentenia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

public class VoiceService extends Service {
    private static final String CHANNEL_ID = "fentenia_voice";
    private static final int NOTIFICATION_ID = 1001;
    private PowerManager.WakeLock wakeLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "STOP".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means repeat starts reuse one stop
        // PendingIntent.
        Intent stopIntent = new Intent(this, VoiceService.class);
        stopIntent.setAction("STOP");
        PendingIntent stopPending = PendingIntent.getService(
            this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPending = PendingIntent.getActivity(
            this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle("FenteNia Voice Active");
        builder.setContentText("Voice session is running");
        builder.setSmallIcon(android.R.drawable.ic_btn_speak_now);
        builder.setContentIntent(openPending);
        builder.addAction(0, "End", stopPending);
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        Notification notification = builder.build();

        // From API 29 the service is declared as phone call, and earlier versions call
        // startForeground without a type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            // A repeat start releases the earlier lock before taking a new one.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FenteNia::VoiceWakeLock");
            // One hour is 3,600,000 ms, after which the lock releases itself even if the service
            // is still running.
            wakeLock.acquire(60 * 60 * 1000L);
        }

        // A sticky restart brings a null intent, which takes the non-STOP path and posts the
        // notification again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Releases only a held lock, so a lock whose timeout has already run out is skipped.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26. On older versions the builder's low priority applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Voice", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Shown while a voice session runs");
            channel.setShowBadge(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }
}
