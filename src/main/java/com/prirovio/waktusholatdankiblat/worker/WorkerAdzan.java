/*
 * A WorkManager worker that runs as a foreground job with an ongoing notification (id 29) carrying
 * a Stop action. It waits two seconds, then plays an adzan recording on the music stream, but only
 * when the current time falls in a short window around the prayer time in its input data. The
 * volume is raised to a percentage stored in preferences. doWork then blocks for four minutes
 * while the MediaPlayer plays asynchronously. When playback completes, or fails to start,
 * WorkerAdzanReplaced is enqueued with the same input data. The fields mediaPlayer, savedVolume
 * and audioManager are shared between playAdzan, the completion callback and onStopped, which
 * restores the volume and frees the player when the work is cancelled.
 */
package com.prirovio.waktusholatdankiblat.worker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.prirovio.waktusholatdankiblat.ActivityHome;
import com.prirovio.waktusholatdankiblat.R;

import java.util.Calendar;

import reminder.ReminderHelper;

@RequiresApi(Build.VERSION_CODES.P)
public class WorkerAdzan extends Worker {
    /**
     * Stays null unless playAdzan created a player, and is set back to null on release; doWork
     * reads it to decide whether to return at once or keep the worker alive.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * Music stream volume read just before playAdzan raises it; restoreVolumeAndRelease writes it
     * back only when audioManager was assigned, which happens only after the time check passes.
     */
    private int savedVolume = 0;
    private AudioManager audioManager;

    public WorkerAdzan(@NonNull final Context context, @NonNull final WorkerParameters params) {
        super(context, params);
    }

