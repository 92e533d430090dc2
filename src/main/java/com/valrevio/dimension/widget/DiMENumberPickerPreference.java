/*
 * A dialog preference for an integer setting that holds a minimum, maximum and default value. The
 * constructors that take an AttributeSet read these bounds from the XML attributes by name. The
 * no-argument-set constructor fixes them at 0, 100 and 10. For the "sub_font_size" key, the
 * summary shows the stored value.
 */
package com.valrevio.dimension.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.common.AppPreferences;

public class DiMENumberPickerPreference extends DialogPreference {
    private String logTag="DiME/DiMENumberPickerPreference";
    private int minValue;
    private int maxValue;
    private int defaultValue;


    public DiMENumberPickerPreference(Context context) {
        super(context);
        minValue=0;
        maxValue=100;
        defaultValue=10;
        Logger.log(1,"DiME/DiMENumberPickerPreference","DiMENumberPickerPreference: 1");

    }

    public DiMENumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        minValue=maxValue=defaultValue=0;
        parseAttributes(attrs);
    }



    public DiMENumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        minValue=maxValue=defaultValue=0;
        parseAttributes(attrs);
    }

    public DiMENumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        super(context, attrs, defStyleAttr, defStyleRes);
        minValue=maxValue=defaultValue=0;
        parseAttributes(attrs);
    }

    private void parseAttributes(AttributeSet attrs)
    {
        // Names are matched case-insensitively and without regard to namespace. Integer.parseInt
        // throws NumberFormatException unless the value is literal decimal text.
        for (int i=0; i<attrs.getAttributeCount();i++)
        {
            String aName=attrs.getAttributeName(i);
            String val=attrs.getAttributeValue(i);
            if (aName.equalsIgnoreCase("minValue")) {
                Logger.log(1, logTag, aName + ":" + val );

                minValue=Integer.parseInt(val);
            }
            else if (aName.equalsIgnoreCase("maxValue"))
            {
                Logger.log(1, logTag, aName + ":" + val );

                maxValue=Integer.parseInt(val);

            }
            else if (aName.equalsIgnoreCase("defaultValue"))
            {
                defaultValue=Integer.parseInt(val);

            }

        }
        // Needs a non-null key, because equals is called on it. The stored value is read from
        // AppPreferences, with defaultValue as the fallback when nothing is stored.
        if (this.getKey().equals("sub_font_size"))
          setSummary(String.valueOf(AppPreferences.getInt(getKey(),defaultValue)));
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;

    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        Logger.log(1,logTag,"Key:"+getKey()+"Index:"+index+" Default value:"+a.getString(index));
        // An attribute that isn't an integer falls back to the defaultValue field as it stands at
        // this call.
        return a.getInt(index, defaultValue);

    }
}
