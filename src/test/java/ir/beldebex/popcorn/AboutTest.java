/*
 * Robolectric tests of the about tab, which about() reaches through a later-run launch and a tap
 * on the tab's bottom-bar button. tap() clicks a view and takes the intent that the click started.
 * The tests check the version text, the bug-report, channel and share intents, and the log-out
 * path that confirmLogOut drives, with the stub servers running and then stopped.
 */
package ir.beldebex.popcorn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.shared.prefs.store.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    final Application app = RuntimeEnvironment.getApplication();
    Activity main;

    View about() throws Exception {
        // Marks a later run, so the launch lands on the main screen rather than the intro.
        AppDriver.laterRun();
        main = AppDriver.launchMain();
        AppDriver.click(main.findViewById(R.id.bottomBar_about));
        return AppDriver.screen(main);
    }

    Intent tap(int id) {
        AppDriver.click(main.findViewById(id));
        // getNextStartedActivity removes the intent from the queue, so each tap returns its own
        // intent, or null if the click started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    static void confirmLogOut(View logOut) {
        AppDriver.click(logOut);
        Dialog dialog = AppDriver.latestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's confirm view has the same id as the screen's log-out row, so it is looked
        // up in the dialog and not in the activity.
        AppDriver.click(dialog.findViewById(R.id.linearLayout_logOut));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void showsVersionInPersianDigits() throws Exception {
        assertNotNull(AppDriver.findText(about(), "نسخه ۲.۳"));
    }

    @Test
    public void bugReportTelegramAndShare() throws Exception {
        about();
        Intent chooser = tap(R.id.linearLayout_bugReport);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"support@mediaapp.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Intent link = tap(R.id.linearLayout_telegramChanel);
        assertEquals("https://telegram.me/example_channel", link.getDataString());
        // With no messenger package installed, the link intent has no package and the system picks
        // a handler; once that package is installed, the same tap aims the intent at it.
        assertNull(link.getPackage());
        PackageInfo telegram = new PackageInfo();
        telegram.packageName = "org.telegram.messenger";
        shadowOf(app.getPackageManager()).installPackage(telegram);
        assertEquals("org.telegram.messenger", tap(R.id.linearLayout_telegramChanel).getPackage());

        chooser = tap(R.id.linearLayout_shareFriends);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://mediaapp.example"));
    }

    @Test
    public void logOutWithLicenceAsksServer() throws Exception {
        View screen = about();
        View logOut = main.findViewById(R.id.linearLayout_logOut);
        assertEquals(View.GONE, logOut.getVisibility());
        String id = AppDriver.deviceId();
        new PrefsStore(app).edit().putString("email", "me@mail.example").putString("android_ID", id).commit();
        // After the email and the matching device id are stored, the tab is left and reopened, and
        // the log-out row must then be visible.
        AppDriver.click(main.findViewById(R.id.bottomBar_search));
        AppDriver.click(main.findViewById(R.id.bottomBar_about));
        assertEquals(View.VISIBLE, logOut.getVisibility());
        confirmLogOut(logOut);
        AppDriver.waitFor(() -> AppDriver.findText(screen, "امکان جداسازی لایسنس") != null);
        // The first confirmation waits for the server's answer; with the stub servers stopped, the
        // second waits for a different text. The finally block restarts the servers even if that
        // wait times out.
        StubServers.stop();
        try {
            confirmLogOut(logOut);
            AppDriver.waitFor(() -> AppDriver.findText(screen, "عدم ارتباط با سرور !") != null);
        } finally {
            StubServers.start();
        }
        // Neither attempt removed the stored device id.
        assertEquals(id, new PrefsStore(app).getString("android_ID", ""));
    }
}
