// Stand-in for the support library AppCompatActivity, on the platform Activity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    @Override
    public void onBackPressed() { // as FragmentActivity: back pops the fragment back stack first (Robolectric's Activity only finishes)
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }
}
