/*
 * Checks the trailer tab: the staggered grid, sizing of images by their ratio, error and retry
 * screens, playing a trailer as a video intent, and bookmarks with the saved-trailers screen. Each
 * test reaches the tab through launch() or openTrailers(), which keep the started activity in
 * main, and finds cards by their title text with card(). The static helpers loading() and
 * volleyThreads() read global state, namely the dialogs Robolectric has shown and the live Volley
 * threads, so SearchTabTest reuses loading(). Bookmarks are read back from the trailer_list
 * preference through saved().
 */
package ir.beldebex.popcorn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.android.volley.NetworkDispatcher;
import com.etsy.android.grid.util.DynamicHeightImageView;

import ir.beldebex.popcorn.adapter.TrailerAdapter;
import ir.beldebex.popcorn.adapter.TrailerAdapter2;
import ir.beldebex.popcorn.model.TrailerItem;

import java.util.ArrayList;
import java.util.Arrays;

import lib.dialog.progress.LoadingDialog;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import stubs.server.StubServers;


@RunWith(RobolectricTestRunner.class)
public class TrailersTest {
    /**
     * Set by launch(); every other helper reads the screen from it.
     */
    Activity main;

    void launch() throws Exception {
        AppDriver.laterRun();
        main = AppDriver.launchMain();
    }

    void openTrailers() throws Exception {
        launch();
        AppDriver.click(main.findViewById(R.id.bottomBar_trailer));
        // Interstellar serves as a sign that the server's list has been rendered into the grid.
        AppDriver.waitFor(() -> card(screen(), "Interstellar") != null);
    }

    View screen() {
        return AppDriver.screen(main);
    }

    static View card(View root, String title) {
        View text = AppDriver.findText(root, title);
        // A card is taken to be the direct parent of its title text; null when no such title is
        // shown.
        return text == null ? null : (View) text.getParent();
    }

    static boolean filled(View card) {
        ImageView mark = card.findViewById(R.id.imageView_bookMark);
        // A bookmarked card shows the filled bookmark drawable, which is recognised by the
        // resource it was created from.
        return shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.bookmark_filled;
    }

