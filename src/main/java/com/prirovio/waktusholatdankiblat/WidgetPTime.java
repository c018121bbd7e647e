/*
 * Home-screen widget provider that shows today's five prayer times, the Hijri date and a location
 * label, or a placeholder message when no location is stored. On each update it builds a
 * RemoteViews from values in the "andi_prayer_time" preferences and from PrayerCalculator, then
 * pushes it to every widget id it is given. When the first widget is added it records
 * widgetActive=true and enqueues a unique 90-minute periodic WorkerWidget job tagged
 * "ws_reload_widget_v1". When the last widget is removed it records false and cancels that tag.
 * hasPendingWork gates both scheduling and cancelling by asking WorkManager for running or
 * enqueued work under the same tag.
 */
package com.prirovio.waktusholatdankiblat;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.prirovio.waktusholatdankiblat.worker.WorkerWidget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import com.prirovio.waktusholatdankiblat.model.PrayerTime;
import com.prirovio.waktusholatdankiblat.util.HijriDate;
import com.prirovio.waktusholatdankiblat.util.PrayerCalculator;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetPTime extends AppWidgetProvider {
    
    /**
     * Enqueues the periodic reload job only when hasPendingWork finds none running or enqueued.
     * Every exception is printed and swallowed, so a WorkManager failure never stops the widget
     * from being drawn.
     */
    private void scheduleUpdates(Context context){
        WorkManager workManager = null;
        boolean isActive = false;
        PeriodicWorkRequest periodicWorkRequest;
        
        // hasPendingWork waits on a WorkManager future, so this call blocks the calling thread
        // until the query finishes.
        isActive = hasPendingWork(context);
        if(!isActive){
            try {
                // The tag is the same string as the unique work name, which lets hasPendingWork
                // and cancelWork find this job by tag.
                periodicWorkRequest = new PeriodicWorkRequest.Builder(WorkerWidget.class, 90, TimeUnit.MINUTES)
                        .addTag("ws_reload_widget_v1").build();
                
                workManager = WorkManager.getInstance(context);
                // KEEP leaves an existing job with this unique name untouched, so repeated updates
                // do not reset its 90-minute schedule.
                workManager.enqueueUniquePeriodicWork("ws_reload_widget_v1", ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
            }catch (IllegalStateException ise){ise.printStackTrace();
            } catch (NullPointerException npe){npe.printStackTrace();
            } catch (SecurityException se){se.printStackTrace();
            } catch (Exception e){e.printStackTrace();}
        }
    }
    
    /**
     * Builds a fresh RemoteViews from stored preferences on every call. One layout holds both a
     * schedule container and a placeholder container, and the location check decides which one is
     * visible. Theme colours and the tap action are applied in both branches.
     */
    private RemoteViews buildViews(Context context){
        boolean isLocationSet = false, isLightThemeWidget = true;
        String cityName = "", subStateName = "", countryName = "";
        PrayerCalculator prayerCalculator;
        Context appContext = null;
        ArrayList<PrayerTime> prayerTimeArrayList;
        String hijriahDate = "";
        RemoteViews views = null;
        SharedPreferences sharedPreferences = null;
        int typeCalcNew = 0, typeJuristic = 0, typeTimeFormat = 0, typeAdjustHighLat = 0;
        double latitude = 0, longitude = 0;
        int timeFormatType = 0;
        String subuh = "", dzuhur = "", ashar = "", maghrib = "", isya = "";
        String subuhTxt = "", dzuhurTxt = "", asharTxt = "", maghribTxt = "", isyaTxt = "";
        String lblInfo = "", lblInfoDef = "";
    
        appContext = context.getApplicationContext();
        // Same preference file that saveWidgetActive writes to.
        sharedPreferences = appContext.getSharedPreferences("andi_prayer_time", Context.MODE_PRIVATE);
        try{
            // Any uiMode other than NIGHT_YES, including undefined, gives the light theme. If
            // reading the configuration throws, the light default set above stays.
            int nightModeFlags = appContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            isLightThemeWidget =  nightModeFlags != Configuration.UI_MODE_NIGHT_YES;
        }catch (Exception e){e.printStackTrace();}
        
        views = new RemoteViews(appContext.getPackageName(), R.layout.widget_ptime);
    
        isLocationSet = App.isLocationSet(sharedPreferences);
        if(isLocationSet){
            cityName = sharedPreferences.getString("cityName", "");
            subStateName = sharedPreferences.getString("subStateName", "");
            countryName = sharedPreferences.getString("countryName", "");
    
            // A suffix is added only when the city name is at most 11 characters. The sub-state is
            // used if it is non-empty, at most 9 characters and different from the city; otherwise
            // the country is used if non-empty. Example: "Bogor" with sub-state "Jawa Barat" (10
            // characters) and country "Indonesia" gives "Bogor - Indonesia". A longer city name is
            // shown alone, and an empty one shows "Loading...".
            if(!cityName.equals("")){
                if(cityName.length()<=11){
                    if(!subStateName.equals("")){
                        if(subStateName.length()<=9){
                            if(!cityName.equals(subStateName)){
                                cityName = cityName + " - " + subStateName;
                            }else{
                                if(!countryName.equals("")){ cityName = cityName + " - " + countryName; }
                            }
                        } else{
                            if(!countryName.equals("")){ cityName = cityName + " - " + countryName; }
                        }
                    } else{
                        if(!countryName.equals("")){ cityName = cityName + " - " + countryName; }
                    }
                }
            }else{ cityName = "Loading..."; }
    
            // Calculation settings come from the same keys as elsewhere in the app. The
            // high-latitude setting defaults to 3, while the others default to 0.
            typeCalcNew = App.readInt(sharedPreferences, "typeCalcNew", 0);
            typeJuristic = App.readInt(sharedPreferences, "typeJuristic", 0);
            typeTimeFormat = App.readInt(sharedPreferences, "typeTimeFormat", 0);
            typeAdjustHighLat = App.readInt(sharedPreferences, "typeAdjustHighLat", 3);
            prayerCalculator = new PrayerCalculator(typeCalcNew, typeJuristic, typeTimeFormat, typeAdjustHighLat);
            latitude = App.readDouble(sharedPreferences, "latitude", 0.0);
            longitude = App.readDouble(sharedPreferences, "longitude", 0.0);
            // The result is read by position: indices 1, 3, 4, 5 and 6 fill the subuh, dzuhur,
            // ashar, maghrib and isya cells. The list must therefore hold at least seven entries,
            // and nothing here catches an out-of-range index.
            prayerTimeArrayList = prayerCalculator.calculate(appContext, sharedPreferences, Calendar.getInstance(Locale.getDefault()), latitude, longitude);
    
            hijriahDate = HijriDate.today(sharedPreferences);
            
            // Index 5 is the entry shown as maghrib, and it also drives the Hijri date rollover
            // below.
            PrayerTime prayerTime = prayerTimeArrayList.get(5);
            int hourMaghrib = prayerTime.getHour();
            int minMaghrib = prayerTime.getMinute();
            
            // HOUR_OF_DAY runs from 0 to 23 in the default time zone. The locale does not change
            // these fields.
            Calendar c = Calendar.getInstance(Locale.ENGLISH);
            int hourNow = c.get(Calendar.HOUR_OF_DAY);
            int minNow = c.get(Calendar.MINUTE);
            
            // The Hijri day begins at maghrib
            if(hourNow == hourMaghrib && minNow>minMaghrib || hourNow > hourMaghrib){
                // The condition reads as (same hour and later minute) or later hour, because &&
                // binds tighter than ||. Example: with maghrib at 18:05, 18:05 keeps today's date,
                // while 18:06 and 19:00 switch to tomorrow's. After midnight the hour is below
                // maghrib again, so today's date returns.
                hijriahDate = HijriDate.tomorrow(sharedPreferences);
            }

            // Shows the schedule container and hides the placeholder; the placeholder branch below
            // does the reverse.
            views.setViewVisibility(R.id.widgetContentFree, View.GONE);
            views.setViewVisibility(R.id.widgetContent, View.VISIBLE);
            views.setTextViewText(R.id.wg_lbl_city, cityName);
            views.setTextViewText(R.id.wg_lbl_hijriah, hijriahDate);
            
            // Both theme branches set the background and colour the same set of views, so a view
            // added to one branch must be added to the other.
            if(isLightThemeWidget){
                views.setInt(R.id.widgetJadwalSholat, "setBackgroundResource", R.drawable.bg_widget_light);
    
                views.setTextColor(R.id.wg_lbl_city, App.getColor(appContext, R.color.widgetCityLight));
                views.setTextColor(R.id.wg_lbl_hijriah, App.getColor(appContext, R.color.widgetCityLight));
                views.setTextColor(R.id.nameSubuh, App.getColor(appContext, R.color.widgetTextLight));
                views.setTextColor(R.id.nameDzuhur, App.getColor(appContext, R.color.widgetTextLight));
                views.setTextColor(R.id.nameAshar, App.getColor(appContext, R.color.widgetTextLight));
                views.setTextColor(R.id.nameMaghrib, App.getColor(appContext, R.color.widgetTextLight));
                views.setTextColor(R.id.nameIsya, App.getColor(appContext, R.color.widgetTextLight));
                views.setTextColor(R.id.wgSubuh, App.getColor(appContext, R.color.widgetTextLight));
                views.setTextColor(R.id.wgDzuhur, App.getColor(appContext, R.color.widgetTextLight));
                views.setTextColor(R.id.wgAshar, App.getColor(appContext, R.color.widgetTextLight));
                views.setTextColor(R.id.wgMaghrib, App.getColor(appContext, R.color.widgetTextLight));
                views.setTextColor(R.id.wgIsya, App.getColor(appContext, R.color.widgetTextLight));
            }else{
                views.setInt(R.id.widgetJadwalSholat, "setBackgroundResource", R.drawable.bg_widget_dark);
    
                views.setTextColor(R.id.wg_lbl_city, App.getColor(appContext, R.color.widgetCityDark));
                views.setTextColor(R.id.wg_lbl_hijriah, App.getColor(appContext, R.color.widgetCityDark));
                views.setTextColor(R.id.nameSubuh, App.getColor(appContext, R.color.widgetTextDark));
                views.setTextColor(R.id.nameDzuhur, App.getColor(appContext, R.color.widgetTextDark));
                views.setTextColor(R.id.nameAshar, App.getColor(appContext, R.color.widgetTextDark));
                views.setTextColor(R.id.nameMaghrib, App.getColor(appContext, R.color.widgetTextDark));
                views.setTextColor(R.id.nameIsya, App.getColor(appContext, R.color.widgetTextDark));
                views.setTextColor(R.id.wgSubuh, App.getColor(appContext, R.color.widgetTextDark));
                views.setTextColor(R.id.wgDzuhur, App.getColor(appContext, R.color.widgetTextDark));
                views.setTextColor(R.id.wgAshar, App.getColor(appContext, R.color.widgetTextDark));
                views.setTextColor(R.id.wgMaghrib, App.getColor(appContext, R.color.widgetTextDark));
                views.setTextColor(R.id.wgIsya, App.getColor(appContext, R.color.widgetTextDark));
            }
            
            // Prayer labels can be overridden through preferences and fall back to the localized
            // string resources.
            subuh   = sharedPreferences.getString("widgetSubuhName", appContext.getString(R.string.subuh));
            dzuhur  = sharedPreferences.getString("widgetDzuhurName", appContext.getString(R.string.dzuhur));
            ashar   = sharedPreferences.getString("widgetAsharName", appContext.getString(R.string.ashar));
            maghrib = sharedPreferences.getString("widgetMaghribName", appContext.getString(R.string.maghrib));
            isya    = sharedPreferences.getString("widgetIsyaName", appContext.getString(R.string.isya));
    
            views.setTextViewText(R.id.nameSubuh, subuh);
            views.setTextViewText(R.id.nameDzuhur, dzuhur);
            views.setTextViewText(R.id.nameAshar, ashar);
            views.setTextViewText(R.id.nameMaghrib, maghrib);
            views.setTextViewText(R.id.nameIsya, isya);
    
            // Reads the same key that configured the calculator, so display formatting matches the
            // calculation setting.
            timeFormatType = App.readInt(sharedPreferences, "typeTimeFormat", 0);
            prayerTime      = prayerTimeArrayList.get(1);
            subuhTxt        = prayerTime.getFormatted(timeFormatType);
            prayerTime      = prayerTimeArrayList.get(3);
            dzuhurTxt       = prayerTime.getFormatted(timeFormatType);
            prayerTime      = prayerTimeArrayList.get(4);
            asharTxt        = prayerTime.getFormatted(timeFormatType);
            prayerTime      = prayerTimeArrayList.get(5);
            maghribTxt      = prayerTime.getFormatted(timeFormatType);
            prayerTime      = prayerTimeArrayList.get(6);
            isyaTxt         = prayerTime.getFormatted(timeFormatType);
            
            views.setTextViewText(R.id.wgSubuh, subuhTxt);
            views.setTextViewText(R.id.wgDzuhur, dzuhurTxt);
            views.setTextViewText(R.id.wgAshar, asharTxt);
            views.setTextViewText(R.id.wgMaghrib, maghribTxt);
            views.setTextViewText(R.id.wgIsya, isyaTxt);
            
            // Format 0 uses 13sp and every other format uses 12sp, which gives the times a
            // narrower rendering.
            if(timeFormatType == 0){
                views.setTextViewTextSize(R.id.wgSubuh, TypedValue.COMPLEX_UNIT_SP, 13);
                views.setTextViewTextSize(R.id.wgDzuhur, TypedValue.COMPLEX_UNIT_SP, 13);
                views.setTextViewTextSize(R.id.wgAshar, TypedValue.COMPLEX_UNIT_SP, 13);
                views.setTextViewTextSize(R.id.wgMaghrib, TypedValue.COMPLEX_UNIT_SP, 13);
                views.setTextViewTextSize(R.id.wgIsya, TypedValue.COMPLEX_UNIT_SP, 13);
            }else{
                views.setTextViewTextSize(R.id.wgSubuh, TypedValue.COMPLEX_UNIT_SP, 12);
                views.setTextViewTextSize(R.id.wgDzuhur, TypedValue.COMPLEX_UNIT_SP, 12);
                views.setTextViewTextSize(R.id.wgAshar, TypedValue.COMPLEX_UNIT_SP, 12);
                views.setTextViewTextSize(R.id.wgMaghrib, TypedValue.COMPLEX_UNIT_SP, 12);
                views.setTextViewTextSize(R.id.wgIsya, TypedValue.COMPLEX_UNIT_SP, 12);
            }
        }else{
            // No stored location: only the placeholder message is shown and no prayer calculation
            // is run.
            views.setViewVisibility(R.id.widgetContentFree, View.VISIBLE);
            views.setViewVisibility(R.id.widgetContent, View.GONE);
            
            if(isLightThemeWidget){
                views.setInt(R.id.widgetJadwalSholat, "setBackgroundResource", R.drawable.bg_widget_light);
                views.setTextColor(R.id.infoFree, App.getColor(appContext, R.color.widgetTextLight));
            }else{
                views.setInt(R.id.widgetJadwalSholat, "setBackgroundResource", R.drawable.bg_widget_dark);
                views.setTextColor(R.id.infoFree, App.getColor(appContext, R.color.widgetTextDark));
            }
            
            lblInfoDef = appContext.getString(R.string.msg_widget_free);
            // The placeholder text can be replaced through the "widgetInfoFree" preference;
            // otherwise the string resource is used.
            lblInfo = sharedPreferences.getString("widgetInfoFree", lblInfoDef);
            views.setTextViewText(R.id.infoFree, lblInfo);
        }

        // Tapping anywhere on the widget container opens ActivityHome, whether the schedule or the
        // placeholder is shown.
        Intent intent = new Intent(appContext, ActivityHome.class);
        // From Android 12 (API 31) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
        // is used there; older versions use FLAG_UPDATE_CURRENT.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, flag);
        views.setOnClickPendingIntent(R.id.widgetJadwalSholat, pendingIntent);

        return views;
    }
    
    /**
     * Blocks on the tag query and returns true if any work under the tag is RUNNING or ENQUEUED;
     * blocked, finished, failed or cancelled work counts as inactive. Any exception leaves the
     * result false. In that case scheduleUpdates still enqueues, with KEEP guarding against a
     * duplicate, and cancelWork skips cancelling.
     */
    private boolean hasPendingWork(Context context){
        boolean isActive = false;
        List<WorkInfo> workInfoList = null;
        
        try {
            final WorkManager workManager = WorkManager.getInstance(context);
            workInfoList = workManager.getWorkInfosByTag("ws_reload_widget_v1").get();
    
            for (WorkInfo workInfo : workInfoList){
                WorkInfo.State state = workInfo.getState();
                if(state == WorkInfo.State.RUNNING || state == WorkInfo.State.ENQUEUED){
                    isActive = true; break;
                }
            }
            
        }catch (ExecutionException ee){ee.printStackTrace();
        } catch (InterruptedException ie){ie.printStackTrace();
        } catch(IllegalStateException ise){ise.printStackTrace();
        } catch (NullPointerException npe){npe.printStackTrace();
        } catch(SecurityException se){se.printStackTrace();
        } catch (Exception e){e.printStackTrace();}
        
        return isActive;
    }
    /**
     * Cancels every job carrying the reload tag, but only when hasPendingWork reports one active;
     * exceptions are printed and swallowed.
     */
    private void cancelWork(Context context){
        boolean hasWork = false;
        WorkManager workManager = null;
        
        hasWork = hasPendingWork(context);
        if(hasWork){
            try{
                workManager = WorkManager.getInstance(context);
                workManager.cancelAllWorkByTag("ws_reload_widget_v1");
            }catch (IllegalStateException ise){ise.printStackTrace();
            } catch (NullPointerException npe){npe.printStackTrace();
            } catch (SecurityException se){se.printStackTrace();
            } catch (Exception e){e.printStackTrace();}
        }
    }
    
    /**
     * Records whether any widget instance exists. apply() writes asynchronously, so the change may
     * not be on disk when this returns.
     */
    private void saveWidgetActive(Context context, boolean active){
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;
        Context appContext;
    
        appContext = context.getApplicationContext();
        sharedPreferences = appContext.getSharedPreferences("andi_prayer_time", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    
        editor.putBoolean("widgetActive", active);
        editor.apply();
    }
    
    /**
     * No per-instance state is kept, so removing a single widget needs no cleanup beyond the base
     * class.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }
    
    /**
     * Called when the last widget instance is removed: clears the active flag and stops the
     * periodic reload.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        
        saveWidgetActive(context, false);
        cancelWork(context);
    }
    
    /**
     * Called when the first widget instance is added: sets the active flag and starts the periodic
     * reload.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    
        saveWidgetActive(context, true);
        scheduleUpdates(context);
    }
    
    /**
     * The base class dispatches widget broadcasts to onUpdate, onEnabled, onDisabled and
     * onDeleted.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
    
    /**
     * buildViews runs once per widget id, so the preferences are read and prayer times calculated
     * again for each instance.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(context));
        }
    
        // Scheduling here too re-enqueues the reload job if it is not running or enqueued when an
        // update arrives.
        scheduleUpdates(context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
