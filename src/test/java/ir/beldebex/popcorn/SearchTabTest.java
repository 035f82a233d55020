/*
 * Drives the search tab of the running app through Robolectric against StubServers, with each case
 * starting from ShellTest.later() and reading the screen back through the AppDriver helpers. The
 * static helpers are shared across the suite: prefs() reads the default preferences where the app
 * keeps search history, the clock offset and run counts, search() and inResults() type a keyword
 * and poll for results, and dialogWith() finds the newest dialog still open. ShellTest reuses
 * prefs() and inResults(). Each case that changes server behaviour (clock skew, a release, a
 * stopped server, the stub.redirect property) undoes it in a finally block, so later cases see the
 * default server.
 */
package ir.beldebex.popcorn;

import static ir.beldebex.popcorn.AppDriver.*;
import static ir.beldebex.popcorn.ShellTest.later;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import ir.beldebex.popcorn.Activities.MainActivity;
import ir.beldebex.popcorn.CustomLib.TokenHelper;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServers;

/** Jobs 6-13: the search tab (SearchFragment) from the app's own start, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class SearchTabTest {

    /**
     * Reads the same default preferences file the app writes, so a test can seed history before
     * launch and check what the app stored afterwards.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Types the keyword into the search field, taps search and waits until the expected text is in the result list. */
    static void search(Activity a, String keyword, String expected) {
        ((EditText) a.findViewById(R.id.editTextSearch)).setText(keyword);
        // The click goes through AppDriver so the tap runs on the main looper like a real one, and
        // the result is polled rather than read at once because the request is answered on another
        // thread.
        click(a.findViewById(R.id.textViewSearch));
        waitFor(() -> inResults(a, expected));
    }

    /**
     * The results list is only created once a search has run, so a missing recyclerView counts as
     * no match rather than an error.
     */
    static boolean inResults(Activity a, String text) {
        View list = a.findViewById(R.id.recyclerView);
        return list != null && findText(list, text) != null;
    }

    /**
     * Returns null when no such dialog is open.
     */
    static Dialog dialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog back to the oldest and skips any already dismissed,
        // because Robolectric's list also keeps dialogs that have been closed.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) return shown.get(i);
        }
        return null;
    }

    @Test
    public void searchByButtonAndEnterKeepsHistory() throws Exception {
        // Ten stored keywords with "matrix" in the middle, so the test can check both the cap and
        // the de-duplication.
        prefs().edit().putString("search_history", new JSONArray(Arrays.asList("k0", "k1", "k2", "k3", "matrix", "k5", "k6", "k7", "k8", "k9")).toString()).commit();
        Activity a = later();
        click(a.findViewById(R.id.textViewSearch));
        // A tap with an empty field must not start a search, so no results list exists yet.
        assertNull(a.findViewById(R.id.recyclerView));
        search(a, "inter", "Interstellar");
        EditText edit = a.findViewById(R.id.editTextSearch);
        edit.setText("matrix");
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> inResults(a, "The Matrix"));
        // Traced: "inter" goes in front and pushes k9 out, giving inter,k0..k3,matrix,k5..k8;
        // searching "matrix" by Enter removes its old entry and puts it in front, so the list
        // stays at ten with no duplicate.
        assertEquals(new JSONArray(Arrays.asList("matrix", "inter", "k0", "k1", "k2", "k3", "k5", "k6", "k7", "k8")).toString(),
                prefs().getString("search_history", ""));
    }

    @Test
    public void typeToggleSwitchesToSubtitles() throws Exception {
        Activity a = later();
        ImageView icon = a.findViewById(R.id.imageView_searchType);
        click(a.findViewById(R.id.linearLayout_searchType));
        // The resource the drawable was created from shows which search type the icon stands for.
        assertEquals(R.drawable.subtitle, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertNotNull(findText(screen(a), "جستجو در دیتابیس زیرنویس انجام خواهد شد"));
        search(a, "inception", "زیرنویس ها");
        // After a subtitle search only the subtitles heading appears; the movies heading must be
        // absent.
        assertNull(findText(screen(a), "فیلم ها"));
        click(a.findViewById(R.id.linearLayout_searchType));
        assertEquals(R.drawable.movie, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertNotNull(findText(screen(a), "جستجو در دیتابیس فیلم و سریال انجام خواهد شد"));
    }

    @Test
    public void historyPopupSearchesTappedKeyword() throws Exception {
        prefs().edit().putString("search_history", new JSONArray(Arrays.asList("dark", "matrix")).toString()).commit();
        Activity a = later();
        shadowOf(a).setCurrentFocus(a.findViewById(R.id.editTextSearch)); // the field the person typed in
        click(a.findViewById(R.id.linearLayout_searchHistory));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.listView);
        assertEquals(Arrays.asList("تاریخچه جستجو", "dark", "matrix"), texts(popup.getContentView()));
        // The search is expected to return The Matrix, so the list child at index 1 is the keyword
        // "matrix".
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitFor(() -> inResults(a, "The Matrix"));
        assertFalse(popup.isShowing());
    }

    @Test
    public void topKeywordsPopupSearchesTappedKeyword() throws Exception {
        later();
        Activity link = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("popcorn://search?keyword=dark")));
        waitFor(() -> findText(screen(link), "Dark") != null); // the stand-in now has a top keyword
        Activity a = launchMain();
        a.findViewById(R.id.linearLayoutHot).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.listView);
        // Right after the tap the popup shows its progress bar while the keyword list is still
        // hidden, until the server answers.
        assertTrue(popup.getContentView().findViewById(R.id.progressBar).isShown() && !list.isShown());
        waitFor(() -> list.isShown() && list.getChildCount() > 0);
        String top = ((TextView) list.getChildAt(0)).getText().toString();
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(() -> a.findViewById(R.id.result_rootLayout) != null);
        assertFalse(popup.isShowing());
        // Picking a top keyword also records it, as the first entry, in the search history.
        assertEquals(top, new JSONArray(prefs().getString("search_history", "")).getString(0));
    }

    @Test
    public void tokenCarriesServerTime() throws Exception {
        // Sets the server clock an hour ahead of the device clock.
        StubServers.skewClock(3600);
        try {
            Activity a = later();
            waitFor(() -> prefs().contains("offset"));
            // The app stores the offset as a string of seconds from server time to device time, so
            // a server ahead by 3600 gives about -3600; the delta of 2 allows for seconds passing
            // during the request.
            assertEquals(-3600, Integer.parseInt(prefs().getString("offset", "")), 2);
            // The time token decodes from Base64 to a decimal count of seconds.
            long token = Long.parseLong(new String(Base64.decode(new TokenHelper().getTimeToken(a), Base64.DEFAULT)));
            // The token carries server time: device seconds plus the 3600 skew, within 2 seconds.
            assertEquals(System.currentTimeMillis() / 1000 + 3600, token, 2);
        } finally {
            // Puts the clock back so later tests see no skew.
            StubServers.skewClock(0);
        }
    }

    @Test
    public void offsetErrorIsNotRequestedAgainAtOnce() throws Exception {
        later();
        AtomicInteger asked = new AtomicInteger();
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() { // counts the app's connections to offset.php
            @Override
            public List<Proxy> select(URI uri) {
                // The selector is asked once per connection, so counting URIs that contain
                // offset.php counts the app's attempts without touching the app's networking.
                if (uri.toString().contains("offset.php")) asked.incrementAndGet();
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // With the servers stopped, the new activity's offset request can only fail.
        StubServers.stop();
        try {
            Robolectric.buildActivity(MainActivity.class).setup(); // no server: offset.php fails
            waitFor(() -> asked.get() > 0);
            // Two settles give any retry scheduled on the failure a chance to run before the count
            // is checked.
            settle();
            settle();
            // Exactly one attempt: a failed offset request is not repeated straight away.
            assertEquals(1, asked.get());
        } finally {
            // The default selector and the servers are restored, or every later test would keep
            // the counter and have no server.
            ProxySelector.setDefault(system);
            StubServers.start();
        }
    }

    /**
     * Counts every update dialog shown so far, including dismissed ones, because getShownDialogs
     * keeps closed dialogs too.
     */
    static long updateDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.linearLayout_update) != null).count();
    }

    @Test
    public void newReleaseShowsUpdateDialog() throws Exception {
        StubServers.release("2.4", "پاپ‌کرن ۲.۴ آمد", "https://mediaapp.example/popcorn-2.4.apk");
        try {
            Activity a = later();
            // Makes the server report release 2.4 with a message and a download address, which the
            // first run is expected to offer as an update.
            waitFor(() -> updateDialogs() == 1);
            Dialog update = dialogWith(R.id.linearLayout_update);
            assertNotNull(findText(update.getWindow().getDecorView(), "پاپ‌کرن ۲.۴ آمد"));
            click(update.findViewById(R.id.linearLayout_update));
            // The update button opens the announced download address in another activity.
            assertEquals(Uri.parse("https://mediaapp.example/popcorn-2.4.apk"), shadowOf(a).getNextStartedActivity().getData());
            assertFalse(update.isShowing());
            launchMain();
            // A new launch shows the update dialog again; the total reaches 2 because the first,
            // dismissed dialog is still counted.
            waitFor(() -> updateDialogs() == 2);
            Dialog again = dialogWith(R.id.linearLayout_update);
            click(again.findViewById(R.id.linearLayout_cancel));
            assertFalse(again.isShowing());
            StubServers.release(null, null, null);
            launchMain();
            assertEquals(2, updateDialogs()); // 2.3: none
        } finally {
            StubServers.release(null, null, null);
        }
    }

    @Test
    public void secondRunOffersChannel() throws Exception {
        Activity a = later();
        // The first later run offers no channel dialog.
        assertNull(dialogWith(R.id.linearLayout_join));
        later();
        click(dialogWith(R.id.linearLayout_join).findViewById(R.id.linearLayout_back));
        assertNull(dialogWith(R.id.linearLayout_join));
        later();
        assertNull(dialogWith(R.id.linearLayout_join));
        for (boolean installed : new boolean[]{false, true}) {
            if (installed) {
                PackageInfo telegram = new PackageInfo();
                telegram.packageName = "org.telegram.messenger";
                shadowOf(a.getPackageManager()).installPackage(telegram);
            }
            // Resetting runTime to 1 makes the next launch the second run again, so the channel
            // dialog comes back for each pass of the loop.
            prefs().edit().putInt("runTime", 1).commit();
            Activity run = later();
            Dialog join = dialogWith(R.id.linearLayout_join);
            click(join.findViewById(R.id.linearLayout_join));
            Intent open = shadowOf(run).getNextStartedActivity();
            assertEquals(Uri.parse("https://telegram.me/example_channel"), open.getData());
            // The intent is pinned to the messenger package only when that package is installed;
            // otherwise it has no package and any handler can open the link.
            assertEquals(installed ? "org.telegram.messenger" : null, open.getPackage());
            assertFalse(join.isShowing());
        }
    }

    @Test
    public void subscriptionsListSwitchAndDelete() throws Exception {
        // The email and android_ID entries are committed before later(), so they are already in
        // place when the app starts.
        new com.b.a.a.a_2(RuntimeEnvironment.getApplication()).edit().putString("email", "reader@example.com").putString("android_ID", deviceId()).commit();
        Activity a = later();
        search(a, "breaking", "Breaking Bad");
        View row = findText(screen(a), "Breaking Bad");
        while (row.getId() != R.id.rootItem) row = (View) row.getParent();
        click(row);
        View subscribe = a.findViewById(R.id.link_show_rootLayout).findViewById(R.id.linearLayoutSubscription);
        waitFor(subscribe::isShown);
        click(subscribe);
        // Subscribing asks for confirmation first; agreeing sends the request, and the success
        // message is awaited next.
        click(latestDialog().findViewById(R.id.linearLayout_agree));
        waitFor(() -> findText(screen(a), "از این پس") != null);
        // Two back presses leave the show page and the results and return to the search tab, where
        // the subscriptions entry lives.
        a.onBackPressed();
        a.onBackPressed();
        settle();
        click(a.findViewById(R.id.linearLayoutSubscription));
        waitFor(() -> findText(screen(a), "Breaking Bad") != null);
        View list = a.findViewById(R.id.recyclerView_subscription);
        Switch active = list.findViewById(R.id.switch_isActive);
        assertTrue(active.isChecked());
        click(active);
        waitFor(() -> findText(screen(a), "نوتیفیکشن های Breaking Bad غیرفعال شد.") != null);
        assertFalse(active.isChecked());
        click(list.findViewById(R.id.imageView_delete));
        // Makes StubServers redirect the unsubscribe request, so the delete has to follow the
        // redirect to succeed; the property is cleared in finally.
        System.setProperty("stub.redirect", "/subscription/unsubscribe.php");
        try {
            click(latestDialog().findViewById(R.id.linearLayout_agree));
            waitFor(() -> a.findViewById(R.id.linearLayout_noResult).isShown());
        } finally {
            System.clearProperty("stub.redirect");
        }
        assertNull(findText(list, "Breaking Bad"));
        // No loading dialog may stay open after the delete finishes.
        assertFalse(TrailersTest.loading());
    }

    @Test
    public void subscriptionsWithoutNetworkOfferRetry() throws Exception {
        Activity a = later();
        // With the network reported as down, opening subscriptions shows the connection error at
        // once instead of sending a request.
        network(false);
        click(a.findViewById(R.id.linearLayoutSubscription));
        assertNotNull(findText(screen(a), "خطا در اتصال اینترنت !"));
        network(true);
        // The snackbar's action retries the request; with no subscriptions the empty-state layout
        // appears and the error text is gone.
        click(a.findViewById(R.id.snackbar_action));
        waitFor(() -> a.findViewById(R.id.linearLayout_noResult).isShown());
        assertNull(findText(screen(a), "خطا در اتصال اینترنت !"));
    }
}
