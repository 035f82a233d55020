/*
 * Runs the app's main screen: three tabs (search, trailer, about) share one fragment container and
 * are switched from a bottom bar. Each show method tints the chosen icon and shows its fragment.
 * On first use it adds the fragment under a tag and hides the other two. onCreate picks up any
 * fragments the system restored, forces fullscreen and the English locale, and starts OneSignal.
 * On the first run it hands off to IntroActivity; otherwise it passes an incoming link keyword to
 * the search tab and opens it. Touches outside a focused EditText close the soft keyboard.
 */
package ir.beldebex.popcorn.Activities;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.onesignal.OneSignal;

import ir.beldebex.popcorn.R;
import ir.beldebex.popcorn.about.AboutFragment;
import ir.beldebex.popcorn.about.SearchFragment;
import ir.beldebex.popcorn.about.TrailerFragment;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {


    LinearLayout searchButton;
    LinearLayout trailerButton;
    LinearLayout aboutButton;
    ImageView searchIcon;
    ImageView trailerIcon;
    ImageView aboutIcon;
    LinearLayout bottomBar;
    /**
     * Created eagerly, but onCreate swaps these for the restored instances when the fragment
     * manager already holds them under their tags.
     */
    SearchFragment searchFragment = new SearchFragment();
    AboutFragment aboutFragment = new AboutFragment();
    TrailerFragment trailerFragment = new TrailerFragment();
    /**
     * Assigned in onCreate; it holds only the "firstrun" flag, which is kept apart from the
     * default preferences where the OneSignal id is stored.
     */
    SharedPreferences prefs = null;


    /**
     * Tab indexes are 0 search, 1 trailer, 2 about. The chosen icon gets the on-click color and
     * the others the normal color; any other value leaves all tints unchanged.
     */
    private void highlightTab(int s) {
        switch (s) {
            case 0:
                searchIcon.setColorFilter
                        (ContextCompat.getColor(getApplicationContext(), R.color.bottom_obj_color_on_click));
                trailerIcon.setColorFilter
                        (ContextCompat.getColor(getApplicationContext(), R.color.bottom_obj_color_normal));
                aboutIcon.setColorFilter
                        (ContextCompat.getColor(getApplicationContext(), R.color.bottom_obj_color_normal));
                break;
            case 1:
                trailerIcon.setColorFilter
                        (ContextCompat.getColor(getApplicationContext(), R.color.bottom_obj_color_on_click));
                searchIcon.setColorFilter
                        (ContextCompat.getColor(getApplicationContext(), R.color.bottom_obj_color_normal));
                aboutIcon.setColorFilter
                        (ContextCompat.getColor(getApplicationContext(), R.color.bottom_obj_color_normal));
                break;
            case 2:
                aboutIcon.setColorFilter
                        (ContextCompat.getColor(getApplicationContext(), R.color.bottom_obj_color_on_click));
                trailerIcon.setColorFilter
                        (ContextCompat.getColor(getApplicationContext(), R.color.bottom_obj_color_normal));
                searchIcon.setColorFilter
                        (ContextCompat.getColor(getApplicationContext(), R.color.bottom_obj_color_normal));
                break;

        }
    }

    private void showAbout() {
        highlightTab(2);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // The fragment is added with a tag on first display, which lets onCreate find it after a
        // recreation. Later it is only shown.
        if (aboutFragment.isAdded()){
            transaction.show(aboutFragment);
        }else {
            transaction.add(R.id.fragment_container, aboutFragment, "about");
        }
        // Other tabs are hidden rather than removed, so their views and state survive a tab
        // switch. The isAdded checks skip fragments that were never shown.
        if (searchFragment.isAdded())
            transaction.hide(searchFragment);
        if (trailerFragment.isAdded())
            transaction.hide(trailerFragment);
        transaction.commit();

    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        // Only ACTION_UP and ACTION_MOVE are handled, and only when the focused view is an
        // EditText whose class is not from android.webkit.
        if (v != null &&
                (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) &&
                v instanceof EditText &&
                !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Turns screen coordinates into the coordinates of v's parent: raw minus v's screen
            // position plus v.getLeft(). Example: v at screen x 100 with left 20 and a touch at
            // raw x 150 gives x = 70, which is then tested against left..right.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];
            // A touch outside the field's bounds closes the keyboard through the window token.
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                getApplicationContext();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
            }
        }
        // The event is always passed on, so closing the keyboard never consumes the touch.
        return super.dispatchTouchEvent(ev);
    }

    public void showSearch() {
        highlightTab(0);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (searchFragment.isAdded())
            transaction.show(searchFragment);
        else
            transaction.add(R.id.fragment_container, searchFragment, "search");
        if (trailerFragment.isAdded())
            transaction.hide(trailerFragment);
        if (aboutFragment.isAdded())
            transaction.hide(aboutFragment);
        transaction.commit();


    }

    public void showTrailer() {
        highlightTab(1);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (trailerFragment.isAdded())
            transaction.show(trailerFragment);
        else
            transaction.add(R.id.fragment_container, trailerFragment, "trailer");
        if (searchFragment.isAdded())
            transaction.hide(searchFragment);
        if (aboutFragment.isAdded())
            transaction.hide(aboutFragment);
        transaction.commit();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // after a recreation, use the tabs the system restored instead of adding new ones beside them
        if (getFragmentManager().findFragmentByTag("search") != null) searchFragment = (SearchFragment) getFragmentManager().findFragmentByTag("search");
        if (getFragmentManager().findFragmentByTag("trailer") != null) trailerFragment = (TrailerFragment) getFragmentManager().findFragmentByTag("trailer");
        if (getFragmentManager().findFragmentByTag("about") != null) aboutFragment = (AboutFragment) getFragmentManager().findFragmentByTag("about");

        // The no-title feature request must come before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        //to change language for this app only
        Resources resources = getApplicationContext().getResources();
        // Replaces the default locale and the application resources' configuration with English,
        // whatever the device language is. This affects resources resolved after this point.
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        prefs = getSharedPreferences(
                "ir.beldebex.popcorn", MODE_PRIVATE);

        OneSignal.startInit(this).init();
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        // The callback may run later. It saves the OneSignal user id in the default preferences
        // under "OneSignalUserID" through the editor captured above.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                editor.putString("OneSignalUserID", userId);
                editor.apply();
            }
        });

        searchButton = (LinearLayout) findViewById(R.id.bottomBar_search);
        trailerButton = (LinearLayout) findViewById(R.id.bottomBar_trailer);
        aboutButton = (LinearLayout) findViewById(R.id.bottomBar_about);
        searchIcon = (ImageView) findViewById(R.id.bottomBar_search_imageView);
        trailerIcon = (ImageView) findViewById(R.id.bottomBar_trailer_imageView);
        aboutIcon = (ImageView) findViewById(R.id.bottomBar_about_imageView);
        bottomBar = (LinearLayout) findViewById(R.id.root_bottomBar_layout);

        // A missing "firstrun" key counts as a first run. The intro is started and this activity
        // finished, then the flag is cleared so the next launch takes the else branch.
        if (prefs.getBoolean("firstrun", true)) {

            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
            finish();

            prefs.edit().putBoolean("firstrun", false).apply();

        } else {

            Intent intent = getIntent();

            // A VIEW intent can carry a "keyword" query parameter. It is passed to the search
            // fragment only when longer than two characters: "ab" is dropped and "abc" is kept.
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {

                Uri data = intent.getData();

                String externalKeyword = data.getQueryParameter("keyword");

                if (externalKeyword != null && externalKeyword.length() > 2) {


                    Bundle argsProfile = new Bundle();
                    argsProfile.putString("keyword", externalKeyword);
                    // The arguments are set before showSearch adds the fragment, so they are in
                    // place when it starts.
                    searchFragment.setArguments(argsProfile);


                }



            }
            // The search tab is the default screen on every launch that is not a first run.
            showSearch();

        }


        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                showSearch();

            }
        });

        trailerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                showTrailer();

            }
        });

        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                showAbout();

            }
        });

    }

}
