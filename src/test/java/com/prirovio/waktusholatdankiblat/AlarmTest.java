/*
 * These Robolectric tests follow the alarm path from start to end. AlarmReceiver broadcasts lead
 * to AlarmScheduler's alarms, and a prayer alarm starts NotificationService. The service posts the
 * reminder and enqueues WorkerAdzan, which plays the adzan at the stored volume, removes the
 * reminder, hands over to a notification with id 32, and restores the volume. Cancelling the
 * worker restores the volume as well. assertAlarmsForRestOfDay recomputes today's times and checks
 * every scheduled alarm against them. startAdzan prepares the audio and the volume shared by the
 * two adzan tests, and WorkManager is reset before each test.
 */
package com.prirovio.waktusholatdankiblat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.prirovio.waktusholatdankiblat.broadcast.AlarmReceiver;
import com.prirovio.waktusholatdankiblat.model.PrayerTime;
import com.prirovio.waktusholatdankiblat.service.NotificationService;
import com.prirovio.waktusholatdankiblat.util.PrayerCalculator;
import com.prirovio.waktusholatdankiblat.worker.WorkerAdzan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import reminder.ReminderHelper;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * These fields reach the same settings file, alarm manager and notification manager that the
     * code under test uses.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("andi_prayer_time", Context.MODE_PRIVATE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * In the same order as AlarmScheduler's names, so PrayerId - 1 indexes both.
     */
    private static final int[] NAMES = {R.string.imsak, R.string.subuh, R.string.sunrise,
            R.string.dzuhur, R.string.ashar, R.string.maghrib, R.string.isya};

    @Before
    public void setUp() throws Exception {
        // Clears WorkManager before each test, so that the one-item check on WorkerAdzan counts
        // only this test's work.
        TestSupport.resetWorkManager();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts run on the main looper, so idling it makes the receiver finish before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent appAction(String action) {
        // The explicit component delivers the action to AlarmReceiver.
        return new Intent(app, AlarmReceiver.class).setAction(action);
    }

    private void assertAlarmsForRestOfDay() {
        Calendar now = Calendar.getInstance();
        // Uses the scheduler's default settings and Jakarta's coordinates, so these times match
        // what the scheduler computes for stored Jakarta.
        ArrayList<PrayerTime> times = new PrayerCalculator(0, 0, 0, 3).calculate(app, prefs, now, -6.2088, 106.8456);
        int ahead = 0;
        for (int i = 0; i < times.size(); i++) {
            int minutes = times.get(i).getHour() * 60 + times.get(i).getMinute();
            // Compares whole minutes, which agrees with the scheduler's seconds-zeroed check; for
            // example at 12:00:30 a 12:00 prayer is excluded by both and a 12:01 prayer is counted
            // by both.
            if (minutes > now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE))
                ahead++;
        }
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // One alarm for each prayer still ahead, plus the midnight alarm.
        assertEquals(ahead + 1, scheduled.size());
        int midnight = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getAction().endsWith("_ACTION_BASEPAGI")) {
                midnight++;
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(alarm.triggerAtTime);
                // The midnight alarm must fall in hour 0 and lie in the future, so it lands on the
                // next day.
                assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
                assertTrue(alarm.triggerAtTime > now.getTimeInMillis());
                continue;
            }
            assertEquals("com.prirovio.waktusholatdankiblat_ACTION_PRAYER", intent.getAction());
            int id = intent.getIntExtra("PrayerId", 0);
            // PrayerId is 1-based, so id - 1 is the list index.
            PrayerTime time = times.get(id - 1);
            // The time extra is always in 24-hour form.
            assertEquals(time.getFormatted(0), intent.getStringExtra("PrayerTime"));
            assertEquals(time.getHour(), intent.getIntExtra("PrayerHour", -1));
            assertEquals(time.getMinute(), intent.getIntExtra("PrayerMinute", -1));
            assertEquals(app.getString(NAMES[id - 1]), intent.getStringExtra("PrayerName"));
        }
        // Exactly one midnight alarm, whatever the hour of the run.
        assertEquals(1, midnight);
    }

    @Test
    public void baseBroadcastAndZoneChangeSetAlarmsForRestOfDay() {
        TestSupport.storeJakarta(app);
        broadcast(appAction("com.prirovio.waktusholatdankiblat_ACTION_BASE"));
        assertAlarmsForRestOfDay();

        // getNextScheduledAlarm removes each alarm as it returns it, so this empties the list and
        // the next check counts only alarms set after the zone change.
        while (alarms.getNextScheduledAlarm() != null) { }
        // A time zone change must rebuild the same schedule as the base action.
        broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertAlarmsForRestOfDay();
    }

    @Test
    public void noAlarmWithoutLocation() {
        // No location is stored here, so not even the midnight alarm is set.
        broadcast(appAction("com.prirovio.waktusholatdankiblat_ACTION_BASEPAGI"));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    // A prayer alarm as AlarmScheduler sets it, for Subuh (id 2) at the given time
    private Intent prayerAlarm(Calendar at) {
        // Carries the same extras that AlarmScheduler puts on a prayer alarm.
        return appAction("com.prirovio.waktusholatdankiblat_ACTION_PRAYER")
                .putExtra("PrayerName", "Subuh").putExtra("PrayerTime", new PrayerTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)).getFormatted(0))
                .putExtra("PrayerId", 2).putExtra("PrayerHour", at.get(Calendar.HOUR_OF_DAY)).putExtra("PrayerMinute", at.get(Calendar.MINUTE));
    }

    @Test
    public void prayerAlarmPostsReminderAndHandsOnToAdzan() throws Exception {
        TestSupport.storeJakarta(app);
        // A prayer a minute ahead, inside the window in which the receiver acts.
        Calendar at = TestSupport.nextMinute();
        String time = new PrayerTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)).getFormatted(0);
        broadcast(prayerAlarm(at));

        // With no per-prayer setting stored, the receiver starts the service with typeAlarm 2, the
        // adzan.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        assertEquals(app.getString(R.string.msg_notif_alarm_title, "Subuh"), started.getStringExtra("title"));
        assertEquals(app.getString(R.string.msg_notif_alarm_desc, time, "Subuh"), started.getStringExtra("desc"));
        assertEquals(2, started.getIntExtra("typeAlarm", 0));

        // Robolectric only records started services, so the test runs the service itself.
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        Notification reminder = shadowOf(notifications).getNotification(ReminderHelper.REMINDER_ID);
        assertEquals(started.getStringExtra("title"), reminder.extras.getString(Notification.EXTRA_TITLE));
        // WorkManager tags each request with its worker's class name, so this finds the enqueued
        // WorkerAdzan.
        List<WorkInfo> adzan = WorkManager.getInstance(app).getWorkInfosByTag(WorkerAdzan.class.getName()).get();
        assertEquals(1, adzan.size());
    }

    @Test
    public void prayerAlarmOffOrOutsideItsMinutesStartsNothing() throws Exception {
        TestSupport.storeJakarta(app);
        Calendar at = TestSupport.nextMinute();
        // With typeNotificationSubuh set to 4, the receiver starts nothing.
        prefs.edit().putInt("typeNotificationSubuh", 4).commit();
        broadcast(prayerAlarm(at));
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().remove("typeNotificationSubuh").commit();
        // Removing the setting restores the default, and moving the time back ten minutes puts the
        // prayer about nine minutes in the past, outside the receiver's window.
        at.add(Calendar.MINUTE, -10);
        broadcast(prayerAlarm(at));
        assertNull(shadowOf(app).getNextStartedService());
    }

    // Starts the adzan for a prayer a minute ahead, with audio of the given length, and waits for the stored volume
    private AudioManager startAdzan(int millis) throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starts the music stream at 3, the value each adzan test expects back at the end.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        prefs.edit().putInt("volumeAdzan", 60).commit();
        // 60 percent of the maximum, in integer steps; for example a maximum of 15 gives 9.
        int expected = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100;
        Uri makkah = Uri.parse("android.resource://com.prirovio.waktusholatdankiblat/" + R.raw.adzanmakkah);
        // Without this media info ShadowMediaPlayer cannot prepare the raw resource; millis sets
        // the length of the audio, and 0 is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, makkah), new ShadowMediaPlayer.MediaInfo(millis, 0));
        Calendar at = TestSupport.nextMinute();
        // The extras are the ones NotificationService reads; typeAlarm 2 takes the adzan path.
        Intent intent = new Intent(app, NotificationService.class).putExtra("id", 2).putExtra("title", "Subuh")
                .putExtra("desc", "desc").putExtra("typeAlarm", 2)
                .putExtra("prayerHour", at.get(Calendar.HOUR_OF_DAY)).putExtra("prayerMinute", at.get(Calendar.MINUTE));
        Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
        // The volume reaching 60 percent shows that the worker has started playing.
        TestSupport.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == expected);
        return audio;
    }

    @Test
    public void adzanPlaysAtStoredVolumeThenHandsOverAndRestoresVolume() throws Exception {
        AudioManager audio = startAdzan(1000);
        Notification foreground = null;
        // The worker's foreground notification travels as the KEY_NOTIFICATION extra of a started
        // service intent, so the test scans every started intent for it.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            if (started.hasExtra("KEY_NOTIFICATION"))
                foreground = started.getParcelableExtra("KEY_NOTIFICATION");
        assertNotNull(foreground);
        assertEquals(app.getString(R.string.stop), foreground.actions[0].title.toString());

        // The audio lasts one second; on completion WorkerAdzanReplaced takes over and the volume goes back
        TestSupport.waitFor(() -> shadowOf(notifications).getNotification(32) != null);
        // The prayer reminder is gone once the adzan has ended.
        assertNull(shadowOf(notifications).getNotification(ReminderHelper.REMINDER_ID));
        TestSupport.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 3);
        TestSupport.interruptWorkers();
    }

    @Test
    public void stopWhilePlayingRestoresVolume() throws Exception {
        // Sixty seconds of audio keeps the adzan playing while the work is cancelled.
        AudioManager audio = startAdzan(60000);
        // Cancelling by the worker's class tag stops playback, and the volume must still return to
        // 3.
        WorkManager.getInstance(app).cancelAllWorkByTag(WorkerAdzan.class.getName());
        TestSupport.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 3);
        TestSupport.interruptWorkers();
    }
}
