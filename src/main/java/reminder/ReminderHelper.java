package reminder;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The prayer reminder that NotificationService posts, and its removal once the adzan ends.
 */
public class ReminderHelper {
    /**
     * Shared with NotificationService's startForeground, so changing it moves both the post and
     * the cancel.
     */
    public static final int REMINDER_ID = 28;

    public static void dismissReminder(Context context){
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifManager != null)
            notifManager.cancel(REMINDER_ID);
    }
}
