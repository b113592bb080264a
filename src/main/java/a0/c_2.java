package a0;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Starts the services in the foreground under their notification ids and manifest types. */
public final class c_2 {
    private c_2() {}

    /** NovaConnectionService, FG_NOTIFICATION_ID. */
    public static void k(Service service, Notification notification) {
        service.startForeground(2001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    /** VoiceService, NOTIFICATION_ID. */
    public static void l(Service service, Notification notification) {
        service.startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
    }
}
