// Stand-in for AndroidX Preference (not available here).
package androidx.preference;

import android.content.res.XmlResourceParser;
import android.os.Bundle;

/** A list item read from a preference XML element; tapping it may open another fragment. */
public class Preference {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    final PreferenceManager manager;
    /** Refreshes the row showing this preference; set by PreferenceFragmentCompat. */
    Runnable rowUpdater;
    private final String key;
    private final CharSequence title;
    private final String fragment;
    private CharSequence summary;
    private Bundle extras;

    Preference(PreferenceManager manager, XmlResourceParser attrs) {
        this.manager = manager;
        key = attrs.getAttributeValue(ANDROID_NS, "key");
        title = text(attrs, "title");
        summary = text(attrs, "summary");
        fragment = attrs.getAttributeValue(ANDROID_NS, "fragment");
    }

    /** An android: attribute as text, resolving a resource reference. */
    final CharSequence text(XmlResourceParser attrs, String name) {
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return resId != 0 ? manager.context.getText(resId) : attrs.getAttributeValue(ANDROID_NS, name);
    }

    public String getKey() {
        return key;
    }

    public Bundle getExtras() {
        if (extras == null) {
            extras = new Bundle();
        }
        return extras;
    }

    public String getFragment() {
        return fragment;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getSummary() {
        return summary;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        notifyChanged();
    }

    final void notifyChanged() {
        if (rowUpdater != null) {
            rowUpdater.run();
        }
    }

    /** Default action for a tap that onPreferenceTreeClick did not handle. */
    void onClick(PreferenceFragmentCompat caller) {
        if (fragment != null
                && caller.getActivity() instanceof PreferenceFragmentCompat.OnPreferenceStartFragmentCallback callback) {
            callback.onPreferenceStartFragment(caller, this);
        }
    }
}
