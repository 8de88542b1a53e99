// Stand-in for AndroidX FragmentManager (not available here).
package androidx.fragment.app;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shows one fragment per container view and keeps a back stack of replaced fragments. */
public class FragmentManager {
    public interface OnBackStackChangedListener {
        void onBackStackChanged();
    }

    /** What a committed transaction replaced in one container (previous may be null). */
    private record Replacement(int containerViewId, Fragment previous) {
    }

    private final AppCompatActivity activity;
    private final Map<Integer, Fragment> shown = new HashMap<>();
    private final Deque<List<Replacement>> backStack = new ArrayDeque<>();
    private final List<OnBackStackChangedListener> listeners = new ArrayList<>();
    private final FragmentFactory factory = new FragmentFactory();
    private boolean resumed;

    public FragmentManager(AppCompatActivity activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public int getBackStackEntryCount() {
        return backStack.size();
    }

    public void addOnBackStackChangedListener(OnBackStackChangedListener listener) {
        listeners.add(listener);
    }

    public FragmentFactory getFragmentFactory() {
        return factory;
    }

    /** Undoes the last back-stack transaction; false when the back stack is empty. */
    public boolean popBackStackImmediate() {
        if (backStack.isEmpty()) {
            return false;
        }
        List<Replacement> replacements = backStack.pop();
        for (int i = replacements.size() - 1; i >= 0; i--) {
            show(replacements.get(i).containerViewId(), replacements.get(i).previous());
        }
        notifyListeners();
        return true;
    }

    /**
     * Applies the replacements at once, before returning; AndroidX's commit only schedules the
     * transaction to run later on the main thread.
     */
    int commit(Map<Integer, Fragment> replacements, boolean addToBackStack) {
        List<Replacement> done = new ArrayList<>();
        replacements.forEach((id, fragment) -> done.add(new Replacement(id, show(id, fragment))));
        if (!addToBackStack) {
            return -1;
        }
        backStack.push(done);
        notifyListeners();
        return backStack.size() - 1;
    }

    /** Resumes or pauses the shown fragments when the activity does; repeated calls do nothing. */
    public void setResumed(boolean resumed) {
        if (this.resumed == resumed) {
            return;
        }
        this.resumed = resumed;
        for (Fragment fragment : shown.values()) {
            if (resumed) {
                fragment.onResume();
            } else {
                fragment.onPause();
            }
        }
    }

    /** Puts fragment (or nothing, if null) into the container and returns the one it replaced. */
    private Fragment show(int containerViewId, Fragment fragment) {
        ViewGroup container = activity.findViewById(containerViewId);
        if (container == null) {
            throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(containerViewId));
        }
        Fragment previous = fragment == null ? shown.remove(containerViewId) : shown.put(containerViewId, fragment);
        // A replaced fragment here only gets onPause and loses its view; AndroidX also calls
        // onStop and onDestroyView, and onDestroy as well when the transaction is not on the back
        // stack.
        if (previous != null) {
            if (resumed) {
                previous.onPause();
            }
            if (previous.view != null) {
                container.removeView(previous.view);
                previous.view = null;
            }
        }
        if (fragment != null) {
            if (fragment.activity == null) {
                fragment.activity = activity;
                fragment.onCreate(null);
            }
            fragment.view = fragment.onCreateView(container);
            if (fragment.view != null) {
                container.addView(fragment.view);
            }
            if (resumed) {
                fragment.onResume();
            }
        }
        return previous;
    }

    private void notifyListeners() {
        for (OnBackStackChangedListener listener : new ArrayList<>(listeners)) {
            listener.onBackStackChanged();
        }
    }
}
