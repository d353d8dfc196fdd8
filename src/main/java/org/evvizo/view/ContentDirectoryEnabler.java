/*
 * Binds an on/off Switch to the boolean preference "pref_contentDirectoryService" in the default
 * shared preferences. The stored value defaults to true when absent. setSwitch sets the switch
 * from the stored value, and each user toggle is written back through onCheckedChanged. pause and
 * resume detach and reattach the listener so that toggles are ignored while paused.
 */
package org.evvizo.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.Switch;

public class ContentDirectoryEnabler implements CompoundButton.OnCheckedChangeListener {

    private final Context mContext;
    private Switch mSwitch;

    public ContentDirectoryEnabler(Context context, Switch switchW) {
        mContext = context;
        setSwitch(switchW);
    }

    public void resume() {
        mSwitch.setOnCheckedChangeListener(this);
    }

    public void pause() {
        mSwitch.setOnCheckedChangeListener(null);
    }

    /**
     * Returns early when the same switch is passed again. Otherwise it moves the listener from the
     * old switch to the new one. The listener is attached before setChecked, so a change of state
     * fires onCheckedChanged, which writes the value just read (on first run this persists the
     * default true).
     */
    public void setSwitch(Switch switchW) {
        if (mSwitch == switchW) {
            return;
        }
        if (mSwitch != null) {
            mSwitch.setOnCheckedChangeListener(null);
        }
        mSwitch = switchW;
        mSwitch.setOnCheckedChangeListener(this);

        final boolean isOn = isSwitchOn();

        mSwitch.setChecked(isOn);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setConfig(isChecked);
    }

    private void setSwitchChecked(boolean checked) {
        if (checked != mSwitch.isChecked()) {
            mSwitch.setChecked(checked);
        }
    }

    /**
     * commit writes synchronously, so a following isSwitchOn sees the new value.
     */
    public void setConfig(boolean config) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("pref_contentDirectoryService",config);
        editor.commit();
    }

    public boolean isSwitchOn(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.mContext);
        return sharedPref.getBoolean("pref_contentDirectoryService",true);
    }
}
