/*
 * A background WorkManager task that refreshes every placed WidgetPTime widget by sending it the
 * standard app-widget update broadcast, but only while the "widgetActive" flag in private
 * preferences is true.
 */
package com.prirovio.waktusholatdankiblat.worker;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.prirovio.waktusholatdankiblat.WidgetPTime;

public class WorkerWidget extends Worker {
    public WorkerWidget(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private void updateWidgets() {
        try {
            Context context = getApplicationContext();

            SharedPreferences preferences = context.getSharedPreferences("andi_prayer_time", Context.MODE_PRIVATE);
            boolean isWidgetActive = preferences.getBoolean("widgetActive", false);
            // A missing flag reads as false, so no broadcast is sent until the flag has been
            // stored as true.
            if (!isWidgetActive)
                return;

            Intent intent = new Intent(context, WidgetPTime.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, WidgetPTime.class);

            // The broadcast is still sent when no widget is placed and this array is empty.
            int[] ids = widgetManager.getAppWidgetIds(componentName);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

            context.sendBroadcast(intent);
        } catch (Exception exception) {
            exception.getStackTrace();
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        updateWidgets();
        // Success is reported even when the flag is off or the update threw, so WorkManager never
        // retries a run.
        return Result.success();
    }
}
