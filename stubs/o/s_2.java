package o;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

/**
 * Stand-in for the minified notification builder that the services call as o.s_2. It hands on to
 * the platform's Notification.Builder.
 */
public class s_2 {
    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    public final ArrayList<Notification.Action> b = new ArrayList<>();
    public CharSequence e_3;
    public CharSequence f;
    public PendingIntent g;
    public int h;
    public String j;
    /** Holds the icon, defaults and flags that the callers set directly. */
    public final Notification n = new Notification();
    public boolean o_3;

    private final Context context;
    private final String channelId;

    public s_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence b(CharSequence text) {
        return text != null && text.length() > MAX_TEXT_LENGTH ? text.subSequence(0, MAX_TEXT_LENGTH) : text;
    }

    public void c(int flag) {
        n.flags |= flag;
    }

    public Notification a() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
            .setContentTitle(e_3)
            .setContentText(f)
            .setContentIntent(g)
            .setSmallIcon(n.icon)
            .setPriority(h)
            .setCategory(j)
            .setDefaults(n.defaults);
        for (Notification.Action action : b) builder.addAction(action);
        if (o_3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setSilent(true);
        Notification notification = builder.build();
        notification.flags |= n.flags;
        return notification;
    }
}
