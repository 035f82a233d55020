// Stand-in for the support library FragmentManager (obfuscated members), on the platform FragmentManager.
package android.support.v4.app;

import android.app.FragmentManager;

public class n {
    private final FragmentManager manager;

    public n(FragmentManager manager) { this.manager = manager; }

    public s a() { return new s(manager.beginTransaction()); }

    public Fragment a(String tag) { return (Fragment) manager.findFragmentByTag(tag); }

    public int d() { return manager.getBackStackEntryCount(); }

    public void b() { manager.popBackStack(); }
}
