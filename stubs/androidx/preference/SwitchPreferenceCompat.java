// Stand-in for AndroidX SwitchPreferenceCompat (not available here).
package androidx.preference;

import android.content.res.XmlResourceParser;

/** An on/off preference stored as a boolean under its key. */
public class SwitchPreferenceCompat extends Preference {
    private boolean checked;

    SwitchPreferenceCompat(PreferenceManager manager, XmlResourceParser attrs) {
        super(manager, attrs);
        boolean defaultValue = Boolean.parseBoolean(attrs.getAttributeValue(ANDROID_NS, "defaultValue"));
        checked = manager.getSharedPreferences().getBoolean(getKey(), defaultValue);
    }

    public boolean isChecked() {
        return checked;
    }

    /** Persists and shows the state when it changes, so SharedPreferences listeners hear it. */
    public void setChecked(boolean checked) {
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        manager.getSharedPreferences().edit().putBoolean(getKey(), checked).apply();
        notifyChanged();
    }

    @Override
    void onClick(PreferenceFragmentCompat caller) {
        setChecked(!checked);
    }
}
