// Stand-in for AndroidX PreferenceFragmentCompat (not available here).
package androidx.preference;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Shows the preferences of an XML resource as a scrolling list with one tappable row each. */
public abstract class PreferenceFragmentCompat extends Fragment {
    public interface OnPreferenceStartFragmentCallback {
        boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref);
    }

    private final List<Preference> preferences = new ArrayList<>();
    private PreferenceManager preferenceManager;
    /** The shown list of rows, or null while there is no view. */
    private LinearLayout rows;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rootKey is always null here; AndroidX passes the fragment's PREFERENCE_ROOT
        // argument, when one is set.
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    public PreferenceManager getPreferenceManager() {
        if (preferenceManager == null) {
            preferenceManager = new PreferenceManager(requireContext());
        }
        return preferenceManager;
    }

    /**
     * Reads Preference, SwitchPreferenceCompat and DropDownPreference elements, flattening groups;
     * with a rootKey, only those inside the element with that key.
     */
    public void setPreferencesFromResource(int xmlResId, String rootKey) {
        preferences.clear();
        try (XmlResourceParser parser = requireContext().getResources().getXml(xmlResId)) {
            int depthInRoot = rootKey == null ? 1 : 0;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.END_TAG && depthInRoot > 0) {
                    depthInRoot--;
                } else if (event == XmlPullParser.START_TAG && depthInRoot > 0) {
                    depthInRoot++;
                    Preference preference = inflate(parser);
                    if (preference != null) {
                        preferences.add(preference);
                    }
                } else if (event == XmlPullParser.START_TAG
                        && rootKey.equals(parser.getAttributeValue(Preference.ANDROID_NS, "key"))) {
                    // A rootKey that matches no element leaves the list empty here, whereas
                    // AndroidX throws IllegalArgumentException when the key does not name a
                    // PreferenceScreen.
                    depthInRoot = 1;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Cannot read preferences from resource " + xmlResId, e);
        }
        if (rows != null) {
            showRows();
        }
    }

    private Preference inflate(XmlResourceParser parser) {
        String name = parser.getName();
        return switch (name.substring(name.lastIndexOf('.') + 1)) {
            case "Preference" -> new Preference(getPreferenceManager(), parser);
            case "SwitchPreferenceCompat" -> new SwitchPreferenceCompat(getPreferenceManager(), parser);
            case "DropDownPreference" -> new DropDownPreference(getPreferenceManager(), parser);
            // Other elements, such as PreferenceCategory, give no row, though their children still
            // do; AndroidX shows a category as a header row.
            default -> null;
        };
    }

    /** The preference with this key, or null. */
    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            if (key.toString().equals(preference.getKey())) {
                return preference;
            }
        }
        return null;
    }

    /** Called first for a tapped row; returning true skips the preference's own action. */
    public boolean onPreferenceTreeClick(Preference pref) {
        return false;
    }

    @Override
    protected View onCreateView(ViewGroup container) {
        rows = new LinearLayout(requireContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        showRows();
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(rows);
        return scroll;
    }

    private void showRows() {
        rows.removeAllViews();
        for (Preference preference : preferences) {
            rows.addView(createRow(rows.getContext(), preference));
        }
    }

    /** A row tagged with the key: title and summary, plus a switch for a SwitchPreferenceCompat. */
    private View createRow(Context context, Preference preference) {
        LinearLayout row = new LinearLayout(context);
        row.setTag(preference.getKey());
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView title = new TextView(context);
        TextView summary = new TextView(context);
        texts.addView(title);
        texts.addView(summary);
        Switch toggle = new Switch(context);
        toggle.setClickable(false);
        toggle.setFocusable(false);
        if (preference instanceof SwitchPreferenceCompat) {
            row.addView(toggle);
        }
        preference.rowUpdater = () -> {
            title.setText(preference.getTitle());
            CharSequence text = preference.getSummary();
            summary.setText(text);
            summary.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
            if (preference instanceof SwitchPreferenceCompat switchPreference) {
                toggle.setChecked(switchPreference.isChecked());
            }
        };
        preference.notifyChanged();
        row.setOnClickListener(v -> {
            if (!onPreferenceTreeClick(preference)) {
                preference.onClick(this);
            }
        });
        return row;
    }
}
