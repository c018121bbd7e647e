/*
 * AlarmReceiver starts the service with the extras title, desc, typeAlarm, id, prayerHour and
 * prayerMinute. It creates the channel, builds a notification that opens ActivityHome, and goes
 * foreground under ReminderHelper.REMINDER_ID, the id that ReminderHelper later cancels. For the
 * adzan it copies the extras into WorkerAdzan's input before detaching.
 */
package com.prirovio.waktusholatdankiblat.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.prirovio.waktusholatdankiblat.ActivityHome;
import com.prirovio.waktusholatdankiblat.R;
import com.prirovio.waktusholatdankiblat.worker.WorkerAdzan;

import reminder.ReminderHelper;

/**
 * Shows the prayer reminder that AlarmReceiver asks for. For the adzan type (2) it hands on to
 * WorkerAdzan; any other type sounds the default notification sound. It stops at once, leaving the
 * reminder shown.
 */
public class NotificationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An absent extra gives 0, which takes the sounding channel.
        int typeAlarm = intent.getIntExtra("typeAlarm", 0);
        // Below Android P, type 2 falls back to the sounding channel and starts no worker.
        boolean adzan = typeAlarm == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

        // The adzan's channel is silent, the worker plays the audio
        String channelId = adzan ? "ws_notif_sholat_reminder_adzan_v3" : "ws_notif_sholat_reminder_v3";
        // A channel's sound cannot be changed once created, so the silent and sounding variants
        // need different ids.
        NotificationChannel notificationChannel = new NotificationChannel(channelId,
                "Notif Reminder", NotificationManager.IMPORTANCE_HIGH);
        if (adzan)
            notificationChannel.setSound(null, null);
        NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.createNotificationChannel(notificationChannel);

        Intent home = new Intent(this, ActivityHome.class);
        // Brings back an existing ActivityHome at the top instead of stacking a new one.
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, home, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setContentIntent(pendingIntent)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("desc"))
                .setSmallIcon(R.drawable.ic_stat_sign)
                .build();
        // Posts the notification under REMINDER_ID; the test finds the reminder under this id.
        startForeground(ReminderHelper.REMINDER_ID, notification);

        if (adzan) {
            // Missing int extras become 0 in the worker's input.
            Data inputData = new Data.Builder()
                    .putInt("id", intent.getIntExtra("id", 0))
                    .putString("title", intent.getStringExtra("title"))
                    .putString("desc", intent.getStringExtra("desc"))
                    .putInt("prayerHour", intent.getIntExtra("prayerHour", 0))
                    .putInt("prayerMinute", intent.getIntExtra("prayerMinute", 0))
                    .build();
            WorkManager.getInstance(this).enqueue(new OneTimeWorkRequest.Builder(WorkerAdzan.class)
                    .setInputData(inputData).build());
        }

        // The reminder is detached before stopSelf, so stopping the service does not remove it.
        stopForeground(STOP_FOREGROUND_DETACH);
        stopSelf(startId);
        // After being killed the service is not restarted, so onStartCommand never sees a null
        // intent from a restart.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
