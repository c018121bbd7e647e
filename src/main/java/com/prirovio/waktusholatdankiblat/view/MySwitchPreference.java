/*
 * Check-box preference whose widget area is drawn from the pref_switchpreference layout. Every
 * constructor calls initLayout, so the layout applies however the preference is created, while the
 * checked state and its saving stay those of CheckBoxPreference.
 */
package com.prirovio.waktusholatdankiblat.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.prirovio.waktusholatdankiblat.R;

public class MySwitchPreference extends CheckBoxPreference {

    public MySwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public MySwitchPreference(Context context) {
        super(context);
        initLayout();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MySwitchPreference(Context context, AttributeSet attrs,
                              int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout();
    }

    public MySwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    /**
     * Must run in each constructor, before the preference's view is first built.
     */
    private void initLayout(){
        setWidgetLayoutResource(R.layout.pref_switchpreference);
    }
}
