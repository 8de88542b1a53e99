// Stand-in for AndroidX FragmentFactory (not available here).
package androidx.fragment.app;

/** Creates fragments by class name through their no-argument constructor. */
public class FragmentFactory {
    public Fragment instantiate(ClassLoader classLoader, String className) {
        try {
            return (Fragment) Class.forName(className, false, classLoader).getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Unable to instantiate fragment " + className, e);
        }
    }
}
