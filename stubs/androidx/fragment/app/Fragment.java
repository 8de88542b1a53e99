// Stand-in for AndroidX Fragment (not available here); created and shown by the FragmentManager stand-in.
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

/** A screen part hosted in a container view of an AppCompatActivity. */
public class Fragment {
    AppCompatActivity activity;
    View view;
    private Bundle arguments;
    private Fragment targetFragment;
    private int targetRequestCode;

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public void setTargetFragment(Fragment fragment, int requestCode) {
        targetFragment = fragment;
        targetRequestCode = requestCode;
    }

    public Fragment getTargetFragment() {
        return targetFragment;
    }

    public int getTargetRequestCode() {
        return targetRequestCode;
    }

    /** The host activity, or null before the fragment is added. */
    public AppCompatActivity getActivity() {
        return activity;
    }

    public Context requireContext() {
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity");
        }
        return activity;
    }

    public final String getString(int resId) {
        return requireContext().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return requireContext().getString(resId, formatArgs);
    }

    public void startActivity(Intent intent) {
        requireContext().startActivity(intent);
    }

    /** Called once, when the fragment is first added. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** Builds the view placed in the container each time the fragment is shown; null for none. */
    protected View onCreateView(ViewGroup container) {
        return null;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
