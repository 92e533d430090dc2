/*
 * A preference dialog that edits one int in AppPreferences with a NumberPicker. newInstance stores
 * the key, the range and a fallback value in the arguments, and onCreate reads them back.
 * onCreateDialogView inflates the layout and keeps the picker. onBindDialogView then sets the
 * range and the stored value on it, and onDialogClosed writes the picked value only when the
 * positive button closed the dialog.
 */
package com.valrevio.dimension.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.valrevio.dimension.R;
import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.common.AppPreferences;
import com.shawnlin.numberpicker.NumberPicker;

public class NumberPickerDialogFragment extends PreferenceDialogFragmentCompat {
    private int minValue;
    private int maxValue;
    private  int value;
    private String preferenceKey;
    private NumberPicker numberPicker;
    private String  logTag="AV/NumberPickerDialog";
    // Used by the system to rebuild the dialog, e.g. after a rotation; onCreate then reads the
    // arguments.
    public NumberPickerDialogFragment() {
    }

    public NumberPickerDialogFragment(int minValue,int maxValue,int val ,String key)
    {
        this.minValue=minValue;
        this.maxValue=maxValue;
        this.value =  val;
        preferenceKey=key;
    }

    /**
     * The key, the range and the fallback value go into the arguments bundle as well, so a dialog
     * rebuilt by the system gets them back in onCreate.
     */
    public static NumberPickerDialogFragment newInstance(int minValue,int maxValue,int val,String key) {
        final NumberPickerDialogFragment
                fragment = new NumberPickerDialogFragment(minValue,maxValue,val,key);
        final Bundle args = new Bundle(4);
        args.putString(PreferenceDialogFragmentCompat.ARG_KEY, key);
        args.putInt("min", minValue);
        args.putInt("max", maxValue);
        args.putInt("value", val);
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    protected void onBindDialogView(View view) {

        super.onBindDialogView(view);
        numberPicker.setMaxValue(maxValue);
        numberPicker.setMinValue(minValue);
        // A value already stored under the key takes precedence; the argument value is used only
        // when nothing is stored.
        value= AppPreferences.getInt(preferenceKey,value);
        numberPicker.setValue(value);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if no arguments were set, so the fragment must be built through
        // newInstance.
        Bundle args = requireArguments();
        minValue = args.getInt("min");
        maxValue = args.getInt("max");
        value = args.getInt("value");
        preferenceKey = args.getString(PreferenceDialogFragmentCompat.ARG_KEY);
        if(savedInstanceState==null){
            Logger.log(1,logTag,"NULL saved Instance");
        }
    }


    @Override
    protected View onCreateDialogView(Context context) {
        super.onCreateDialogView(context);
        View v= View.inflate(context, R.layout.dime_number_picker,null);
        numberPicker=v.findViewById(R.id.number_picker);
        return v;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult){
            // Clearing focus lets text typed into the picker's input field be committed before the
            // value is read.
            numberPicker.clearFocus();
            int val=numberPicker.getValue();
            AppPreferences.putInt(preferenceKey,val);
            if (preferenceKey.equals("sub_font_size"))
                getPreference().setSummary(String.valueOf(val));
        }
    }
}
