/*
 * Builds the About screen and handles detaching the app's license from this device. onCreateView
 * inflates the layout and wires four rows: a bug-report email, a Telegram channel link, a share
 * text, and a log-out row that is visible only while the stored "email" preference is non-empty.
 * Confirming log-out builds a URL-encoded form signed with a timestamp hash and runs
 * LicenseDetachTask. That task shows the progress dialog, posts the form off the main thread and
 * records reachability in the shared serverReachable flag. Back on the main thread it checks the
 * reply against hashes of expected markers and shows a snackbar for the outcome.
 */
package ir.beldebex.popcorn.about;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidadvance.topsnackbar.TSnackbar;
import com.shared.prefs.store.PrefsStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;

import ir.beldebex.popcorn.CustomLib.EmailValidator;
import ir.beldebex.popcorn.CustomLib.TokenHelper;
import ir.beldebex.popcorn.R;
import lib.dialog.progress.LoadingDialog;

/**
 * Fields are filled in onCreateView and shared with the click listeners and with the inner
 * LicenseDetachTask, which reads fontTypeface, rootView, progressDialog and logOutLayout directly.
 */
public class AboutFragment extends Fragment {

    Toolbar toolbar;
    TextView versionText;
    LinearLayout logOutLayout, bugReportLayout, telegramLayout, shareLayout;
    Typeface fontTypeface;
    // Snackbar
    TSnackbar snackbar = null;
    // Progress
    LoadingDialog progressDialog;
    // RootView
    View rootView;
    /**
     * Written by LicenseDetachTask.sendDetachRequest and read in handleResponse. It starts true,
     * so the server error snackbar only appears after a request has actually failed.
     */
    boolean serverReachable = true;