    /**
     * Enqueues a one-shot WorkerAdzanReplaced carrying this worker's whole input data, so title,
     * desc and id reach the follow-up unchanged. The constraints require no network, battery level
     * or idle state, so the follow-up can run right away. Every exception is printed and
     * swallowed; if enqueueing fails, no follow-up notification appears.
     */
    private void enqueueReplacedWork() {
        Constraints constraints;
        constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .setRequiresBatteryNotLow(false)
                .setRequiresDeviceIdle(false)
                .build();

        try {
            final WorkManager workManager = WorkManager.getInstance(getApplicationContext());
            // From Android 12 the request asks to be expedited, and falls back to ordinary work
            // when the expedited quota is used up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(WorkerAdzanReplaced.class)
                        .setInputData(getInputData())
                        .setConstraints(constraints)
                        .addTag("WorkerAdzanReplacedNotifV3")
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
                OneTimeWorkRequest workTrigger = builder.build();

                workManager.enqueue(workTrigger);
            } else {
                final OneTimeWorkRequest workTrigger = new OneTimeWorkRequest.Builder(WorkerAdzanReplaced.class)
                        .setInputData(getInputData())
                        .setConstraints(constraints)
                        .addTag("WorkerAdzanReplacedNotifV3")
                        .build();

                workManager.enqueue(workTrigger);
            }
        } catch (final IllegalStateException e) {
            e.printStackTrace();
        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
        } catch (final NullPointerException e) {
            e.printStackTrace();
        } catch (final SecurityException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the music volume back to savedVolume and frees the player; called when the adzan
     * completes, and from onStopped, for example when the Stop action cancels this work.
     */
    private void restoreVolumeAndRelease() {
        if (audioManager != null) {
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            } catch (final IllegalStateException e) {
                e.printStackTrace();
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final NullPointerException e) {
                e.printStackTrace();
            } catch (final SecurityException e) {
                e.printStackTrace();
            } catch (final RuntimeException e) {
                e.printStackTrace();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        // The player is stopped, reset and released while it is playing; a player that has
        // finished is released as it is.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                try {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                } catch (final IllegalStateException e) {
                    e.printStackTrace();
                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (final NullPointerException e) {
                    e.printStackTrace();
                } catch (final SecurityException e) {
                    e.printStackTrace();
                } catch (final RuntimeException e) {
                    e.printStackTrace();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            } else {
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }
    }

    /**
     * Builds the silent ongoing notification used while the worker is in the foreground. The title
     * and text come from input data, and a tap opens ActivityHome. The channel has no sound, so
     * the only audio heard is the MediaPlayer's.
     */
    @NonNull
    private ForegroundInfo createForegroundInfo() {
        final Context context = getApplicationContext();
        final Data inputData = getInputData();
        final String title = inputData.getString("title");
        final String desc = inputData.getString("desc");

        final NotificationManager notifManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Intent intent = new Intent(context, ActivityHome.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flag;
        // Android 12 and later require an explicit mutability flag, so FLAG_IMMUTABLE is used
        // there; older versions use FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        final PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, intent, flag);
        // The Stop action cancels this work request by its id, which leads WorkManager to call
        // onStopped.
        final PendingIntent intentStop = WorkManager.getInstance(context).createCancelPendingIntent(getId());

        NotificationCompat.Builder builder;
        final int importance = NotificationManager.IMPORTANCE_HIGH;
        final String channelId = "ws_notif_sholat_adzan_worker_v3";
        // The channel is created on each run under the same id, so repeated runs reuse one channel
        // rather than adding new ones.
        final NotificationChannel notificationChannel = new NotificationChannel(channelId,
                "Notif Type Adzan", importance);
        notificationChannel.setDescription("Notif Type Adzan");
        notificationChannel.enableVibration(false);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.setSound(null, null);
        if (notifManager != null) {
            notifManager.createNotificationChannel(notificationChannel);
        }
        builder = new NotificationCompat.Builder(context, channelId);

        // setOnlyAlertOnce and setOngoing keep the notification from re-alerting and from being
        // swiped away while the adzan plays.
        final Notification notification = builder
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(desc)
                .setSmallIcon(R.drawable.ic_stat_sign)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_app_icon)).setShowWhen(false).setAutoCancel(false)
                .setOngoing(true).setOnlyAlertOnce(true)
                .addAction(R.drawable.ic_action_stop, context.getResources().getString(R.string.stop), intentStop)
                .build();

        // A fixed id 29, which is kept apart from the 30-plus-id range that WorkerAdzanReplaced
        // uses.
        return new ForegroundInfo(29, notification);
    }

    /**
     * Called in this class only on the playback failure paths of playAdzan.
     */
    private void dismissReminder() {
        final Context context = getApplicationContext();
        ReminderHelper.dismissReminder(context);
    }

    /**
     * Completion listener for the player; the mp argument is not used. The volume is restored
     * before the follow-up is enqueued. doWork keeps sleeping after this runs, so the worker
     * itself ends only when its 240-second sleep returns.
     */
    private void onAdzanCompleted(final MediaPlayer mp) {
        restoreVolumeAndRelease();
        enqueueReplacedWork();
    }

    private void playAdzan() {
        final Context context = getApplicationContext();
        final Data inputData = getInputData();
        // A missing "id" reads as 0, which selects the non-Makkah recording below.
        final int prayerId = inputData.getInt("id", 0);
        final int prayerHour = inputData.getInt("prayerHour", 0);
        final int prayerMinute = inputData.getInt("prayerMinute", 0);

        boolean canRun = false;
        final Calendar calendar = Calendar.getInstance();
        final int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
        final int nowMinute = calendar.get(Calendar.MINUTE);
        // Minutes of the day, so the window runs across the hour: with a prayer time of 05:01,
        // 04:59 matches too.
        final int minutesAhead = (prayerHour * 60 + prayerMinute) - (nowHour * 60 + nowMinute);
        if (minutesAhead >= -1 && minutesAhead <= 3) {
            canRun = true;
        }

        if (canRun) {
            // This is the only place audioManager is assigned, so restoreVolumeAndRelease does
            // nothing to the volume when the time check failed.
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                try {
                    final SharedPreferences preferences = context.getSharedPreferences("andi_prayer_time", Context.MODE_PRIVATE);
                    // The current level must be read before it is changed, or the restore would
                    // write back the raised value.
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    final int targetVolume = preferences.getInt("volumeAdzan", 75);

                    // Integer percentage of the stream maximum. For example, a maximum of 15 at
                    // 75% gives 1125 / 100 = 11. A result of 0 leaves the volume as it is rather
                    // than muting the stream.
                    final int calculatedVolume = (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * targetVolume) / 100;
                    if (calculatedVolume > 0) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, calculatedVolume, 0);
                    }
                } catch (final IllegalStateException e) {
                    e.printStackTrace();
                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (final NullPointerException e) {
                    e.printStackTrace();
                } catch (final SecurityException e) {
                    e.printStackTrace();
                } catch (final RuntimeException e) {
                    e.printStackTrace();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }

            // Prayer id 2 (Subuh) selects the Makkah recording; any other id, including the
            // default 0, selects the other one.
            if (mediaPlayer == null) {
                try {
                    // MediaPlayer.create returns null when it cannot prepare the resource, so that
                    // case surfaces as a NullPointerException at setOnCompletionListener and lands
                    // in the catch blocks below.
                    mediaPlayer = MediaPlayer
                            .create(context, Uri.parse("android.resource://com.prirovio.waktusholatdankiblat/"
                                    + (prayerId == 2 ? R.raw.adzanmakkah : R.raw.adzanmisyari)));

                    // The listener is attached before start, so a completion can't be missed.
                    mediaPlayer.setOnCompletionListener(this::onAdzanCompleted);
                    mediaPlayer.start();
                } catch (final IllegalStateException e) {
                    // On any failure, the follow-up is still enqueued and the reminder dismissed.
                    // If create returned null, mediaPlayer stays null and doWork returns at once.
                    enqueueReplacedWork();
                    dismissReminder();
                } catch (final IllegalArgumentException e) {
                    enqueueReplacedWork();
                    dismissReminder();
                } catch (final NullPointerException e) {
                    enqueueReplacedWork();
                    dismissReminder();
                } catch (final SecurityException e) {
                    enqueueReplacedWork();
                    dismissReminder();
                } catch (final RuntimeException e) {
                    enqueueReplacedWork();
                    dismissReminder();
                } catch (final Exception e) {
                    enqueueReplacedWork();
                    dismissReminder();
                }
            }
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // The future returned here is not awaited; the two-second sleep that follows runs before
        // any playback begins.
        setForegroundAsync(createForegroundInfo());
        try {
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

        // Playback is asynchronous; doWork returns only after the sleep below, or at once when
        // the work was stopped in the sleep above or nothing plays.
        if (!isStopped()) {
            // Skipped when the work was cancelled during the first sleep; onStopped has then
            // already run.
            playAdzan();
        }
        // Null here means the time window was missed or the player could not be created. In the
        // missed-window case, no follow-up work is enqueued.
        if (mediaPlayer == null) {
            return Result.success();
        }

        try {
            // Four minutes (240000 ms). The worker stays running in the foreground for this time,
            // and an interrupt ends the wait early and still reports success.
            Thread.sleep(240000);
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

    /**
     * Runs when WorkManager stops this work, for example through the Stop action. No follow-up
     * work is enqueued on this path.
     */
    @Override
    public void onStopped() {
        // If completion already released the player, mediaPlayer is null, so only the volume is
        // written again.
        restoreVolumeAndRelease();
        super.onStopped();
    }
}
