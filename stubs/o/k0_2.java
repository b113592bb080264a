package o;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/** Stand-in for the minified notification manager o.k0_2: posts through NotificationManager. */
public class k0_2 {
    private final NotificationManager manager;

    public k0_2(Context context) {
        manager = context.getSystemService(NotificationManager.class);
    }

    public void a(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
