// Stand-in for the support library AppCompatActivity (obfuscated name), on the platform Activity.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.n;

public class c_2 extends Activity {

    public n f() { return new n(getFragmentManager()); }

    @Override
    public void onBackPressed() { // as FragmentActivity: back pops the fragment back stack first (Robolectric's Activity only finishes)
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }
}
