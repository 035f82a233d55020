// Stand-in for the support library FragmentTransaction (obfuscated members), on the platform FragmentTransaction.
package android.support.v4.app;

import android.app.FragmentTransaction;

public class s {
    private final FragmentTransaction transaction;

    s(FragmentTransaction transaction) { this.transaction = transaction; }

    public s a(int containerId, Fragment fragment) { transaction.add(containerId, fragment); return this; }

    public s a(int containerId, Fragment fragment, String tag) { transaction.add(containerId, fragment, tag); return this; }

    public s b(int containerId, Fragment fragment) { transaction.replace(containerId, fragment); return this; }

    public s c(Fragment fragment) { transaction.show(fragment); return this; }

    public s b(Fragment fragment) { transaction.hide(fragment); return this; }

    public s a(String name) { transaction.addToBackStack(name); return this; }

    public int b() { return transaction.commit(); }
}
