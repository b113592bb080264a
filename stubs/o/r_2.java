package o;

import android.app.Notification;
import android.app.PendingIntent;

/** Stand-in for the minified notification action o.r_2: the platform's Notification.Action. */
public class r_2 extends Notification.Action {
    public r_2(CharSequence title, PendingIntent intent) {
        super(0, title, intent);
    }
}
