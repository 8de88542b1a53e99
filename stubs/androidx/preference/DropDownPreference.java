// Stand-in for AndroidX DropDownPreference (not available here).
package androidx.preference;

import android.app.AlertDialog;
import android.content.res.XmlResourceParser;

/** A choice among entries, stored as the matching entry value (a String) under its key. */
public class DropDownPreference extends Preference {
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private String value;

    DropDownPreference(PreferenceManager manager, XmlResourceParser attrs) {
        super(manager, attrs);
        entries = array(attrs, "entries");
        entryValues = array(attrs, "entryValues");
        value = manager.getSharedPreferences().getString(getKey(), attrs.getAttributeValue(ANDROID_NS, "defaultValue"));
    }

    private CharSequence[] array(XmlResourceParser attrs, String name) {
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return resId == 0 ? new CharSequence[0] : manager.context.getResources().getTextArray(resId);
    }

    public CharSequence[] getEntries() {
        return entries;
    }

    public CharSequence[] getEntryValues() {
        return entryValues;
    }

    public String getValue() {
        return value;
    }

    /** Index of the current value in the entry values, or -1. */
    public int findIndexOfValue() {
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** Persists and shows the value at index when it changes, so SharedPreferences listeners hear it. */
    public void setValueIndex(int index) {
        String newValue = entryValues[index].toString();
        if (newValue.equals(value)) {
            return;
        }
        value = newValue;
        manager.getSharedPreferences().edit().putString(getKey(), value).apply();
        notifyChanged();
    }

    /** The summary, or the current entry when there is none. */
    @Override
    public CharSequence getSummary() {
        int index = findIndexOfValue();
        return super.getSummary() != null || index < 0 ? super.getSummary() : entries[index];
    }

    @Override
    void onClick(PreferenceFragmentCompat caller) {
        new AlertDialog.Builder(caller.requireContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(entries, findIndexOfValue(), (dialog, which) -> {
                    dialog.dismiss();
                    setValueIndex(which);
                })
                .show();
    }
}
