/*
 * Robolectric tests of the licence screen and its four dialogs: purchase, reactivation, redeem and
 * the activation-problem report. The screen is opened either as a tapped search result without a
 * licence (gate) or straight by intent (direct). fill() drives a dialog, sees() waits for the
 * resulting text, and noLicence() ends most tests by checking that the a_2 object holds no email
 * or device id. Purchase state sits in the default preferences under em, co and au, and later
 * launches of the screen read it back.
 */
package ir.beldebex.popcorn;

import static ir.beldebex.popcorn.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ir.beldebex.popcorn.Activities.ExitActivity;
import ir.beldebex.popcorn.Activities.LicenseActivity;
import ir.beldebex.popcorn.Activities.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Jobs 27-32: the licence screen against the always-refusing licence stand-in; after each attempt no licence is stored.
@RunWith(RobolectricTestRunner.class)
public class LicenseScreenTest {
    /**
     * The text every dialog shows when the typed email fails validation;
     * eachDialogRefusesAnInvalidEmail expects it after each of the four dialogs.
     */
    static final String BAD_EMAIL = "لطفاً ایمیل معتبری وارد کنید";
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    // As the app opens it: a search result tapped without a licence (SectionedAdapter's gate).
    Activity gate() throws Exception {
        laterRun();
        Activity results = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("popcorn://search?keyword=matrix")));
        // The deep-link search answers asynchronously, so the result title is awaited before the
        // row is looked up.
        waitFor(() -> findText(screen(results), "The Matrix") != null);
        View row = findText(screen(results), "The Matrix");
        while (row.getId() != R.id.rootItem) row = (View) row.getParent();
        click(row);
        // peek leaves the intent queued, so that follow() below can still take it and launch the
        // licence screen.
        Intent started = shadowOf(results).peekNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), started.getComponent().getClassName());
        return follow(results);
    }

    static Activity direct() throws Exception {
        return launch(new Intent(RuntimeEnvironment.getApplication(), LicenseActivity.class));
    }

    // Opens the dialog behind the button, fills its fields (id, text pairs) and presses its action.
    static Dialog fill(Activity a, int button, int action, Object... fields) {
        click(a.findViewById(button));
        Dialog d = latestDialog();
        assertTrue(d.isShowing());
        for (int k = 0; k < fields.length; k += 2) {
            // Reads the varargs as id, text pairs. A field the dialog lacks comes back null and is
            // skipped, so one call can list the card-number field for every dialog.
            EditText field = d.findViewById((Integer) fields[k]);
            if (field != null) field.setText((String) fields[k + 1]);
        }
        // For three dialogs the action id equals the opener's id; because the lookup runs in the
        // dialog, it finds the dialog's own button and not the screen's.
        click(d.findViewById(action));
        return d;
    }

    static void sees(Activity a, String text) {
        waitFor(() -> findText(screen(a), text) != null);
    }

    void noLicence() {
        com.b.a.a.a_2 store = new com.b.a.a.a_2(app);
        // Both reads default to empty and are joined, so the assertion holds only when neither key
        // has a non-empty value.
        assertEquals("", store.a("email", "") + store.a("android_ID", ""));
    }

    @Test
    public void purchaseListsPayAppsOpensOneAndLeaves() throws Exception {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = "com.fake.browser";
        ai.nonLocalizedLabel = "Fake Browser";
        PackageInfo pi = new PackageInfo();
        pi.packageName = ai.packageName;
        pi.applicationInfo = ai;
        // Installs an app with a label and an activity that handles VIEW/DEFAULT on https, which
        // gives the payment chooser one entry to show and open.
        shadowOf(app.getPackageManager()).installPackage(pi);
        ComponentName browser = new ComponentName(ai.packageName, "com.fake.browser.Browse");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);

        Activity lic = gate();
        fill(lic, R.id.button_purchase, R.id.button_purchase, R.id.editText_email, "ali@mail.example", R.id.editText_code, "77");
        waitFor(() -> latestDialog().findViewById(R.id.listView) != null);
        Dialog chooser = latestDialog();
        // Before the chooser appears, the dialog has stored the email and the code, along with a
        // 32-character au value that the payment URL must carry.
        assertEquals("ali@mail.example", prefs.getString("em", ""));
        assertEquals("77", prefs.getString("co", ""));
        String au = prefs.getString("au", "");
        assertEquals(32, au.length());
        ListView list = chooser.findViewById(R.id.listView);
        waitFor(() -> list.getChildCount() == 1);
        View item = list.getChildAt(0);
        assertEquals("Fake Browser", ((TextView) item.findViewById(R.id.textView)).getText().toString());
        assertNotNull(((ImageView) item.findViewById(R.id.imageView)).getDrawable());
        // Picking the app starts two intents in this order: first ExitActivity with at least
        // NEW_TASK and CLEAR_TASK set, then a VIEW of the payment URL carrying au, the app name
        // and the code, aimed at the chosen component.
        list.performItemClick(item, 0, 0);
        Intent exit = shadowOf(app).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue((exit.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)) == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        Intent pay = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("https://sub.license-server.example/application/payment/pay.php?au=" + au + "&name=popcorn&code=77", pay.getDataString());
        assertEquals(browser, pay.getComponent());
        // ExitActivity finishes in onCreate, so it is already finishing as soon as it is launched.
        assertTrue(launch(exit).isFinishing());
        noLicence();
    }

    @Test
    public void activationOnReturnRefusedClearsPurchase() throws Exception {
        // A stored pending purchase makes the screen try activation as it opens; the refusal shows
        // the purchase-error text and clears all three keys.
        prefs.edit().putString("au", "abc").putString("co", "77").putString("em", "ali@mail.example").commit();
        Activity lic = direct();
        sees(lic, "خرید لایسنس اپلیکیشن با خطا مواجه شد");
        assertEquals("", prefs.getString("au", "") + prefs.getString("co", "") + prefs.getString("em", ""));
        noLicence();
    }

    @Test
    public void reactivateWithoutLicence() throws Exception {
        Activity lic = gate();
        // A push id must already be stored when the screen opens; reactivating an email that has
        // no licence shows the refusal text.
        assertFalse(prefs.getString("OneSignalUserID", "").isEmpty());
        fill(lic, R.id.button_reActive, R.id.button_reActive, R.id.editText_email, "ali@mail.example");
        sees(lic, "لایسنسی برای این ایمیل خریداری نشده است");
        noLicence();
    }

    @Test
    public void redeemInvalidCode() throws Exception {
        Activity lic = direct();
        fill(lic, R.id.button_redeem, R.id.button_redeem, R.id.editText_email, "ali@mail.example", R.id.editText_code, "GIFT1");
        sees(lic, "کد وارد شده معتبر نیست");
        noLicence();
    }

    @Test
    public void activationProblemReport() throws Exception {
        Activity lic = direct();
        fill(lic, R.id.textView_failActive, R.id.linearLayout_tracking, R.id.editText_email, "ali@mail.example", R.id.editText_cardNumber, "12");
        // A two-digit card number gets one message; four digits get another message, which quotes
        // both the card number and the email.
        sees(lic, "لطفاً ۴ رقم را به درستی وارد کنید");
        fill(lic, R.id.textView_failActive, R.id.linearLayout_tracking, R.id.editText_email, "ali@mail.example", R.id.editText_cardNumber, "1234");
        sees(lic, "هیچ پرداختی با کارت 1234 برای ali@mail.example ثبت نشده است.");
        noLicence();
    }

    @Test
    public void closeAndBackLeave() throws Exception {
        Activity lic = direct();
        click(lic.findViewById(R.id.linearLayout_closeLicenseFragment));
        // On a screen opened plainly, both the close row and the back key finish it.
        assertTrue(lic.isFinishing());
        Activity other = direct();
        back(other);
        assertTrue(other.isFinishing());
        // With au and em stored but no co, opening shows the purchase-error text, and back from
        // that state first starts MainActivity and then finishes.
        prefs.edit().putString("au", "abc").putString("em", "ali@mail.example").commit();
        Activity returned = direct();
        sees(returned, "خرید لایسنس اپلیکیشن با خطا مواجه شد");
        back(returned);
        assertEquals(MainActivity.class.getName(), shadowOf(returned).getNextStartedActivity().getComponent().getClassName());
        assertTrue(returned.isFinishing());
    }

    /**
     * Each pair is the view that opens a dialog and the view inside it that submits; only the
     * activation-problem dialog uses two different ids.
     */
    static final int[][] DIALOGS = {{R.id.button_purchase, R.id.button_purchase}, {R.id.button_reActive, R.id.button_reActive},
            {R.id.button_redeem, R.id.button_redeem}, {R.id.textView_failActive, R.id.linearLayout_tracking}};

    // Each dialog's own check, and each request's own network check: a fresh snackbar every time, the dialog closed.
    void eachDialogSays(String email, String text) throws Exception {
        Activity lic = direct();
        TextView last = null;
        for (int[] d : DIALOGS) {
            // fill() returns the dialog, which must be closed after its action; dialogs without a
            // card-number field ignore the 1234.
            assertFalse(fill(lic, d[0], d[1], R.id.editText_email, email, R.id.editText_cardNumber, "1234").isShowing());
            TextView bar = findText(screen(lic), text);
            assertNotNull(bar);
            // The first pass compares against null; later passes require a new view, not the
            // previous message found again.
            assertNotSame(last, bar);
            last = bar;
        }
        noLicence();
    }

    @Test
    public void eachDialogRefusesAnInvalidEmail() throws Exception {
        eachDialogSays("not-an-email", BAD_EMAIL);
    }

    @Test
    public void withoutNetworkEachRequestSaysSo() throws Exception {
        network(false);
        // The email is valid, so each message comes from the network check and not from email
        // validation.
        eachDialogSays("ali@mail.example", "خطا در اتصال اینترنت !");
        prefs.edit().putString("au", "abc").putString("em", "ali@mail.example").commit();
        assertNotNull(findText(screen(direct()), "خطا در اتصال اینترنت !"));
        // Offline, the pending purchase is kept, unlike the refusal case, which clears it.
        assertEquals("abc", prefs.getString("au", ""));
    }
}
