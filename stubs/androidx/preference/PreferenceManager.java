// Stand-in for AndroidX PreferenceManager (not available here).
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;

/** Gives preferences their context and the default SharedPreferences they persist to. */
public class PreferenceManager {
    final Context context;

    PreferenceManager(Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    public SharedPreferences getSharedPreferences() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
