// Stand-in for AndroidX ActionBar (not available here).
package androidx.appcompat.app;

/** Wraps the platform action bar of an AppCompatActivity. */
public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}
