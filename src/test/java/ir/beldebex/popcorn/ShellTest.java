/*
 * Checks the app shell in MainActivity from a real launch: the first-run intro, the bottom bar and
 * its tab switching, state kept across recreation, deep links, the stored push id and keyboard
 * hiding. later() and shown() are static because other test classes use them as well; later()
 * marks the first run as already done through AppDriver.laterRun() and then launches the main
 * screen as the launcher does.
 */
package ir.beldebex.popcorn;

import static ir.beldebex.popcorn.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import ir.beldebex.popcorn.Activities.MainActivity;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1-5: the shell (MainActivity) from the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /** A later run: firstrun already false, launched as the launcher does. */
    static Activity later() throws Exception {
        // The first-run flag has to be cleared before launch, or the shell would send the person
        // to the intro instead of the search tab.
        laterRun();
        return launchMain();
    }

    /**
     * Treats a view missing from the hierarchy the same as a hidden one.
     */
    static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.isShown();
    }

    @Test
    public void firstRunShowsIntroThenSearchTab() throws Exception {
        // On a first run the main screen starts the intro activity, and follow() moves on to the
        // activity it started.
        Activity intro = follow(launchMain());
        assertNotNull(findText(screen(intro), "شروع"));
        click(intro.findViewById(R.id.button_start));
        Activity main = follow(intro);
        assertTrue(shown(main, R.id.editTextSearch));
        assertEquals(Arrays.asList("جستجو", "تریلر", "درباره"), texts(main.findViewById(R.id.root_bottomBar_layout)));
        Activity second = launchMain();
        // A second launch starts no other activity, so the intro appears only once.
        assertNull(shadowOf(second).getNextStartedActivity());
        assertTrue(shown(second, R.id.editTextSearch));
    }

    @Test
    public void bottomBarShowsOneTabAndTintsItsIcon() throws Exception {
        Activity a = later();
        int[][] tabs = {{R.id.bottomBar_trailer, R.id.bottomBar_trailer_imageView, R.id.grid_view},
                {R.id.bottomBar_about, R.id.bottomBar_about_imageView, R.id.textView_appVer},
                {R.id.bottomBar_search, R.id.bottomBar_search_imageView, R.id.editTextSearch}};
        // For each tapped tab, every tab is checked: only the tapped tab's content is visible, and
        // only its icon gets the pressed colour under an SRC_ATOP filter, while the others get the
        // normal colour.
        for (int[] tab : tabs) {
            click(a.findViewById(tab[0]));
            for (int[] other : tabs) {
                assertEquals(other == tab, shown(a, other[2]));
                int color = a.getColor(other == tab ? R.color.bottom_obj_color_on_click : R.color.bottom_obj_color_normal);
                assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), ((ImageView) a.findViewById(other[1])).getColorFilter());
            }
        }
    }

    @Test
    public void recreatedShellShowsOneTabAtATime() throws Exception {
        later();
        // An activity switched to the trailer tab provides the saved state for the rebuilt one.
        ActivityController<MainActivity> before = Robolectric.buildActivity(MainActivity.class).setup();
        click(before.get().findViewById(R.id.bottomBar_trailer));
        Bundle state = new Bundle();
        before.saveInstanceState(state); // as on a rotation
        Activity a = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        settle();
        ViewGroup tabs = a.findViewById(R.id.fragment_container);
        for (int[] tab : new int[][]{{R.id.bottomBar_search, R.id.editTextSearch}, {R.id.bottomBar_about, R.id.textView_appVer},
                {R.id.bottomBar_trailer, R.id.grid_view}}) {
            click(a.findViewById(tab[0]));
            // Whatever fragments come back from the saved state, exactly one child of the fragment
            // container may be visible after each tab switch.
            assertEquals(1, IntStream.range(0, tabs.getChildCount()).filter(i -> tabs.getChildAt(i).isShown()).count());
            assertTrue(shown(a, tab[1]));
        }
    }

    @Test
    public void linkWithKeywordOpensResults() throws Exception {
        later();
        Activity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("popcorn://search?keyword=matrix")));
        waitFor(() -> SearchTabTest.inResults(a, "The Matrix"));
        // A link whose keyword is only "ma" opens the search tab without running a search, so no
        // results list is created.
        Activity b = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("popcorn://search?keyword=ma")));
        assertTrue(shown(b, R.id.editTextSearch));
        assertNull(b.findViewById(R.id.recyclerView));
    }

    @Test
    public void pushIdIsGivenOnceAndStored() throws Exception {
        later();
        String id = SearchTabTest.prefs().getString("OneSignalUserID", null);
        assertNotNull(id);
        // A second run must keep the id stored on the first run rather than storing a new one.
        later();
        assertEquals(id, SearchTabTest.prefs().getString("OneSignalUserID", null));
    }

    @Test
    public void touchOutsideFocusedFieldHidesKeyboard() throws Exception {
        Activity a = later();
        EditText edit = a.findViewById(R.id.editTextSearch);
        edit.requestFocus();
        shadowOf(a).setCurrentFocus(edit); // Robolectric keeps the activity's focus apart from the views'
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edit, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        int[] at = new int[2];
        a.findViewById(R.id.root_bottomBar_layout).getLocationOnScreen(at);
        // The touch lands 5 pixels inside the bottom bar, outside the focused field, and that is
        // enough to hide the soft keyboard.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
