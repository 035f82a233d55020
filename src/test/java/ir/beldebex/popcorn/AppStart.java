package ir.beldebex.popcorn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): launches it as a phone's launcher does, from a first run (intro) to a later run
 * (search tab), then, given -Dkeyword=..., opens a `keyword` link; prints each screen's texts and writes its PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity intro = AppDriver.follow(AppDriver.launchMain());
        show(intro, "1-intro");
        AppDriver.click(intro.findViewById(R.id.button_start));
        show(AppDriver.follow(intro), "2-search");
        String keyword = System.getProperty("keyword", "");
        if (!keyword.isEmpty()) {
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("popcorn://search?keyword=" + Uri.encode(keyword)));
            Activity results = AppDriver.launch(link);
            if (results.findViewById(R.id.result_rootLayout) != null) { // the link opened a search (keyword over 2 characters)
                AppDriver.waitFor(() -> AppDriver.findText(AppDriver.screen(results), "1.") != null
                        || results.findViewById(R.id.textView_noResult).getVisibility() == View.VISIBLE);
                AppDriver.settle();
            }
            show(results, "3-results");
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View screen = AppDriver.screen(activity);
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + name + ")");
        for (String text : AppDriver.texts(screen)) {
            System.out.println("  " + text);
        }
        System.out.println("  PNG: " + AppDriver.png(screen, name).getAbsolutePath());
    }
}
