/*
 * Robolectric tests that drive the main screen against the stub servers: searching, a result's
 * links, season and episode lists, the download dialog, subscriptions and subtitle searches.
 * start() must run first, since every helper reads from main. await() and waitFor cover answers
 * that arrive on other threads. AppDriver.network cuts the network and StubServers.stop cuts the
 * servers, and retry() restores both before it taps the snackbar's retry. license() writes the
 * email and device id through a_2; the gate test shows this changes what a result tap opens.
 */
package ir.beldebex.popcorn;

import static ir.beldebex.popcorn.AppDriver.click;
import static ir.beldebex.popcorn.AppDriver.findText;
import static ir.beldebex.popcorn.AppDriver.screen;
import static ir.beldebex.popcorn.AppDriver.texts;
import static ir.beldebex.popcorn.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ir.beldebex.popcorn.Activities.LicenseActivity;
import stubs.server.StubServers;

/** Jobs 14-20: search results, the licence gate, film / serial / subtitle links, the download dialog, subscribing. */
@RunWith(RobolectricTestRunner.class)
public class ResultsLinksTest {
    /**
     * license() writes this email, and the last subscription test posts it to the list endpoint,
     * so the stored email and the queried email match.
     */
    static final String EMAIL = "results.links@example.com";
    Application app = RuntimeEnvironment.getApplication();
    Activity main;

    /** A later run's search tab, with or without a licence for this device in the secure store. */
    void start(boolean licensed) throws Exception {
        AppDriver.laterRun();
        if (licensed) license();
        main = AppDriver.launchMain();
    }

    void license() {
        // deviceId() returns the ANDROID_ID and sets one first if Robolectric has none, so the
        // stored id always equals the device's.
        new com.b.a.a.a_2(app).a().putString("email", EMAIL)
                .putString("android_ID", AppDriver.deviceId()).commit();
    }

    void search(String keyword) {
        ((EditText) main.findViewById(R.id.editTextSearch)).setText(keyword);
        // The search starts from the label's click, not from the edit field.
        click(main.findViewById(R.id.textViewSearch));
    }

    TextView await(String text) {
        waitFor(() -> findText(screen(main), text) != null);
        // Looks the view up again, because the wait's condition can only return a boolean.
        return findText(screen(main), text);
    }

    void back() {
        // Calls onBackPressed directly instead of sending key events, then settles.
        main.onBackPressed();
        AppDriver.settle();
    }

    /** Taps the list row that shows the text: a result row (rootItem) or a link list item. */
    void tap(String text) {
        press(text);
        AppDriver.settle();
    }

    /** Taps the row without waiting for what the tap asks of the server. */
    void press(String text) {
        View row = await(text);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        // Result rows (rootItem) have their own click listener; other rows go through
        // performItemClick with their list position, so the list's item listener runs.
        if (row.getId() == R.id.rootItem) row.performClick();
        else list.performItemClick(row, list.getPositionForView(row), 0);
    }

    /** Taps the row and goes back before the server answers: the answer finds the screen gone. */
    void pressAndLeave(String text) {
        press(text);
        back();
        // The latest dialog must not still be showing once the screen has been left.
        assertFalse(AppDriver.latestDialog().isShowing());
    }

    /** The download dialog (not a loading dialog) that the taps lead to. */
    Dialog dialogAfter(String... taps) {
        for (String text : taps) tap(text);
        // Waits past loading dialogs, which lack the download row; with no taps it only waits, as
        // it does after a retry.
        waitFor(() -> AppDriver.latestDialog() != null && AppDriver.latestDialog().isShowing()
                && AppDriver.latestDialog().findViewById(R.id.linearLayout_download) != null);
        return AppDriver.latestDialog();
    }

    View links() {
        return main.findViewById(R.id.link_show_rootLayout);
    }

    void shown(View root, int id, boolean visible) {
        // Hidden means GONE, not INVISIBLE.
        assertEquals(visible ? View.VISIBLE : View.GONE, root.findViewById(id).getVisibility());
    }

