package a0;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The app's notification channels: d() connection, m() push, o() voice, each with the importance
 * that its notifications' priority asks for, and the setters the services apply to them.
 */
public final class h_2 {
    private h_2() {}

    public static NotificationChannel d() {
        return new NotificationChannel("fentenia_connection", "Connection", NotificationManager.IMPORTANCE_MIN);
    }

    public static NotificationChannel m() {
        return new NotificationChannel("fentenia_push", "Notifications", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel o() {
        return new NotificationChannel("fentenia_voice", "Voice", NotificationManager.IMPORTANCE_LOW);
    }

    public static void h(NotificationChannel channel) {
        channel.setDescription("Keeps the push connection open");
    }

    public static void p(NotificationChannel channel) {
        channel.setDescription("Messages from FenteNia");
    }

    public static void s(NotificationChannel channel) {
        channel.setDescription("Shown while a voice session runs");
    }

    public static void n(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void q(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void r(NotificationChannel channel) {
        channel.enableVibration(true);
    }
}
