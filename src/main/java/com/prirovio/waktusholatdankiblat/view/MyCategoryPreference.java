/*
 * Preference category header whose title text is coloured with the app's primary colour each time
 * its view is bound.
 */
package com.prirovio.waktusholatdankiblat.view;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.prirovio.waktusholatdankiblat.App;
import com.prirovio.waktusholatdankiblat.R;

public class MyCategoryPreference extends PreferenceCategory {

    /**
     * Kept from the constructor for the colour lookup in onBindView.
     */
    private Context context;

    public MyCategoryPreference(Context context) {
        super(context);
        this.context = context;
    }

    public MyCategoryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MyCategoryPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Done after super.onBindView has filled the view; android.R.id.title is the header's
        // title TextView.
        TextView textView = view.findViewById(android.R.id.title);
        textView.setTextColor(App.getColor(context, R.color.primary));
    }
}