    void posterLoaded(View root) {
        ImageView poster = root.findViewById(R.id.imageView);
        // Posters load after the text, so the test waits for the drawable.
        waitFor(() -> poster.getDrawable() != null);
    }

    String clip() {
        // Reads the first clip item; getPrimaryClip is null if nothing was copied, and this line
        // then fails.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    Intent started() {
        // Each call takes the next queued intent, so successive calls read started activities in
        // order.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Installs a fake app whose activity views the scheme (and type). */
    void install(String pkg, String scheme, String type) throws Exception {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // With a type set, the filter matches only intents that carry that MIME type.
        if (type != null) filter.addDataType(type);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The snackbar shows the message; with network and servers back, its retry is tapped. */
    void retry(String message) {
        await(message);
        // The network and the servers come back before the tap, so the retried request can
        // succeed.
        AppDriver.network(true);
        StubServers.start();
        click(await("تلاش مجدد"));
    }

    @Test
    public void resultsShowGroupsRowsAndNoResult() throws Exception {
        start(false);
        search("in");
        View list = main.findViewById(R.id.recyclerView);
        waitFor(() -> findText(list, "Breaking Bad") != null);
        // Movies come before serials, each numbered from 1 within its group, with the year shown
        // before the title.
        assertEquals(Arrays.asList("فیلم ها", "1.", "2010", "Inception", "2.", "2014", "Interstellar",
                "سریال ها", "1.", "2008", "Breaking Bad"), texts(list));
        posterLoaded(list);
        back();
        // After back, an unmatched keyword shows the no-result view.
        search("zzz");
        waitFor(() -> main.findViewById(R.id.textView_noResult).getVisibility() == View.VISIBLE);
    }

    @Test
    public void searchWithoutNetworkOrServerOffersRetry() throws Exception {
        start(false);
        // The network is off before the first search and the servers are off before the second, so
        // each failure path shows its own message and recovers through retry.
        AppDriver.network(false);
        search("matrix");
        retry("خطا در اتصال اینترنت !");
        waitFor(() -> findText(main.findViewById(R.id.recyclerView), "The Matrix") != null);
        back();
        StubServers.stop();
        search("dark");
        retry("عدم ارتباط با سرور !");
        waitFor(() -> findText(main.findViewById(R.id.recyclerView), "Dark") != null);
    }

    @Test
    public void licenceGateOpensLicenseScreenOrLinks() throws Exception {
        start(false);
        search("inception");
        tap("Inception");
        // Without a licence the tap starts LicenseActivity; after license(), the same tap opens
        // the links list, so the check happens at tap time.
        assertEquals(LicenseActivity.class.getName(), started().getComponent().getClassName());
        license();
        tap("Inception");
        await("1080p BluRay");
        assertTrue(links().isShown());
    }

    @Test
    public void filmLinksOpenTheDownloadDialog() throws Exception {
        start(true);
        search("inception");
        tap("Inception");
        await("720p BluRay");
        // Skips the links screen's first two texts; then come the year, the title, and each link's
        // quality and size in order.
        assertEquals(Arrays.asList("2010", "Inception", "1080p BluRay", "2.1 GB", "720p BluRay", "1.0 GB"),
                texts(links()).subList(2, 8));
        posterLoaded(links());
        // A film shows no subscription row.
        shown(links(), R.id.linearLayoutSubscription, false);
        Dialog dialog = dialogAfter("720p BluRay");
        // A film link's dialog has these six rows in this order, player rows included.
        assertEquals(Arrays.asList("دانلود", "پخش با MX Player", "پخش با MX Player Pro", "پخش با VLC", "کپی لینک", "اشتراک گذاری"),
                texts(dialog.getWindow().getDecorView()));
    }

    @Test
    public void downloadDialogRows() throws Exception {
        start(true);
        search("inception");
        Dialog dialog = dialogAfter("Inception", "720p BluRay");
        String link = "http://dl.moviehub.example/movies/inception-2010-720p.mkv";
        // Installs handlers for the intents below: an http viewer, a market-scheme handler, and
        // the package that the linearLayout_VLC row targets, with its stream type.
        install("com.example.downloader", "http", null);
        install("com.android.vending", "market", null);
        install("org.videolan.vlc", "http", "application/x-mpegURL");
        click(dialog.findViewById(R.id.linearLayout_download));
        // The download row wraps a VIEW of the link in a chooser, and the share row wraps a SEND
        // with the link as its text.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        click(dialog.findViewById(R.id.linearLayout_share));
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList(Intent.ACTION_SEND, link), Arrays.asList(share.getAction(), share.getStringExtra(Intent.EXTRA_TEXT)));
        shadowOf(app).checkActivities(true); // starting an intent no app takes throws, as on a device
        click(dialog.findViewById(R.id.linearLayout_playMXLite));
        // The playMXLite and playMXPro rows start market details intents, which resolve only
        // because of the market handler installed above.
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", started().getDataString());
        click(dialog.findViewById(R.id.linearLayout_playMXPro));
        assertEquals("market://details?id=com.mxtech.videoplayer.pro", started().getDataString());
        click(dialog.findViewById(R.id.linearLayout_VLC));
        Intent vlc = started();
        // The linearLayout_VLC row targets that package with the link and the stream type.
        assertEquals(Arrays.asList("org.videolan.vlc", link, "application/x-mpegURL"), Arrays.asList(vlc.getPackage(), vlc.getDataString(), vlc.getType()));
        click(dialog.findViewById(R.id.linearLayout_saveClipBord));
        assertEquals(link, clip());
        assertEquals("لینک دانلود در کلیپ برد کپی شد.", ShadowToast.getTextOfLatestToast());
        // Copying puts the link on the clipboard, shows a toast and closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void serialSeasonEpisodesOpenTheDownloadDialog() throws Exception {
        start(true);
        search("breaking");
        tap("Breaking Bad");
        // The serial's season list shows an episode count for each season; tapping season 1 lists
        // its episodes.
        await("2 قسمت");
        tap("فصل 1");
        await("قسمت 3"); // season 1 has three episodes, season 2 two
        Dialog dialog = dialogAfter("قسمت 2");
        click(dialog.findViewById(R.id.linearLayout_saveClipBord));
        // The copied link belongs to the second episode tapped in season 1.
        assertEquals("http://dl.moviehub.example/serials/breaking-bad-s01e02.mkv", clip());
    }

    @Test
    public void subscribeToSerialThenListIt() throws Exception {
        start(true);
        search("breaking");
        tap("Breaking Bad");
        await("فصل 1");
        View subscribe = links().findViewById(R.id.linearLayoutSubscription);
        shown(links(), R.id.linearLayoutSubscription, true);
        click(subscribe);
        // Each subscribe tap asks for agreement, and the second agreement shows a different
        // message from the first.
        click(AppDriver.latestDialog().findViewById(R.id.linearLayout_agree));
        await("از این پس به محض عرضه قسمت جدیدی از سریال Breaking Bad");
        click(subscribe);
        click(AppDriver.latestDialog().findViewById(R.id.linearLayout_agree));
        await("شما در حال حاضر مشترک نوتیفیکشن های سریال Breaking Bad");
        back();
        // After two backs, the subscription tab must list the serial.
        back();
        click(main.findViewById(R.id.linearLayoutSubscription));
        waitFor(() -> main.findViewById(R.id.recyclerView_subscription) != null
                && findText(main.findViewById(R.id.recyclerView_subscription), "Breaking Bad") != null);
        // the server got the device's push id with the subscription
        HttpURLConnection list = (HttpURLConnection) new URL("http://handle.streamhub.example/subscription/list.php").openConnection();
        list.setDoOutput(true);
        try (OutputStream out = list.getOutputStream()) {
            // Posts the email as a form field and reads the server's stored subscriptions back as
            // a JSON array.
            out.write(("email=" + EMAIL).getBytes("UTF-8"));
        }
        String pushId = PreferenceManager.getDefaultSharedPreferences(app).getString("OneSignalUserID", "");
        assertFalse(pushId.isEmpty());
        JSONArray subscriptions = new JSONArray(new String(list.getInputStream().readAllBytes(), "UTF-8"));
        String sent = null;
        for (int i = 0; i < subscriptions.length(); i++) {
            // Takes the userId of the entry with that title; if several match, the last one wins,
            // and if none match, sent stays null and the assertion fails.
            if (subscriptions.getJSONObject(i).getString("title").equals("Breaking Bad")) sent = subscriptions.getJSONObject(i).getString("userId");
        }
        assertEquals(pushId, sent);
    }

    @Test
    public void subtitleLinksWithoutPlayers() throws Exception {
        start(true);
        // One click switches the search type to subtitles for the searches below.
        click(main.findViewById(R.id.linearLayout_searchType));
        search("breaking");
        tap("Breaking.Bad.S01.720p.WEB-DL");
        // A subtitle result with no links shows the links screen's no-result view.
        waitFor(() -> links() != null && links().findViewById(R.id.textView_noResult).isShown());
        back();
        back();
        search("inception");
        tap("Inception.2010.1080p.BluRay");
        await("زیرنویس فارسی");
        // The year, the title, the subtitle's label and its release name, after the same two
        // skipped texts.
        assertEquals(Arrays.asList("2010", "Inception", "زیرنویس فارسی", "Inception.2010.1080p.BluRay"), texts(links()).subList(2, 6));
        posterLoaded(links());
        View dialog = dialogAfter("زیرنویس فارسی").getWindow().getDecorView();
        // Subtitle dialogs have no player rows.
        assertEquals(Arrays.asList("دانلود", "کپی لینک", "اشتراک گذاری"), texts(dialog));
    }

    @Test
    public void leavingBeforeTheAnswerArrives() throws Exception {
        start(true);
        search("breaking");
        // Each level is first left before its answer arrives and then tapped normally, so a late
        // answer must not block the next opening of the same row.
        pressAndLeave("Breaking Bad");
        tap("Breaking Bad");
        pressAndLeave("فصل 1");
        tap("فصل 1");
        pressAndLeave("قسمت 1");
        back();
        back();
        search("inception");
        tap("Inception");
        pressAndLeave("720p BluRay");
    }

    @Test
    public void filmLinksWithoutNetworkOrServerOfferRetry() throws Exception {
        start(true);
        search("matrix");
        // The network goes off only after the search, so the film tap is what fails; the servers
        // go off before the link tap.
        AppDriver.network(false);
        tap("The Matrix");
        retry("خطا در اتصال اینترنت !");
        StubServers.stop();
        tap("1080p BluRay");
        retry("عدم ارتباط با سرور !");
        // With no taps, this waits for the download dialog that the retried link request opens.
        dialogAfter();
    }

    @Test
    public void serialLinksWithoutNetworkOrServerOfferRetry() throws Exception {
        start(true);
        search("dark");
        tap("Dark");
        await("فصل 1");
        // The servers are off before subscribing, so the agreement fails and retry completes it;
        // then the network is off for the season tap and the servers are off for the episode tap.
        StubServers.stop();
        click(links().findViewById(R.id.linearLayoutSubscription));
        click(AppDriver.latestDialog().findViewById(R.id.linearLayout_agree));
        retry("عدم ارتباط با سرور !");
        await("از این پس به محض عرضه قسمت جدیدی از سریال Dark");
        AppDriver.network(false);
        tap("فصل 1");
        retry("خطا در اتصال اینترنت !");
        StubServers.stop();
        tap("قسمت 1");
        retry("عدم ارتباط با سرور !");
        dialogAfter();
    }
}
