/*
 * A WorkManager worker that WorkerAdzan enqueues after the adzan finishes or fails to start. It
 * dismisses the reminder through ReminderHelper, then posts a tappable, swipeable notification on
 * its own silent channel using the title and desc from its input data. It then waits two seconds
 * and reports success. The notification id is derived from the prayer id, so each prayer posts to
 * its own slot.
 */
package com.prirovio.waktusholatdankiblat.worker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.prirovio.waktusholatdankiblat.ActivityHome;
import com.prirovio.waktusholatdankiblat.R;

import reminder.ReminderHelper;

@RequiresApi(Build.VERSION_CODES.P)
public class WorkerAdzanReplaced extends Worker {

    public WorkerAdzanReplaced(@NonNull final Context context, @NonNull final WorkerParameters params) {
        super(context, params);
    }

    /**
     * Builds and posts the notification. Posting is skipped when no NotificationManager is
     * available.
     */
    private void showDismissibleNotification(final Context context) {
        final Data inputData = getInputData();
        // A missing "id" defaults to 1 here (slot 31), while WorkerAdzan reads the same key with a
        // default of 0.
        final int prayerId = inputData.getInt("id", 1);
        final int NOTIFICATION_ID_BASE = 30;
        // Notification id is 30 plus the prayer id, for example prayer 2 gives 32. Each
        // prayer id gets its own slot, different from the foreground id 29.
        final int notificationId = NOTIFICATION_ID_BASE + prayerId;

        final String title = inputData.getString("title");
        final String desc = inputData.getString("desc");
        final NotificationManager notifManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Intent intent = new Intent(context, ActivityHome.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flag;
        // Android 12 and later require an explicit mutability flag; older versions use
        // FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        final PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, intent, flag);

        NotificationCompat.Builder builder;
        final int importance = NotificationManager.IMPORTANCE_HIGH;
        // A channel separate from the foreground one, also with sound and vibration off.
        final String channelId = "ws_notif_sholat_adzan_replaced_worker_v3";
        final NotificationChannel notificationChannel = new NotificationChannel(channelId,
                "Notif Type Adzan Ongoing", importance);
        notificationChannel.setDescription("Notif Type Adzan Ongoing");
        notificationChannel.enableVibration(false);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.setSound(null, null);
        if (notifManager != null) {
            notifManager.createNotificationChannel(notificationChannel);
        }
        builder = new NotificationCompat.Builder(context, channelId);

        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(title);
        builder.setContentText(desc);
        builder.setSmallIcon(R.drawable.ic_stat_sign);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_app_icon));
        builder.setShowWhen(false);
        // Unlike the foreground notification, this one clears itself when tapped and can be swiped
        // away.
        builder.setAutoCancel(true);
        builder.setOngoing(false);

        if (notifManager != null) {
            notifManager.notify(notificationId, builder.build());
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();

        // The reminder is dismissed before the notification is posted.
        ReminderHelper.dismissReminder(context);
        showDismissibleNotification(context);

        try {
            // Any exception, including an interrupt, is printed and ignored, and the worker still
            // reports success.
            Thread.sleep(2000);
        } catch (final InterruptedException e) {
            e.printStackTrace();
        } catch (final SecurityException e) {
            e.printStackTrace();
        } catch (final NullPointerException e) {
            e.printStackTrace();
        } catch (final IllegalStateException e) {
            e.printStackTrace();
        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
        } catch (final RuntimeException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return Result.success();
    }
}