    /** Whether a loading dialog is still over the screen. */
    static boolean loading() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog && d.isShowing());
    }

    static long volleyThreads() {
        // Counts live Volley network dispatcher threads; a request queue that is never stopped
        // leaves its dispatchers running, so a rise in this count shows a queue left open.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    JSONArray saved() throws Exception {
        // Parses the stored bookmarks; with no stored value the empty default is not valid JSON
        // and the parse throws, so it is only read once a bookmark has been written.
        return new JSONArray(PreferenceManager.getDefaultSharedPreferences(main).getString("trailer_list", ""));
    }

    @Test
    public void gridShowsTrailersWithImagesSizedByRatio() throws Exception {
        openTrailers();
        String[] titles = {"Dune: Part Two", "Oppenheimer", "Inception", "Interstellar"};
        // Each image's height over its width; for Dune 450 / 300 = 1.5, so an image 200 wide must
        // be 300 high, and Interstellar is square.
        double[] ratios = {450 / 300.0, 300 / 400.0, 400 / 300.0, 1};
        for (int i = 0; i < titles.length; i++) {
            DynamicHeightImageView image = card(screen(), titles[i]).findViewById(R.id.imageView);
            AppDriver.waitFor(() -> image.getDrawable() != null);
            assertTrue(image.getWidth() > 100);
            // The height is the width times the ratio, cut to an int.
            assertEquals((int) (image.getWidth() * ratios[i]), image.getHeight());
        }
    }

    @Test
    public void emptyAnswerNoServerOrNoNetworkShowTryAgain() throws Exception {
        launch();
        try {
            // Makes StubServers answer the trailer request with an empty list, which must show the
            // retry layout and no cards.
            System.setProperty("stub.empty", "true");
            AppDriver.click(main.findViewById(R.id.bottomBar_trailer));
            View tryAgain = main.findViewById(R.id.linearLayout_tryAgainLayout);
            assertEquals(View.VISIBLE, tryAgain.getVisibility());
            assertNull(card(screen(), "Inception"));
        } finally {
            System.clearProperty("stub.empty");
        }
        // With no server, the retry ends in the server-unreachable message rather than the network
        // one.
        StubServers.stop();
        AppDriver.click(main.findViewById(R.id.linearLayout_tryAgain));
        AppDriver.waitFor(() -> AppDriver.findText(screen(), "عدم ارتباط با سرور !") != null);
        StubServers.start();
        // With the network down, the network error shows at once and the retry layout stays up.
        AppDriver.network(false);
        AppDriver.click(main.findViewById(R.id.linearLayout_tryAgain));
        assertNotNull(AppDriver.findText(screen(), "خطا در اتصال اینترنت !"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayout_tryAgainLayout).getVisibility());
        AppDriver.network(true);
        AppDriver.click(main.findViewById(R.id.linearLayout_tryAgain));
        AppDriver.waitFor(() -> card(screen(), "Interstellar") != null);
        // A successful retry fills the grid and removes the retry layout.
        assertEquals(View.GONE, main.findViewById(R.id.linearLayout_tryAgainLayout).getVisibility());
    }

    @Test
    public void trailerWithEmptyHeightIsLeftOut() throws Exception {
        // Empty height for tr402, which is Oppenheimer here; that trailer is dropped while the
        // others, such as Dune, are still shown.
        System.setProperty("stub.height.tr402", "");
        try {
            openTrailers();
            assertNull(card(screen(), "Oppenheimer"));
            assertNotNull(card(screen(), "Dune"));
        } finally {
            System.clearProperty("stub.height.tr402");
        }
    }

    @Test
    public void tapPlaysTrailerAsVideoAndRetriesWithoutNetwork() throws Exception {
        openTrailers();
        View image = card(screen(), "Oppenheimer").findViewById(R.id.imageView);
        // Lets the grid's own requests finish so the thread count reflects only what the tap adds.
        AppDriver.settle();
        long threads = volleyThreads();
        AppDriver.click(image);
        AppDriver.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        AppDriver.settle();
        // Same count after the answer: the tap's request queue is stopped once answered.
        assertEquals(threads, volleyThreads()); // the tap's request queue is stopped once answered
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://dl.moviehub.example/trailers/oppenheimer.mp4", play.getDataString());
        // The trailer is handed to another app as a video/mp4 view intent.
        assertEquals("video/mp4", play.getType());
        AppDriver.network(false);
        AppDriver.click(image);
        assertNotNull(AppDriver.findText(screen(), "خطا در اتصال اینترنت !"));
        AppDriver.network(true);
        // The retry action on the error message sends the request again and plays the same
        // address.
        AppDriver.click(AppDriver.findText(screen(), "تلاش مجدد"));
        AppDriver.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(play.getDataString(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void movedTrailerPlaysWithNoDialogLeft() throws Exception {
        openTrailers();
        // The bookmark is set first so Inception also appears on the saved screen, where the same
        // redirect is checked.
        AppDriver.click(card(screen(), "Inception").findViewById(R.id.imageView_bookMark));
        // Makes StubServers redirect the watch request, so playing has to follow the redirect and
        // still close its loading dialog.
        System.setProperty("stub.redirect", "/trailers-watch.php");
        try {
            AppDriver.click(card(screen(), "Inception").findViewById(R.id.imageView));
            AppDriver.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            assertEquals("http://dl.moviehub.example/trailers/inception.mp4", shadowOf(main).getNextStartedActivity().getDataString());
            assertFalse(loading());
            AppDriver.click(main.findViewById(R.id.linearLayout_savedTrailer));
            ViewGroup root = main.findViewById(R.id.trailer_rootLayout);
            // The saved screen is added last to the trailer root, so it is the final child.
            View savedScreen = root.getChildAt(root.getChildCount() - 1);
            AppDriver.waitFor(() -> card(savedScreen, "Inception") != null);
            AppDriver.click(card(savedScreen, "Inception").findViewById(R.id.imageView));
            AppDriver.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            assertEquals("http://dl.moviehub.example/trailers/inception.mp4", shadowOf(main).getNextStartedActivity().getDataString());
            assertFalse(loading());
        } finally {
            System.clearProperty("stub.redirect");
        }
    }

    @Test
    public void recycledCardShowsItsTitle() throws Exception {
        launch();
        ViewGroup parent = main.findViewById(android.R.id.content);
        // The first item has an empty title and the second has a real one, so recycling the first
        // row for the second checks that the title is shown again.
        ArrayList<TrailerItem> items = new ArrayList<>(Arrays.asList(new TrailerItem("", "tr401", "http://api.moviehub.example/poster.png", 1, "{}"),
                new TrailerItem("Inception", "tr403", "http://api.moviehub.example/poster.png", 1, "{}")));
        // Both adapters are checked the same way: no title view for an empty title, and a recycled
        // row made visible again for a titled item.
        for (ArrayAdapter<TrailerItem> adapter : Arrays.asList(new TrailerAdapter(main, 0, items, parent, main), new TrailerAdapter2(main, 0, items, parent, main))) {
            View row = adapter.getView(0, null, parent);
            assertEquals(View.GONE, row.findViewById(R.id.textView).getVisibility());
            assertEquals(View.VISIBLE, adapter.getView(1, row, parent).findViewById(R.id.textView).getVisibility());
        }
    }

    @Test
    public void bookmarksListedOnSavedScreen() throws Exception {
        openTrailers();
        ViewGroup root = main.findViewById(R.id.trailer_rootLayout);
        AppDriver.click(main.findViewById(R.id.linearLayout_savedTrailer));
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayout_noResult).getVisibility());
        AppDriver.click(main.findViewById(R.id.linearLayout_notSavedTrailer));
        // Going back to the full list removes the empty-state layout from the hierarchy, not just
        // hiding it.
        assertNull(main.findViewById(R.id.linearLayout_noResult));

        AppDriver.click(card(screen(), "Inception").findViewById(R.id.imageView_bookMark));
        AppDriver.click(card(screen(), "Dune").findViewById(R.id.imageView_bookMark));
        assertTrue(filled(card(screen(), "Inception")));
        assertFalse(filled(card(screen(), "Oppenheimer")));
        assertEquals("tr401", saved().getJSONObject(0).getString("target"));
        // The stored order is tr401 (Dune) then tr403 (Inception), even though Inception was
        // tapped first.
        assertEquals("tr403", saved().getJSONObject(1).getString("target"));

        AppDriver.click(main.findViewById(R.id.linearLayout_savedTrailer));
        View savedScreen = root.getChildAt(root.getChildCount() - 1);
        AppDriver.waitFor(() -> card(savedScreen, "Inception") != null);
        assertNotNull(card(savedScreen, "Dune"));
        assertNull(card(savedScreen, "Oppenheimer"));
        assertNull(card(savedScreen, "Interstellar"));
        AppDriver.click(card(savedScreen, "Inception").findViewById(R.id.imageView));
        AppDriver.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("http://dl.moviehub.example/trailers/inception.mp4", shadowOf(main).getNextStartedActivity().getDataString());
        // Removing the bookmark on the saved screen leaves only Dune stored.
        AppDriver.click(card(savedScreen, "Inception").findViewById(R.id.imageView_bookMark));
        assertEquals(1, saved().length());

        AppDriver.back(main);
        // Back from the saved screen returns to the grid instead of closing the activity.
        assertFalse(main.isFinishing());
        assertNull(main.findViewById(R.id.linearLayout_noResult));
        // The grid reflects the change made on the saved screen: Inception is no longer marked,
        // while Dune still is.
        assertFalse(filled(card(screen(), "Inception")));
        assertTrue(filled(card(screen(), "Dune")));
        AppDriver.click(card(screen(), "Dune").findViewById(R.id.imageView_bookMark));
        assertEquals(0, saved().length());
    }
}
