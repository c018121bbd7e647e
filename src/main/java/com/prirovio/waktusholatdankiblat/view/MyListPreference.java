/*
 * List preference that shows its choices in an AppCompat alert dialog rather than the framework
 * one. showDialog builds a single-choice list with a Cancel button and no OK button, so tapping a
 * row commits the choice through onClick at once. A reflective registration with the
 * PreferenceManager lets onActivityDestroy close the dialog when the host activity goes away. The
 * created dialog is kept in a field that getDialog returns.
 */
package com.prirovio.waktusholatdankiblat.view;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import com.prirovio.waktusholatdankiblat.R;

import java.lang.reflect.Method;

public class MyListPreference extends ListPreference {

    private Context context;
    /**
     * The dialog from the latest showDialog call; it is null until then and is not cleared on
     * dismiss.
     */
    private AppCompatDialog dialog;


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MyListPreference(Context context, AttributeSet attrs,
                            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    public MyListPreference(Context context) {
        super(context);
        this.context = context;

    }

    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MyListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }


    @Override
    public Dialog getDialog(){
        // Returns the AppCompat dialog built in showDialog, since the framework dialog of
        // ListPreference is not created here.
        return this.getCurrentDialog();
    }

    @Override
    protected void showDialog(Bundle state) {
        if (getEntries() == null || getEntryValues() == null) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array.");
        }

        // findIndexOfValue gives -1 for a value not in entryValues, which leaves no row checked.
        int preselect = findIndexOfValue(getValue());

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), R.layout.pref_listpreference, getEntries());


        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);


        alertBuilder.setTitle(getDialogTitle());
        alertBuilder.setIcon(getDialogIcon());
        alertBuilder.setSingleChoiceItems(adapter, preselect, MyListPreference.this);
        // A null positive button leaves no OK button, so a choice is committed only by tapping a
        // row.
        alertBuilder.setPositiveButton(null, null);
        alertBuilder.setNegativeButton(context.getString(R.string.cancel), null);

        PreferenceManager manager = getPreferenceManager();

		/*
         * the _this_ works as OnActivityDestroyListener and is registered
		 * with the PreferenceManager through reflection.
		 */
        try {
            // registerOnActivityDestroyListener is not public, hence the reflection; if the lookup
            // or the call fails, the exception is swallowed and onActivityDestroy is not reached
            // through this registration.
            Method method = manager.getClass().getDeclaredMethod("registerOnActivityDestroyListener",
                    PreferenceManager.OnActivityDestroyListener.class);
            method.setAccessible(true);
            method.invoke(manager, MyListPreference.this);
        } catch (Exception e) {
            e.getMessage();
        }


        dialog = alertBuilder.create();

        // Any saved state is handed to the new dialog before it is shown.
        if (state != null) {
            dialog.onRestoreInstanceState(state);
        }

        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dialog button ids are negative, so only row taps, which pass the row index, get through
        // this check.
        if (which >= 0 && getEntryValues() != null) {
            String value = getEntryValues()[which].toString();
            // callChangeListener lets a listener veto the value, and the dialog is dismissed
            // either way.
            if (callChangeListener(value)) {
                setValue(value);
                //Set the summary manually below KitKat
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                    setSummary(getEntries()[which]);
                }
            }
            dialog.dismiss();
        }
    }

    public AppCompatDialog getCurrentDialog() {
        return dialog;
    }

    @Override
    public void onActivityDestroy(){
        super.onActivityDestroy();

        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }
}
