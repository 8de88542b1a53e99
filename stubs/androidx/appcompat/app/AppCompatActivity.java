// Stand-in for AndroidX AppCompatActivity (not available here).
package androidx.appcompat.app;

import android.app.Activity;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

/** Activity that owns a FragmentManager and forwards resume / pause to its fragments. */
public class AppCompatActivity extends Activity {
    private final FragmentManager fragmentManager = new FragmentManager(this);

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }

    /** Returns null when the activity has no action bar. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    public boolean onSupportNavigateUp() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && onSupportNavigateUp()) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Runs after onResume (Activity.performResume calls it last). */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        fragmentManager.setResumed(true);
    }

    @Override
    protected void onPause() {
        fragmentManager.setResumed(false);
        super.onPause();
    }
}
