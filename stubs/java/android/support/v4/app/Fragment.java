// Stand-in for the support library Fragment, on the platform android.app.Fragment.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
