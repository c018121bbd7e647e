/*
 * Checks that MyConfigPrayer and AndiConfig save back exactly what they loaded and fall back to
 * defaults when a stored value can't be parsed. Each check loads, saves and then snapshots the
 * whole preferences file into a TreeMap, so maps compare by content and print in key order. A last
 * test checks that the custom list, switch and category preferences build and wire their views.
 */
package com.prirovio.waktusholatdankiblat.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.prirovio.waktusholatdankiblat.AndiConfig;
import com.prirovio.waktusholatdankiblat.App;
import com.prirovio.waktusholatdankiblat.R;
import com.prirovio.waktusholatdankiblat.config.MyConfigPrayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("andi_prayer_time", Context.MODE_PRIVATE);

    // What a load followed by a save leaves in the preferences
    private Map<String, ?> loadAndSaveBack(Runnable loadAndSave) {
        loadAndSave.run();
        // The TreeMap gives key-sorted output, which the expected strings below depend on.
        return new TreeMap<>(prefs.getAll());
    }

    @Test
    public void myConfigPrayerSavesWhatItLoadedAndFallsBackToDefaults() {
        // Every key is seeded with a value that differs from its default, so a save that dropped
        // or reset a key would show up.
        prefs.edit().putBoolean("autoCalc", false).putString("typeCalcNew", "5").putString("typeJuristic", "1")
                .putString("typeAdjustHighLat", "2").putString("typeTimeFormat", "1")
                .putBoolean("disableJumat", true).putBoolean("forcedNotif", false).commit();
        Map<String, ?> stored = new TreeMap<>(prefs.getAll());
        MyConfigPrayer config = new MyConfigPrayer();
        // The preferences are cleared between load and save, so equality proves that save writes
        // every loaded key with its loaded value and adds no others.
        assertEquals(stored, loadAndSaveBack(() -> { config.loadSettings(app); prefs.edit().clear().commit(); config.saveSettings(app); }));

        // One bad value resets all seven keys: typeCalcNew "5" returns to 0 and autoCalc false to
        // true, not just typeJuristic.
        prefs.edit().putString("typeJuristic", "x").commit();
        Map<String, ?> saved = loadAndSaveBack(() -> { config.loadSettings(app); config.saveSettings(app); });
        assertEquals("{autoCalc=true, disableJumat=false, forcedNotif=true, typeAdjustHighLat=3, typeCalcNew=0,"
                + " typeJuristic=0, typeTimeFormat=0}", saved.toString());

        // Language "ms" maps to the "/id" help page and "en" to "/en".
        assertTrue(MyConfigPrayer.getHelpUrl("ms").endsWith("/id"));
        assertTrue(MyConfigPrayer.getHelpUrl("en").endsWith("/en"));
    }

    @Test
    public void andiConfigSavesWhatItLoadedAndFallsBackToDefaults() {
        // AndiConfig uses typeCalc instead of typeCalcNew and has no autoCalc key.
        prefs.edit().putString("typeCalc", "5").putString("typeJuristic", "1").putString("typeAdjustHighLat", "2")
                .putString("typeTimeFormat", "1").putBoolean("disableJumat", false).putBoolean("forcedNotif", false).commit();
        Map<String, ?> stored = new TreeMap<>(prefs.getAll());
        AndiConfig config = new AndiConfig();
        assertEquals(stored, loadAndSaveBack(() -> { config.load(app); prefs.edit().clear().commit(); config.save(app); }));

        prefs.edit().putString("typeAdjustHighLat", "high").commit();
        // After the unparsable "high", every key falls back, and disableJumat defaults to true
        // here, unlike in MyConfigPrayer.
        assertEquals("{disableJumat=true, forcedNotif=true, typeAdjustHighLat=3, typeCalc=0, typeJuristic=0, typeTimeFormat=0}",
                loadAndSaveBack(() -> { config.load(app); config.save(app); }).toString());
    }

    @Test
    public void preferenceControlsBindTheirViews() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        MyListPreference list = new MyListPreference(activity);
        list.setEntries(new CharSequence[]{"Shafi", "Hanafi"});
        list.setEntryValues(new CharSequence[]{"0", "1"});
        // Clicking position 1 stores its entry value "1" and closes the dialog.
        list.showDialog(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals("1", list.getValue());
        assertFalse(dialog.isShowing());

        LinearLayout parent = new LinearLayout(activity);
        View switchRow = new MySwitchPreference(activity).getView(null, parent);
        // The switch row places a Switch under the platform checkbox id.
        assertTrue(switchRow.findViewById(android.R.id.checkbox) instanceof Switch);

        MyCategoryPreference category = new MyCategoryPreference(activity);
        category.setTitle("Alarms");
        TextView title = category.getView(null, parent).findViewById(android.R.id.title);
        // The category title is drawn in the app's primary color.
        assertEquals(App.getColor(activity, R.color.primary), title.getCurrentTextColor());
    }
}
