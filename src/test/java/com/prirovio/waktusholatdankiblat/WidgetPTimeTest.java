/*
 * Places WidgetPTime on Robolectric's widget manager and checks what it shows with and without a
 * stored location. It also checks that enabling and disabling the widget set the widgetActive flag
 * and enqueue or cancel the unique refresh work "ws_reload_widget_v1". Finally it checks that
 * WorkerWidget sends an update broadcast to the widget only while that flag is true. WorkManager
 * is reset before each test so every test gets an instance bound to its own application.
 */
package com.prirovio.waktusholatdankiblat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.prirovio.waktusholatdankiblat.model.PrayerTime;
import com.prirovio.waktusholatdankiblat.util.PrayerCalculator;
import com.prirovio.waktusholatdankiblat.worker.WorkerWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetPTimeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("andi_prayer_time", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        // Without the reset, WorkManager.getInstance would return an instance left over from an
        // earlier test's application.
        TestSupport.resetWorkManager();
    }

    private View placeWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Creating the widget runs the provider's update, so the returned view already holds the
        // rendered text.
        int id = shadowOf(manager).createWidget(WidgetPTime.class, R.layout.widget_ptime);
        return shadowOf(manager).getViewFor(id);
    }

    private String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void showsCityHijriDateAndTimesOfStoredLocation() {
        TestSupport.storeJakarta(app);
        View widget = placeWidget();

        assertEquals(View.VISIBLE, widget.findViewById(R.id.widgetContent).getVisibility());
        // The label joins city and sub-state with " - ".
        assertEquals("Jakarta - DKI", text(widget, R.id.wg_lbl_city));
        assertTrue(text(widget, R.id.wg_lbl_hijriah).matches("\\d+ [A-Za-z' ]+ 14\\d\\d H"));
        // The expected times come from method 0 and juristic 0 for today at the stored
        // coordinates, in 24-hour form; indices 0 and 2 are not shown by the widget.
        ArrayList<PrayerTime> times = new PrayerCalculator(0, 0, 0, 3)
                .calculate(app, prefs, Calendar.getInstance(), -6.2088, 106.8456);
        assertEquals(times.get(1).getFormatted(0), text(widget, R.id.wgSubuh));
        assertEquals(times.get(3).getFormatted(0), text(widget, R.id.wgDzuhur));
        assertEquals(times.get(4).getFormatted(0), text(widget, R.id.wgAshar));
        assertEquals(times.get(5).getFormatted(0), text(widget, R.id.wgMaghrib));
        assertEquals(times.get(6).getFormatted(0), text(widget, R.id.wgIsya));
        assertEquals(app.getString(R.string.subuh), text(widget, R.id.nameSubuh));
    }

    @Test
    public void showsInfoWithoutLocation() {
        View widget = placeWidget();

        // Without a stored location, only the free panel is visible and the times panel is hidden.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widgetContentFree).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widgetContent).getVisibility());
        assertEquals(app.getString(R.string.msg_widget_free), text(widget, R.id.infoFree));
    }

    private WorkInfo.State refreshState() throws Exception {
        // Returns null while the unique work has never been enqueued.
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ws_reload_widget_v1").get();
        return infos.isEmpty() ? null : infos.get(0).getState();
    }

    @Test
    public void enableAndDisableStoreFlagAndScheduleRefresh() throws Exception {
        new WidgetPTime().onEnabled(app);
        assertTrue(prefs.getBoolean("widgetActive", false));
        assertEquals(WorkInfo.State.ENQUEUED, refreshState());

        new WidgetPTime().onDisabled(app);
        // A default of true makes this fail if the key were missing instead of false.
        assertFalse(prefs.getBoolean("widgetActive", true));
        // Disabling cancels the same unique work that enabling enqueued.
        assertEquals(WorkInfo.State.CANCELLED, refreshState());
    }

    private boolean refreshBroadcast() throws Exception {
        // Runs the worker once, waits up to 20 seconds for it to finish while driving the main
        // looper, then looks for an update broadcast aimed at WidgetPTime.
        OneTimeWorkRequest request = OneTimeWorkRequest.from(WorkerWidget.class);
        WorkManager.getInstance(app).enqueue(request);
        TestSupport.waitFor(() -> {
            try {
                return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState().isFinished();
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so the future's exceptions are
                // wrapped.
                throw new RuntimeException(e);
            }
        });
        // The list holds every broadcast of this test; the first call sends none, so a match in
        // the second call comes from that run.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())
                    && intent.getComponent().getClassName().equals(WidgetPTime.class.getName()))
                return true;
        return false;
    }

    @Test
    public void workerBroadcastsUpdateOnlyWhileWidgetActive() throws Exception {
        // The flag is absent here, so the worker sends no update.
        assertFalse(refreshBroadcast());
        prefs.edit().putBoolean("widgetActive", true).commit();
        assertTrue(refreshBroadcast());
    }
}