    /**
     * Reports true whenever any active network exists. It does not test whether that network is
     * connected or can reach the server, which is why request failures are tracked separately in
     * serverReachable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }
    /**
     * Detects the package by asking for its info: a successful lookup means it is installed, and
     * NameNotFoundException means it is absent.
     */
    public static boolean isAppInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // Consuming every touch stops taps from falling through this fragment's root view to
        // whatever view lies beneath it in the container.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return true;
            }
        });
        // Init Font && RootView
        fontTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/iran_sans_mobile.ttf");
        rootView = view;

        // ProgressDialog
        progressDialog = new LoadingDialog.Builder(getActivity())
                .setSize(100).setBackgroundColor(Color.WHITE).setProgressColor(Color.DKGRAY).build();
        // Not cancelable, so the user cannot dismiss it while a detach request runs.
        // handleResponse closes it on every path once the task finishes.
        progressDialog.setCancelable(false);

        // Toolbar
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        this.logOutLayout = (LinearLayout) toolbar.findViewById(R.id.linearLayout_logOut);
        // Visibility rule: a missing or empty "email" preference hides log-out. The same rule is
        // re-applied in onHiddenChanged, and handleResponse hides the row after clearing the
        // preference.
        this.logOutLayout.setVisibility(((new PrefsStore(getActivity()).getString("email", "")).equals("")) ? View.GONE : View.VISIBLE);

        // Info Layouts
        bugReportLayout = (LinearLayout) view.findViewById(R.id.linearLayout_bugReport);
        telegramLayout = (LinearLayout) view.findViewById(R.id.linearLayout_telegramChanel);
        shareLayout = (LinearLayout) view.findViewById(R.id.linearLayout_shareFriends);

        // App Version
        versionText = (TextView) view.findViewById(R.id.textView_appVer);
        EmailValidator emailValidator = new EmailValidator();
        // The label is the prefix text followed by the literal "2.3" passed through
        // EmailValidator.convert. It is not read from the package manifest.
        versionText.setText("نسخه " + emailValidator.convert("2.3"));
        // click events on Info Layouts

        // bugReport
        bugReportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle email.
                // EXTRA_EMAIL must be a String array, even for a single recipient.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Android");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mediaapp.example"});
                Intent mailer = Intent.createChooser(intent, null);
                startActivity(mailer);
            }
        });
        // telegramChanel
        telegramLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the Telegram package is installed, the intent is pinned to it so the
                // channel opens there. Otherwise the same link goes to any handler, such as a
                // browser.
                if (isAppInstalled(getActivity().getApplicationContext(),"org.telegram.messenger")) {
                    Intent telegram = new Intent(Intent.ACTION_VIEW);
                    telegram.setData(Uri.parse("https://telegram.me/example_channel"));
                    telegram.setPackage("org.telegram.messenger");
                    getActivity().startActivity(telegram);
                } else {
                    Intent createGroup = new Intent(Intent.ACTION_VIEW);
                    createGroup.setData(Uri.parse("https://telegram.me/example_channel"));
                    startActivity(createGroup);
                }
            }
        });
        // shareFriends
        shareLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "داخل دیتابیس سایت‌های مطرح دانلود فیلم و سریال جستجو کنین، لینک دانلودشون رو استخراج کنین، زیرنویسشون رو بگیرین، برای دانلود بسپرین به دانلود منیجر، و یا همونجا به شکل آنلاین تماشاشون کنین! تمامی این قابلیت‌ها رو با اپلیکیشن پاپ‌کرن میتونین در اختیار داشته باشین:\n\nhttps://mediaapp.example");
                startActivity(Intent.createChooser(sendIntent, "Share via"));
            }
        });
        // Log Out
        logOutLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // instantiate dialog
                final Dialog dialog = new Dialog(getActivity());
                // requestWindowFeature must come before setContentView, or Android rejects it. The
                // transparent background, bottom gravity and MATCH_PARENT width make the dialog a
                // full-width sheet at the screen bottom.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_log_out);
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                LinearLayout dialogLayoutLogOut = (LinearLayout) dialog.findViewById(R.id.linearLayout_logOut);
                dialogLayoutLogOut.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // sign is a TokenHelper hash of the current millisecond count. It is
                        // passed to the task as well as posted, because the expected server
                        // replies are derived from it.
                        String timestamp = String.valueOf(new Date().getTime());
                        String sign = new TokenHelper().hash(timestamp);

                        // App Name
                        String postData = "";
                        // The body takes the form appName=popcorn&email=…&sign=…&token=…, with
                        // every key and value URL-encoded. If encoding throws, postData keeps only
                        // the pairs built so far and is still sent.
                        try {
                            postData = URLEncoder.encode("appName", "UTF8") + "=" + URLEncoder.encode("popcorn", "UTF8");

                            // Email
                            postData += "&" + URLEncoder.encode("email", "UTF8") + "=" + URLEncoder.encode(Settings.Secure.getString(getActivity().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID), "UTF8");

                            // Sign
                            postData += "&" + URLEncoder.encode("sign", "UTF8") + "=" + URLEncoder.encode(sign, "UTF8");

                            // Token = hashJoined(email,sign)
                            String email = Settings.Secure.getString(getActivity().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                            String token = new TokenHelper().hashJoined(email, sign);
                            postData += "&" + URLEncoder.encode("token", "UTF8") + "=" + URLEncoder.encode(token, "UTF8");

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // The task is created fresh on each confirmation, because an AsyncTask
                        // instance can be executed only once.
                        LicenseDetachTask licenseDetachTask = new LicenseDetachTask("https://api.example/application/license/detach.php", postData, sign);
                        licenseDetachTask.execute();

                        // The log-out dialog closes immediately. The task's onPreExecute has
                        // already shown the blocking progress dialog by this point, since execute
                        // runs it synchronously on the main thread.
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });
        return view;
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        logOutLayout.setVisibility(((new PrefsStore(getActivity()).getString("email", "")).equals("")) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.exit(0);
    }

    /**
     * The class is inner rather than static so it can update the fragment's views and fields.
     * Order: onPreExecute on the main thread, then doInBackground on a worker thread, then
     * onPostExecute back on the main thread.
     */
    public class LicenseDetachTask extends AsyncTask<Void, Void, String> {
        String url;
        String signature;
        String requestBody;
        /**
         * Collects the response body. Each instance runs once, so the builder starts empty for
         * every request.
         */
        StringBuilder responseBuilder = new StringBuilder();

        public LicenseDetachTask(String url, String requestBody, String signature) {
            this.url = url;
            this.requestBody = requestBody;
            this.signature = signature;
        }

        /**
         * setDoOutput makes the connection send the body as a POST. Any exception while
         * connecting, writing or reading sets serverReachable to false and returns whatever was
         * collected, usually an empty string.
         */
        protected String sendDetachRequest(Void... voids) {
            try {
                // Send Post Request
                String postData = requestBody;
                URL url = new URL(this.url);
                URLConnection connection = url.openConnection();
                connection.setDoOutput(true);

                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(postData);
                writer.flush();

                // HTTP Response
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                // Lines are appended without separators, so a reply spread over several lines is
                // compared as one concatenated string.
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }
                serverReachable = true;
            } catch (Exception e) {
                serverReachable = false;
                e.printStackTrace();
            }
            return responseBuilder.toString();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return sendDetachRequest(voids);
        }

        /**
         * An empty response skips the license outcome entirely and falls through to the network
         * and server checks. Non-empty replies are matched against TokenHelper.md5 of a marker
         * joined to this request's signature, so a reply computed for another sign value fails
         * both matches.
         */
        protected void handleResponse(String response) {
            if (response.length() > 0) {
                String DONE = new TokenHelper().md5("DONE.*." + signature);
                String NO_LICENSE = new TokenHelper().md5("NO_LICENSE.*." + signature);
                if (DONE.equals(response)) {

                    // Setting data to sharedPreference
                    PrefsStore.Editor editor = new PrefsStore(getActivity()).edit();
                    // Clearing both keys and committing synchronously makes the visibility rule
                    // hide log-out on later checks too, not only through the direct hide below.
                    editor.putString("email", "");
                    editor.putString("android_ID", "");
                    editor.commit();

                    logOutLayout.setVisibility(View.GONE);

                    snackbar = TSnackbar.make(rootView, "لایسنس با موفقیت از دستگاه فعلی جدا شد", TSnackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F")); // Custom color
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text); // Getting reference of TextView
                    textView.setTextColor(Color.parseColor("#ff484638"));
                    textView.setMaxLines(4);
                    textView.setTypeface(fontTypeface);
                    // Pop the back stack

                    FragmentManager ft = getActivity().getFragmentManager();
                    // Pops entries from the activity's platform FragmentManager, not the support
                    // manager that hosts this fragment.
                    for (int i = 0; i < ft.getBackStackEntryCount(); i++)
                        ft.popBackStack();

                } else if (NO_LICENSE.equals(response)) {
                    snackbar = TSnackbar.make(rootView, "امکان جداسازی لایسنس از این دستگاه وجود ندارد. اگر از چندین دستگاه استفاده می‌کنید، باید لایسنس را از آخرین دستگاهی که لایسنس را روی آن فعال کرده‌اید جدا نمایید.", TSnackbar.LENGTH_LONG);
                    // Snackbar
                    snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F")); // Custom color
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#ff484638"));
                    textView.setMaxLines(5);
                    textView.setTypeface(fontTypeface);

                } else {
                    snackbar = TSnackbar.make(rootView, "مشکلی در سیستم جداسازی لایسنس وجود دارد. لطفاً موضوع را به اطلاع پشتیبانی برسانید", TSnackbar.LENGTH_LONG);
                    // Snackbar
                    snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F")); // Custom color
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#ff484638"));
                    textView.setMaxLines(4);
                    textView.setTypeface(fontTypeface);
                }

                snackbar.show();
            }

            // Closed on every path, after any outcome snackbar is shown.
            progressDialog.cancel();
            // Network Status
            if (!isNetworkAvailable()) {
                snackbar = TSnackbar.make(rootView, "خطا در اتصال اینترنت !", TSnackbar.LENGTH_SHORT);
                // Snackbar
                snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F")); // Custom color
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text); // Getting reference of TextView
                textView.setTextColor(Color.parseColor("#ff484638"));
                textView.setTypeface(fontTypeface);
                snackbar.show();
            } else {
                if (!serverReachable) {
                    snackbar = TSnackbar.make(rootView, "عدم ارتباط با سرور !", TSnackbar.LENGTH_SHORT);
                    // Snackbar
                    snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F")); // Custom color
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text); // Getting reference of TextView
                    textView.setTextColor(Color.parseColor("#ff484638"));
                    textView.setTypeface(fontTypeface);
                    snackbar.show();
                }
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // Runs on the main thread, so handleResponse may touch views and preferences safely.
            handleResponse(response);
        }

        @Override
        protected void onPreExecute() {
            // Shown on the main thread before the background request starts, which blocks input
            // until handleResponse cancels it.
            progressDialog.show();
        }

    }
}
