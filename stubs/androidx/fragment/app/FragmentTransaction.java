// Stand-in for AndroidX FragmentTransaction (not available here).
package androidx.fragment.app;

import java.util.LinkedHashMap;
import java.util.Map;

/** Collects replace operations; commit applies them at once. */
public class FragmentTransaction {
    private final FragmentManager manager;
    private final Map<Integer, Fragment> replacements = new LinkedHashMap<>();
    private boolean addToBackStack;

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        replacements.put(containerViewId, fragment);
        return this;
    }

    /** The name is not kept: the back stack is only popped one entry at a time. */
    public FragmentTransaction addToBackStack(String name) {
        addToBackStack = true;
        return this;
    }

    /** Returns the back-stack index of this transaction, or -1 when it was not added to it. */
    public int commit() {
        return manager.commit(replacements, addToBackStack);
    }
}
