/*
 * Runs a license screen where three buttons and a text link each open a form dialog. Each form
 * checks the email, builds a per-request sign from the current time, POSTs the form to a license
 * server, and turns the reply into a snackbar message. A reply is recognised only by comparing it
 * with TokenHelper.md5 of a status word joined to that same sign, so it only matches the request
 * that carried that sign. The purchase path runs checkLicenseStatus, then requestPurchaseLicense,
 * which saves au, co and em, opens a chosen app on a payment page and calls
 * ExitActivity.exitApplication. When the screen resumes with au and em set, onResume calls
 * activateLicense and sets returnToMain, so leaving the screen later opens MainActivity.
 */
package ir.beldebex.popcorn.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.c_2;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.a.a.a.i;
import com.a.a.a.j;
import com.a.a.n;
import com.a.a.o;
import com.a.a.t;
import com.androidadvance.topsnackbar.TSnackbar;

import ir.beldebex.popcorn.CustomLib.EmailValidator;
import ir.beldebex.popcorn.CustomLib.TokenHelper;
import ir.beldebex.popcorn.R;
import ir.beldebex.popcorn.adapter.AppListAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request method and dialog callback works through the fields below, so onCreate must set
 * them before any button can fire.
 */
public class LicenseActivity extends c_2 {
	/**
	 * Tapping it does the same as the back key, so it follows the returnToMain rule in
	 * onBackPressed.
	 */
	LinearLayout closeLayout;
	/**
	 * Loaded once in onCreate and applied to the text of every snackbar.
	 */
	Typeface fontTypeface;
	/**
	 * Anchor for every snackbar. It comes from the activity window, not from the form dialogs that
	 * are cancelled around each message.
	 */
	View rootView;
	/**
	 * Shown when a request method starts and cancelled by its reply, error or offline handling.
	 * requestPurchaseLicense does not show it, because it runs while checkLicenseStatus has left
	 * it up.
	 */
	a.a.a.b_2 loadingDialog;
	Button purchaseButton;
	Button reActiveButton;
	Button redeemButton;
	TextView failActiveText;
	/**
	 * Starts false and is only set true in onResume when a pending purchase is found. Once set,
	 * onBackPressed opens MainActivity instead of doing the default back.
	 */
	boolean returnToMain = false;

	/**
	 * Holds the most recent message. Each new message overwrites it, and onBackPressed dismisses
	 * whichever one is current.
	 */
	TSnackbar snackbar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call and
		// the fullscreen flags come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_licenese);
		closeLayout = (LinearLayout) findViewById(R.id.linearLayout_closeLicenseFragment);
		closeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		fontTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/iran_sans_mobile.ttf");
		rootView = getWindow().getDecorView().getRootView();

		// Built once and reused by every request instead of being created per call.
		loadingDialog = new a.a.a.b_2.a_2(this)
				.c(100)
				.a(Color.WHITE)
				.b(Color.DKGRAY)
				.a();
		// The user cannot dismiss it, so while a request is in flight the screen stays blocked
		// until code cancels it.
		loadingDialog.setCancelable(false);

		purchaseButton = (Button) findViewById(R.id.button_purchase);
		reActiveButton = (Button) findViewById(R.id.button_reActive);
		redeemButton = (Button) findViewById(R.id.button_redeem);
		failActiveText = (TextView) findViewById(R.id.textView_failActive);

		// Purchase flow: the email and a code go to checkLicenseStatus, which moves on to payment
		// only when the server says this email has no license.
		purchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A new Dialog is built on every tap, so text typed into an earlier, cancelled
				// form is not kept.
				final Dialog dialog = new Dialog(LicenseActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_purchase);
				// The dialog fills the width and wraps its content height; the transparent
				// background removes the default window background behind the layout.
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

				final EditText editText_email = (EditText) dialog.findViewById(R.id.editText_email);
				final EditText editText_code = (EditText) dialog.findViewById(R.id.editText_code);

				Button button_purchase = (Button) dialog.findViewById(R.id.button_purchase);
				button_purchase.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Only the email is validated. The code field is sent exactly as typed,
						// even when it is empty.
						if (new EmailValidator().isValid(editText_email.getText().toString())) {
							String timeMillis;
							TokenHelper tokenHelper = new TokenHelper();
							// The sign is TokenHelper.hash of the current epoch milliseconds. It
							// is sent as sign and is also used to build the hashes the reply is
							// compared with, so it has to stay the same value for the whole
							// exchange.
							timeMillis = tokenHelper.hash(String.valueOf(new Date().getTime()));
							checkLicenseStatus("https://sub.license-server.example/application/license/has-license.php", timeMillis, editText_email.getText().toString(), editText_code.getText().toString(), dialog);
						} else {
							// On an invalid email the form is cancelled before the warning shows,
							// so the user must tap the button again to retry.
							snackbar = TSnackbar.make(rootView, "لطفاً ایمیل معتبری وارد کنید", TSnackbar.LENGTH_SHORT);
							snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
							TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
							textView.setTextColor(Color.parseColor("#ff484638"));
							textView.setTypeface(fontTypeface);
							dialog.cancel();
							snackbar.show();
						}
					}
				});
				dialog.show();
			}
		});

		// Re-activation flow: only an email is collected, and it is sent to reactivateLicense.
		reActiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(LicenseActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_re_active);
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

				final EditText editText_email = (EditText) dialog.findViewById(R.id.editText_email);
				Button button_reActive = (Button) dialog.findViewById(R.id.button_reActive);
				button_reActive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Same email check and sign derivation as the purchase form; the sign is
						// made fresh on each tap.
						if (new EmailValidator().isValid(editText_email.getText().toString())) {
							String timeMillis;
							TokenHelper tokenHelper = new TokenHelper();
							timeMillis = tokenHelper.hash(String.valueOf(new Date().getTime()));
							reactivateLicense("https://sub.license-server.example/application/license/reactive.php", timeMillis, editText_email.getText().toString(), dialog);
						} else {
							snackbar = TSnackbar.make(rootView, "لطفاً ایمیل معتبری وارد کنید", TSnackbar.LENGTH_SHORT);
							snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
							TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
							textView.setTextColor(Color.parseColor("#ff484638"));
							textView.setTypeface(fontTypeface);
							dialog.cancel();
							snackbar.show();
						}
					}
				});
				dialog.show();
			}
		});

		// Redeem flow: the email and a code go to redeemLicense. As with purchase, only the email
		// is checked before sending.
		redeemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(LicenseActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_redeem);
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

				final EditText editText_email = (EditText) dialog.findViewById(R.id.editText_email);
				final EditText editText_code = (EditText) dialog.findViewById(R.id.editText_code);
				Button button_redeem = (Button) dialog.findViewById(R.id.button_redeem);
				button_redeem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (new EmailValidator().isValid(editText_email.getText().toString())) {
							String timeMillis;
							TokenHelper tokenHelper = new TokenHelper();
							timeMillis = tokenHelper.hash(String.valueOf(new Date().getTime()));
							redeemLicense("https://sub.license-server.example/application/license/redeem.php", timeMillis, editText_email.getText().toString(), editText_code.getText().toString(), dialog);
						} else {
							snackbar = TSnackbar.make(rootView, "لطفاً ایمیل معتبری وارد کنید", TSnackbar.LENGTH_SHORT);
							snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
							TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
							textView.setTextColor(Color.parseColor("#ff484638"));
							textView.setTypeface(fontTypeface);
							dialog.cancel();
							snackbar.show();
						}
					}
				});
				dialog.show();
			}
		});

		// The failure-report form needs a valid email and four card digits before
		// reportLicenseProblem is called.
		failActiveText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(LicenseActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_fail_active);
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

				final EditText editText_email = (EditText) dialog.findViewById(R.id.editText_email);
				final EditText editText_cardNumber = (EditText) dialog.findViewById(R.id.editText_cardNumber);
				// Replacing the filters array drops any filters set in the layout. With the cap at
				// 4 characters, the >= 4 check below passes only for exactly 4: for example 123 is
				// rejected, and a fifth digit cannot be typed.
				editText_cardNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
				LinearLayout linearLayout_tracking = (LinearLayout) dialog.findViewById(R.id.linearLayout_tracking);
				LinearLayout linearLayout_back = (LinearLayout) dialog.findViewById(R.id.linearLayout_back);
				LinearLayout left = (LinearLayout) dialog.findViewById(R.id.left);
				LinearLayout right = (LinearLayout) dialog.findViewById(R.id.right);

				// left, right and linearLayout_back all just dismiss the form without sending
				// anything.
				left.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});

				right.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});

				linearLayout_back.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});

				linearLayout_tracking.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (new EmailValidator().isValid(editText_email.getText().toString())) {
							// The card length is checked only after the email, so an invalid email
							// always gets the email warning, even when the card field is short
							// too.
							if (editText_cardNumber.getText().toString().length() >= 4) {
								String timeMillis;
								TokenHelper tokenHelper = new TokenHelper();
								timeMillis = tokenHelper.hash(String.valueOf(new Date().getTime()));
								reportLicenseProblem("https://sub.license-server.example/application/license/problem.php", timeMillis, editText_email.getText().toString(), editText_cardNumber.getText().toString(), dialog);
							} else {
								// Short card input closes the form in the same way as a bad email,
								// so the user has to reopen it.
								snackbar = TSnackbar.make(rootView, "لطفاً ۴ رقم را به درستی وارد کنید", TSnackbar.LENGTH_SHORT);
								snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
								TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
								textView.setTextColor(Color.parseColor("#ff484638"));
								textView.setTypeface(fontTypeface);
								dialog.cancel();
								snackbar.show();
							}
						} else {
							snackbar = TSnackbar.make(rootView, "لطفاً ایمیل معتبری وارد کنید", TSnackbar.LENGTH_SHORT);
							snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
							TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
							textView.setTextColor(Color.parseColor("#ff484638"));
							textView.setTypeface(fontTypeface);
							dialog.cancel();
							snackbar.show();
						}
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * Upper-cases the first letter at the start and the first letter after any whitespace, and
	 * leaves every other character as it is. A non-letter does not clear the pending flag, so "4g
	 * phone" becomes "4G Phone" and "x1 mini" becomes "X1 Mini". Null or empty input is returned
	 * unchanged.
	 */
	private static String capitalizeWords(String string) {
		if (TextUtils.isEmpty(string)) {
			return string;
		}
		char[] array = string.toCharArray();
		StringBuilder builder = new StringBuilder();
		boolean flag = true;
		for (char c : array) {
			// flag is true at the start and after whitespace; it is cleared only once a letter has
			// been upper-cased.
			if (flag && Character.isLetter(c)) {
				builder.append(Character.toUpperCase(c));
				flag = false;
			} else {
				if (Character.isWhitespace(c)) {
					flag = true;
				}
				builder.append(c);
			}
		}
		return builder.toString();
	}

	/**
	 * Avoids repeating the maker when the model already starts with it. For example, maker "acme"
	 * with model "acme x1" gives "Acme X1". Model "Z5 mini" gives "Acme Z5 mini", where only the
	 * maker is capitalised.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalizeWords(model);
		} else {
			return capitalizeWords(manufacturer) + " " + model;
		}
	}


	/**
	 * Runs on every resume, including the first one. A non-empty au and em are the values
	 * requestPurchaseLicense stores, so activation is sent again on each resume until
	 * activateLicense clears those keys.
	 */
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String auth = sharedPreferences.getString("au", "");
		String email = sharedPreferences.getString("em", "");
		String code = sharedPreferences.getString("co", "");
		// An empty string stands for a missing key, which matches how activateLicense blanks the
		// keys. co is not required and may be empty.
		if (!auth.equals("") && !email.equals("")) {

			// Set before the request so that both the delayed close after success and the user's
			// back key go to MainActivity.
			returnToMain = true;
			String timeMillis;
			TokenHelper tokenHelper = new TokenHelper();
			timeMillis = tokenHelper.hash(String.valueOf(new Date().getTime()));
			activateLicense("https://sub.license-server.example/application/license/new-license.php", timeMillis, email, code, auth);
		}
	}


	/**
	 * Returns true whenever the system reports any active network. It does not test whether the
	 * server is reachable, so a request can still end in the error listener.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null;
	}

	/**
	 * Sends the failure report and expects a JSON reply whose type field equals one of three
	 * hashes built from the sign. The reply's message field is shown as sent, on up to four lines.
	 * On the OK type the email and device ID are saved and the screen closes after 2001 ms;
	 * REACTIVE and NOK only show the message.
	 */
	void reportLicenseProblem(final String request_url, final String timeMillis,
							  final String email, final String cardNumber, final Dialog dialog) {
		// Shown before the network check, which cancels it again when the device is offline.
		loadingDialog.show();

		// Instantiate the RequestQueue.
		final n queue = j.a(this);
		final i stringRequest = new i(1, // POST
				request_url,
				new o.b_2<String>() {
					@Override
					public void a(String response) {
						if (response.length() > 0) {
							TokenHelper tokenHelper = new TokenHelper();
							// Each expected value is md5 of a status word, the separator .*. and
							// the sign. A fresh TokenHelper is made for each one.
							String okHash = tokenHelper.md5("OK.*." + timeMillis);
							tokenHelper = new TokenHelper();
							String reactiveHash = tokenHelper.md5("REACTIVE.*." + timeMillis);
							tokenHelper = new TokenHelper();
							String nokHash = tokenHelper.md5("NOK.*." + timeMillis);
							try {
								// A body that is not JSON, or has no type field, throws
								// JSONException. The exception is printed, and then loadingDialog
								// is cancelled below.
								JSONObject jsonObject = new JSONObject(response);

								if (jsonObject.getString("type").equals(okHash)) {
									snackbar = TSnackbar.make(rootView, jsonObject.getString("message"), TSnackbar.LENGTH_LONG);
									snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
									TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
									textView.setTextColor(Color.parseColor("#ff484638"));
									textView.setTypeface(fontTypeface);
									// Server messages can be long, so the snackbar text is allowed
									// up to four lines.
									textView.setMaxLines(4);
									dialog.cancel();
									snackbar.show();

									// The email saved is read from default preferences under
									// email, falling back to the form value. It is written with
									// the device's ANDROID_ID through the editor returned by
									// sp.a().
									SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
									com.b.a.a.a_2 sp = new com.b.a.a.a_2(LicenseActivity.this);
									com.b.a.a.a_2.a_3 sp_editor = sp.a();
									sp_editor.putString("email", sharedPreferences.getString("email", email));
									sp_editor.putString("android_ID", Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
									sp_editor.commit();



									loadingDialog.cancel();
									// onBackPressed runs 2001 ms later, so the message is on
									// screen before the screen closes.
									new Handler().postDelayed(
											new Runnable() {
												public void run() {
													onBackPressed();
												}
											}, 2001);

								} else if (jsonObject.getString("type").equals(reactiveHash)) {
									// REACTIVE and NOK differ from OK only in that they save
									// nothing and do not close the screen.
									snackbar = TSnackbar.make(rootView, jsonObject.getString("message"), TSnackbar.LENGTH_LONG);
									snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
									TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
									textView.setTextColor(Color.parseColor("#ff484638"));
									textView.setTypeface(fontTypeface);
									textView.setMaxLines(4);
									dialog.cancel();
									snackbar.show();
								} else if (jsonObject.getString("type").equals(nokHash)) {
									snackbar = TSnackbar.make(rootView, jsonObject.getString("message"), TSnackbar.LENGTH_LONG);
									snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
									TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
									textView.setTextColor(Color.parseColor("#ff484638"));
									textView.setTypeface(fontTypeface);
									textView.setMaxLines(4);
									dialog.cancel();
									snackbar.show();
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Runs for any body, whether or not its type matched, and also after a
							// JSON failure.
							loadingDialog.cancel();
						}
					}
				}, new o.a_2() {
			@Override
			public void a(t error) {
				loadingDialog.cancel();
				snackbar = TSnackbar.make(rootView, "عدم ارتباط با سرور !", TSnackbar.LENGTH_SHORT);
				snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
				TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
				textView.setTextColor(Color.parseColor("#ff484638"));
				textView.setTypeface(fontTypeface);
				dialog.cancel();
				snackbar.show();
			}
		}) {
			@Override
			protected Map<String, String> n() {
				Map<String, String> params = new HashMap<>();
				params.put("appName", "popcorn");
				params.put("email", email);
				params.put("bundle", "ir.beldebex.popcorn");
				params.put("deviceName", getDeviceName());
				params.put("deviceModel", getDeviceName());
				params.put("systemVersion", String.valueOf(Build.VERSION.RELEASE));
				params.put("uuid", Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
				params.put("cardNumber", cardNumber);
				params.put("sign", timeMillis);
				TokenHelper tokenHelper = new TokenHelper();
				String token = tokenHelper.hashJoined(email, timeMillis);
				params.put("token", token);
				return params;
			}


			@Override
			public void b(t error) {
				if (null != error.a) {
					int statusCode = error.a.a;
					if (301 == statusCode || statusCode == 302 || statusCode == 303 || statusCode == 307) {

						//Obtain new redirect location from Response Header!
						String url = error.a.c.get("Location");
						// The re-issued call gets its own queue from j.a and shows loadingDialog
						// again.
						queue.b();
						//Repeat the request by new location!
						reportLicenseProblem(url, timeMillis, email, cardNumber, dialog);
						return;
					}
				}
				super.b(error);
			}
		};

		stringRequest.a(new com.a.a.d(
				15000, //15 seconds
				0, //no retries
				1f)); // no backoff

		// The request is built first but is only queued when a network is active. When offline,
		// the form and loadingDialog are closed and a connection warning is shown instead.
		if (!isNetworkAvailable()) { // network not available
			snackbar = TSnackbar.make(rootView, "خطا در اتصال اینترنت !", TSnackbar.LENGTH_SHORT);
			snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
			TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
			textView.setTextColor(Color.parseColor("#ff484638"));
			textView.setTypeface(fontTypeface);
			dialog.cancel();
			loadingDialog.cancel();
			snackbar.show();

		} else {
			// Add the request to the RequestQueue.
			queue.a(stringRequest);
		}


	}

	/**
	 * Sends the email and redeem code. The reply is a bare string, compared with md5 of
	 * HAS_LICENSE, SUBMITTED or INVALID_CODE joined to the sign. SUBMITTED saves the email and
	 * device ID and closes the screen after 2001 ms. HAS_LICENSE and INVALID_CODE go to the shared
	 * lines after the if chain, which close both dialogs and show the message.
	 */
	void redeemLicense(final String request_url, final String timeMillis,
					   final String email, final String redeemCode, final Dialog dialog) {

		loadingDialog.show();
		// Instantiate the RequestQueue.
		final n queue = j.a(this);
		final i stringRequest = new i(1, // POST
				request_url,
				new o.b_2<String>() {
					@Override
					public void a(String response) {
						if (response.length() > 0) {
							TokenHelper tokenHelper = new TokenHelper();
							String submittedHash = tokenHelper.md5("SUBMITTED.*." + timeMillis);
							tokenHelper = new TokenHelper();
							String invalidCodeeHash = tokenHelper.md5("INVALID_CODE.*." + timeMillis);
							tokenHelper = new TokenHelper();
							String hasLicenseHash = tokenHelper.md5("HAS_LICENSE.*." + timeMillis);


							// The HAS_LICENSE and INVALID_CODE branches only prepare the snackbar;
							// it is shown by the shared lines after the if chain.
							if (response.equals(hasLicenseHash)) {

								snackbar = TSnackbar.make(rootView, "برای این ایمیل لایسنس پیش از این خریداری شده است. برای بازیابی لایسنس، روی گزینه Re-Active تپ کنید.", TSnackbar.LENGTH_LONG);
								snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
								TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
								textView.setTextColor(Color.parseColor("#ff484638"));
								textView.setTypeface(fontTypeface);
								textView.setMaxLines(4);


							} else if (response.equals(submittedHash)) {


								snackbar = TSnackbar.make(rootView, "اپلیکیشن با موفقیت فعال شد", TSnackbar.LENGTH_SHORT);
								snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
								TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
								textView.setTextColor(Color.parseColor("#ff484638"));
								textView.setTypeface(fontTypeface);

								dialog.cancel();
								loadingDialog.cancel();
								snackbar.show();

								SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								com.b.a.a.a_2 sp = new com.b.a.a.a_2(LicenseActivity.this);
								com.b.a.a.a_2.a_3 sp_editor = sp.a();
								// Unlike reportLicenseProblem, the email saved here is read from
								// the em key, with the form email as the fallback.
								sp_editor.putString("email", sharedPreferences.getString("em", email));
								sp_editor.putString("android_ID", Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
								sp_editor.commit();
								new Handler().postDelayed(
										new Runnable() {
											public void run() {
												onBackPressed();
											}
										}, 2001);
								// Returning skips the shared lines below, which would otherwise
								// cancel and show a second time.
								return;

							} else if (response.equals(invalidCodeeHash)) {


								snackbar = TSnackbar.make(rootView, "کد وارد شده معتبر نیست", TSnackbar.LENGTH_LONG);
								snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
								TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
								textView.setTextColor(Color.parseColor("#ff484638"));
								textView.setTypeface(fontTypeface);

							} else {
								// A reply that matches no hash returns here without showing
								// anything.
								return;
							}
							// Shared ending for HAS_LICENSE and INVALID_CODE.
							dialog.cancel();
							loadingDialog.cancel();
							snackbar.show();
						}
					}
				}, new o.a_2() {
			@Override
			public void a(t error) {
				loadingDialog.cancel();
				snackbar = TSnackbar.make(rootView, "عدم ارتباط با سرور !", TSnackbar.LENGTH_SHORT);
				snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
				TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
				textView.setTextColor(Color.parseColor("#ff484638"));
				textView.setTypeface(fontTypeface);
				dialog.cancel();
				snackbar.show();
			}
		}) {
			@Override
			protected Map<String, String> n() {
				// Sends the same device fields as the report request plus os and redeemCode, and
				// no cardNumber.
				Map<String, String> params = new HashMap<>();
				params.put("appName", "popcorn");
				params.put("email", email);
				params.put("bundle", "ir.beldebex.popcorn");
				params.put("deviceName", getDeviceName());
				params.put("deviceModel", getDeviceName());
				params.put("systemVersion", String.valueOf(Build.VERSION.RELEASE));
				params.put("os", "android");
				params.put("redeemCode", redeemCode);
				params.put("uuid", Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
				params.put("sign", timeMillis);
				TokenHelper tokenHelper = new TokenHelper();
				String token = tokenHelper.hashJoined(email, timeMillis);
				params.put("token", token);
				return params;
			}


			@Override
			public void b(t error) {
				if (null != error.a) {
					int statusCode = error.a.a;
					if (301 == statusCode || statusCode == 302 || statusCode == 303 || statusCode == 307) {

						//Obtain new redirect location from Response Header!
						String url = error.a.c.get("Location");
						queue.b();
						//Repeat the request by new location!
						redeemLicense(url, timeMillis, email, redeemCode, dialog);
						return;
					}
				}
				super.b(error);
			}
		};

		stringRequest.a(new com.a.a.d(
				15000, //15 seconds
				0, //no retries
				1f)); // no backoff

		if (!isNetworkAvailable()) { // network not available
			snackbar = TSnackbar.make(rootView, "خطا در اتصال اینترنت !", TSnackbar.LENGTH_SHORT);
			snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
			TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
			textView.setTextColor(Color.parseColor("#ff484638"));
			textView.setTypeface(fontTypeface);
			dialog.cancel();
			loadingDialog.cancel();
			snackbar.show();

		} else {
			// Add the request to the RequestQueue.
			queue.a(stringRequest);
		}


	}

	/**
	 * Asks the server to re-activate the license for an email on this device. Replies are md5 of
	 * IS_SUBMITTED, SUBMITTED, NO_LICENSE or CAN_USE joined to the sign. Only CAN_USE saves the
	 * email and device ID and closes the screen. The two submitted replies show a long message
	 * through the shared lines after the if chain, and NO_LICENSE shows its message inside its own
	 * branch.
	 */
	void reactivateLicense(final String request_url, final String timeMillis, final String email, final Dialog dialog) {
		loadingDialog.show();
		// Instantiate the RequestQueue.
		final n queue = j.a(this);
		final i stringRequest = new i(1, // POST
				request_url,
				new o.b_2<String>() {
					@Override
					public void a(String response) {
						if (response.length() > 0) {
							TokenHelper tokenHelper = new TokenHelper();
							String isSubmittedHash = tokenHelper.md5("IS_SUBMITTED.*." + timeMillis);
							tokenHelper = new TokenHelper();
							String submittedHash = tokenHelper.md5("SUBMITTED.*." + timeMillis);
							tokenHelper = new TokenHelper();
							String noLicenseeHash = tokenHelper.md5("NO_LICENSE.*." + timeMillis);
							tokenHelper = new TokenHelper();
							String canUseHash = tokenHelper.md5("CAN_USE.*." + timeMillis);
							// SUBMITTED and IS_SUBMITTED fall through to the shared lines after
							// the if chain; the other two matches return early.
							if (response.equals(submittedHash)) {


								snackbar = TSnackbar.make(rootView, "درخواست ری اکتیو از سمت دستگاهتان ارسال شد.در صورت تایید درخواست نوتیفیکشن تایید فعالسازی دوباره را دریافت خواهید کرد.", TSnackbar.LENGTH_LONG);
								snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
								TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
								textView.setTextColor(Color.parseColor("#ff484638"));
								textView.setTypeface(fontTypeface);
								textView.setMaxLines(4);

							} else if (response.equals(isSubmittedHash)) {


								snackbar = TSnackbar.make(rootView, "درخواست ری اکتیو شما پیش از این ثبت شده است. درصورت تایید درخواست، نوتیفیکشن تایید فعالسازی دوباره را دریافت خواهید کرد.", TSnackbar.LENGTH_LONG);
								snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
								TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
								textView.setTextColor(Color.parseColor("#ff484638"));
								textView.setTypeface(fontTypeface);
								textView.setMaxLines(4);


							} else if (response.equals(noLicenseeHash)) {

								snackbar = TSnackbar.make(rootView, "لایسنسی برای این ایمیل خریداری نشده است", TSnackbar.LENGTH_LONG);
								snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
								TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
								textView.setTextColor(Color.parseColor("#ff484638"));
								textView.setTypeface(fontTypeface);
								dialog.cancel();
								loadingDialog.cancel();
								snackbar.show();
								// This branch has already cancelled the dialogs and shown its
								// message, so it returns before the shared lines.
								return;

							} else if (response.equals(canUseHash)) {

								snackbar = TSnackbar.make(rootView, "اپلیکیشن با موفقیت فعال شد", TSnackbar.LENGTH_SHORT);
								snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
								TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
								textView.setTextColor(Color.parseColor("#ff484638"));
								textView.setTypeface(fontTypeface);

								dialog.cancel();

								snackbar.show();

								// Same saving step as reportLicenseProblem: email comes from the
								// email key with the form value as the fallback, plus the device
								// ID.
								SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								com.b.a.a.a_2 sp = new com.b.a.a.a_2(LicenseActivity.this);
								com.b.a.a.a_2.a_3 sp_editor = sp.a();
								sp_editor.putString("email", sharedPreferences.getString("email", email));
								sp_editor.putString("android_ID", Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
								sp_editor.commit();



								loadingDialog.cancel();
								new Handler().postDelayed(
										new Runnable() {
											public void run() {
												onBackPressed();
											}
										}, 2001);
								return;
							} else {
								return;
							}
							// Reached only by the two submitted replies.
							dialog.cancel();
							loadingDialog.cancel();
							snackbar.show();
						}
					}
				}, new o.a_2() {
			@Override
			public void a(t error) {
				loadingDialog.cancel();
				snackbar = TSnackbar.make(rootView, "عدم ارتباط با سرور !", TSnackbar.LENGTH_SHORT);
				snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
				TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
				textView.setTextColor(Color.parseColor("#ff484638"));
				textView.setTypeface(fontTypeface);
				dialog.cancel();
				snackbar.show();
			}
		}) {
			@Override
			protected Map<String, String> n() {
				Map<String, String> params = new HashMap<>();
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String deviceToken = sharedPreferences.getString("OneSignalUserID", "");
				params.put("appName", "popcorn");
				params.put("email", email);
				params.put("bundle", "ir.beldebex.popcorn");
				params.put("deviceName", getDeviceName());
				params.put("deviceModel", getDeviceName());
				params.put("systemVersion", String.valueOf(Build.VERSION.RELEASE));
				params.put("deviceToken", deviceToken);
				params.put("os", "android");
				params.put("uuid", Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
				params.put("sign", timeMillis);
				TokenHelper tokenHelper = new TokenHelper();
				String token = tokenHelper.hashJoined(email, timeMillis);
				params.put("token", token);
				return params;
			}


			@Override
			public void b(t error) {
				if (null != error.a) {
					int statusCode = error.a.a;
					if (301 == statusCode || statusCode == 302 || statusCode == 303 || statusCode == 307) {

						//Obtain new redirect location from Response Header!
						String url = error.a.c.get("Location");
						queue.b();
						//Repeat the request by new location!
						reactivateLicense(url, timeMillis, email, dialog);
						return;
					}
				}
				super.b(error);
			}
		};

		stringRequest.a(new com.a.a.d(
				15000, //15 seconds
				0, //no retries
				1f)); // no backoff

		if (!isNetworkAvailable()) { // network not available
			snackbar = TSnackbar.make(rootView, "خطا در اتصال اینترنت !", TSnackbar.LENGTH_SHORT);
			snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
			TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
			textView.setTextColor(Color.parseColor("#ff484638"));
			textView.setTypeface(fontTypeface);
			dialog.cancel();
			loadingDialog.cancel();
			snackbar.show();

		} else {
			// Add the request to the RequestQueue.
			queue.a(stringRequest);
		}


	}

	/**
	 * Completes a purchase using the au, co and em values that onResume read. There is no form
	 * dialog, so errors only show a snackbar. SUBMITTED copies em into the sp store together with
	 * the device ID, then blanks au, co and em so onResume will not send again. PURCHASE_INVALID
	 * blanks them as well. Any other reply leaves them set, so the next resume sends the request
	 * again.
	 */
	void activateLicense(final String request_url, final String timeMillis, final String email, final String code, final String au) {
		loadingDialog.show();

		// Instantiate the RequestQueue.
		final n queue = j.a(this);
		final i stringRequest = new i(1, // POST
				request_url,
				new o.b_2<String>() {
					@Override
					public void a(String response) {
						if (response.length() > 0) {
							TokenHelper tokenHelper = new TokenHelper();
							String submittedHash = tokenHelper.md5("SUBMITTED.*." + timeMillis);
							tokenHelper = new TokenHelper();
							String purchaseInvalidHash = tokenHelper.md5("PURCHASE_INVALID.*." + timeMillis);

							if (response.equals(submittedHash)) {

								snackbar = TSnackbar.make(rootView, "لایسنس با موفقیت خریداری شد", TSnackbar.LENGTH_SHORT);
								snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
								TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
								textView.setTextColor(Color.parseColor("#ff484638"));
								textView.setTypeface(fontTypeface);
								loadingDialog.cancel();
								snackbar.show();

								SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								com.b.a.a.a_2 sp = new com.b.a.a.a_2(LicenseActivity.this);
								com.b.a.a.a_2.a_3 sp_editor = sp.a();
								// em has to be read here, before the block below blanks it; doing
								// these steps the other way round would store an empty email.
								sp_editor.putString("email", sharedPreferences.getString("em", ""));
								sp_editor.putString("android_ID", Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
								sp_editor.apply();

								// Blanking the keys instead of removing them is enough, because
								// onResume treats an empty value as missing.
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("au", "");
								editor.putString("co", "");
								editor.putString("em", "");
								editor.apply();

								// returnToMain is already true from onResume, so this delayed back
								// opens MainActivity.
								new Handler().postDelayed(
										new Runnable() {
											public void run() {
												onBackPressed();
											}
										}, 2001);

							} else if (response.equals(purchaseInvalidHash)) {

								snackbar = TSnackbar.make(rootView, "خرید لایسنس اپلیکیشن با خطا مواجه شد", TSnackbar.LENGTH_SHORT);
								snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
								TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
								textView.setTextColor(Color.parseColor("#ff484638"));
								textView.setTypeface(fontTypeface);
								loadingDialog.cancel();
								snackbar.show();

								// After a failed purchase the pending values are dropped, so the
								// failure is not sent again on later resumes.
								SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("au", "");
								editor.putString("co", "");
								editor.putString("em", "");
								editor.apply();
								return;
							}


						}


					}
				}, new o.a_2() {
			@Override
			public void a(t error) {
				loadingDialog.cancel();
				snackbar = TSnackbar.make(rootView, "عدم ارتباط با سرور !", TSnackbar.LENGTH_SHORT);
				snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
				TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
				textView.setTextColor(Color.parseColor("#ff484638"));
				textView.setTypeface(fontTypeface);
				snackbar.show();
			}
		}) {
			@Override
			protected Map<String, String> n() {
				Map<String, String> params = new HashMap<>();
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				params.put("appName", "popcorn");
				params.put("email", email);
				params.put("bundle", "ir.beldebex.popcorn");
				params.put("deviceName", getDeviceName());
				params.put("deviceModel", getDeviceName());
				params.put("systemVersion", String.valueOf(Build.VERSION.RELEASE));
				params.put("auth", au);
				params.put("partner", code);
				params.put("os", "android");
				params.put("uuid", Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
				params.put("sign", timeMillis);
				TokenHelper tokenHelper = new TokenHelper();
				String token = tokenHelper.hashJoined(email, timeMillis);
				params.put("token", token);
				return params;
			}


			@Override
			public void b(t error) {
				if (null != error.a) {
					int statusCode = error.a.a;
					if (301 == statusCode || statusCode == 302 || statusCode == 303 || statusCode == 307) {

						//Obtain new redirect location from Response Header!
						String url = error.a.c.get("Location");
						queue.b();
						//Repeat the request by new location!
						activateLicense(url, timeMillis, email, code, au);
						return;
					}
				}

				super.b(error);
			}
		};

		stringRequest.a(new com.a.a.d(
				15000, //15 seconds
				0, //no retries
				1f)); // no backoff

		if (!isNetworkAvailable()) { // network not available
			snackbar = TSnackbar.make(rootView, "خطا در اتصال اینترنت !", TSnackbar.LENGTH_SHORT);
			snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
			TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
			textView.setTextColor(Color.parseColor("#ff484638"));
			textView.setTypeface(fontTypeface);
			loadingDialog.cancel();
			snackbar.show();

		} else {
			// Add the request to the RequestQueue.
			queue.a(stringRequest);
		}


	}

	/**
	 * First step of a purchase. Sends only appName, email, sign and token, then compares the reply
	 * with md5 of YES or NO joined to the sign. YES means the email already has a license, so the
	 * user is told to use Re-Active. NO passes the code and form on to requestPurchaseLicense.
	 */
	void checkLicenseStatus(final String request_url, final String timeMillis, final String email, final String code, final Dialog dialog) {
		loadingDialog.show();
		// Instantiate the RequestQueue.
		final n queue = j.a(this);
		final i stringRequest = new i(1, // POST
				request_url,
				new o.b_2<String>() {
					@Override
					public void a(String response) {
						// the server answers with a hash of the status and the sign
						TokenHelper tokenHelper = new TokenHelper();
						String yesHash = tokenHelper.md5("YES.*." + timeMillis);
						tokenHelper = new TokenHelper();
						String noHash = tokenHelper.md5("NO.*." + timeMillis);


						// This handler has no empty-body check. An empty or unknown reply reaches
						// the two cancel calls at the end.
						if (yesHash.equals(response)) {

							snackbar = TSnackbar.make(rootView, "برای این ایمیل لایسنس پیش از این خریداری شده است. برای بازیابی لایسنس، روی گزینه Re-Active تپ کنید.", TSnackbar.LENGTH_LONG);
							snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
							TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
							textView.setTextColor(Color.parseColor("#ff484638"));
							textView.setTypeface(fontTypeface);
							textView.setMaxLines(4);
							dialog.cancel();
							loadingDialog.cancel();
							snackbar.show();
							return;
						} else if (noHash.equals(response)) {
							// loadingDialog and the purchase form are left open here.
							// requestPurchaseLicense cancels loadingDialog when its reply, its
							// error, or the offline check ends the request.
							requestPurchaseLicense("https://sub.license-server.example/application/payment/request.php", email, code, dialog);
							return;
						}
						// Reached only by replies that match neither hash.
						dialog.cancel();
						loadingDialog.cancel();
					}
				}, new o.a_2() {
			@Override
			public void a(t error) {
				loadingDialog.cancel();
				snackbar = TSnackbar.make(rootView, "عدم ارتباط با سرور !", TSnackbar.LENGTH_SHORT);
				snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
				TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
				textView.setTextColor(Color.parseColor("#ff484638"));
				textView.setTypeface(fontTypeface);
				dialog.cancel();
				snackbar.show();
			}
		}) {
			@Override
			protected Map<String, String> n() {
				Map<String, String> params = new HashMap<>();
				params.put("appName", "popcorn");
				params.put("email", email);
				params.put("sign", timeMillis);
				TokenHelper tokenHelper = new TokenHelper();
				String token = tokenHelper.hashJoined(email, timeMillis);
				params.put("token", token);
				return params;
			}


			@Override
			public void b(t error) {
				if (null != error.a) {
					int statusCode = error.a.a;
					if (301 == statusCode || statusCode == 302 || statusCode == 303 || statusCode == 307) {

						//Obtain new redirect location from Response Header!
						String url = error.a.c.get("Location");
						queue.b();
						//Repeat the request by new location!
						checkLicenseStatus(url, timeMillis, email, code, dialog);
						return;
					}
				}
				super.b(error);
			}
		};

		stringRequest.a(new com.a.a.d(
				15000, //15 seconds
				0, //no retries
				1f)); // no backoff

		if (!isNetworkAvailable()) { // network not available
			snackbar = TSnackbar.make(rootView, "خطا در اتصال اینترنت !", TSnackbar.LENGTH_SHORT);
			snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
			TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
			textView.setTextColor(Color.parseColor("#ff484638"));
			textView.setTypeface(fontTypeface);
			dialog.cancel();
			loadingDialog.cancel();
			snackbar.show();

		} else {
			// Add the request to the RequestQueue.
			queue.a(stringRequest);
		}


	}

	/**
	 * Gets a payment reference from the server, stores it with the code and email, and opens a
	 * payment page in an app the user picks. It does not show loadingDialog itself, because
	 * checkLicenseStatus leaves it showing; the handlers below cancel it.
	 */
	void requestPurchaseLicense(final String request_url, final String email, final String code, final Dialog dialog) {
		// Instantiate the RequestQueue.
		final n queue = j.a(this);
		final i stringRequest = new i(1, // POST
				request_url,
				new o.b_2<String>() {
					@Override
					public void a(String response) {
						// A non-empty body is taken as the reference. An empty body only cancels
						// loadingDialog.
						if (response.length() > 0) {
							SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							SharedPreferences.Editor editor = sharedPreferences.edit();
							// Saved before any app is opened, so a later onResume of this activity
							// finds au and em and sends activateLicense.
							editor.putString("au", response);
							editor.putString("co", code);
							editor.putString("em", email);
							editor.apply();
							// The page address carries the reference as au, the fixed name popcorn
							// and the code. For example, reply R and code C give
							// ...?au=R&name=popcorn&code=C.
							String url = "https://sub.license-server.example/application/payment/pay.php?au=" + response + "&name=popcorn&code=" + code;
							final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


							// Lists every activity that can view this URL. An empty result gives
							// an empty chooser list.
							List<ResolveInfo> appList = getPackageManager().queryIntentActivities(intent, 0);

							final Dialog chooserDialog = new Dialog(LicenseActivity.this);
							chooserDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							chooserDialog.setContentView(R.layout.dialog_chosser);
							chooserDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							chooserDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);


							final ListView listView = (ListView) chooserDialog.findViewById(R.id.listView);
							// The adapter gets the ResolveInfo objects as an Object array, and the
							// click handler casts getItem back to ResolveInfo, so the two must
							// stay in step.
							AppListAdapter mAdapter = new AppListAdapter(LicenseActivity.this, appList.toArray());
							listView.setAdapter(mAdapter);


							final AppListAdapter finalMAdapter = mAdapter;
							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

									ResolveInfo launchable = (ResolveInfo) finalMAdapter.getItem(position);
									// setClassName pins the intent to the chosen app's activity,
									// so it opens directly in that app.
									intent.setClassName(launchable.activityInfo.packageName, launchable.activityInfo.name);
									startActivity(intent);
									// The app is told to exit right after the payment page opens.
									// From here on, the stored au, co and em are what carry the
									// purchase through to activateLicense.
									ExitActivity.exitApplication(getApplicationContext());
								}
							});
							chooserDialog.show();

						}
						// Runs whether or not a body arrived, and closes the indicator that
						// checkLicenseStatus left up.
						loadingDialog.cancel();
					}
				}, new o.a_2() {
			@Override
			public void a(t error) {
				loadingDialog.cancel();
				snackbar = TSnackbar.make(rootView, "عدم ارتباط با سرور !", TSnackbar.LENGTH_SHORT);
				snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
				TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
				textView.setTextColor(Color.parseColor("#ff484638"));
				textView.setTypeface(fontTypeface);
				dialog.cancel();
				snackbar.show();
			}
		}) {
			@Override
			protected Map<String, String> n() {
				Map<String, String> params = new HashMap<>();
				params.put("name", "popcorn");
				params.put("email", email);
				params.put("code", code);
				params.put("os", "android");
				TokenHelper tokenHelper = new TokenHelper();
				String timeMillis = tokenHelper.hash(String.valueOf(new Date().getTime()));
				params.put("sign", timeMillis);
				tokenHelper = new TokenHelper();
				String token = tokenHelper.hashJoined(email, timeMillis);
				params.put("token", token);
				return params;
			}


			@Override
			public void b(t error) {
				if (null != error.a) {
					int statusCode = error.a.a;
					if (301 == statusCode || statusCode == 302 || statusCode == 303 || statusCode == 307) {

						//Obtain new redirect location from Response Header!
						String url = error.a.c.get("Location");
						queue.b();
						//Repeat the request by new location!
						requestPurchaseLicense(url, email, code, dialog);
						return;
					}
				}
				super.b(error);
			}
		};

		stringRequest.a(new com.a.a.d(
				15000, //15 seconds
				0, //no retries
				1f)); // no backoff

		// When offline, the form and the indicator left up by checkLicenseStatus are both closed.
		if (!isNetworkAvailable()) { // network not available
			snackbar = TSnackbar.make(rootView, "خطا در اتصال اینترنت !", TSnackbar.LENGTH_SHORT);
			snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
			TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
			textView.setTextColor(Color.parseColor("#ff484638"));
			textView.setTypeface(fontTypeface);
			dialog.cancel();
			loadingDialog.cancel();
			snackbar.show();

		} else {
			// Add the request to the RequestQueue.
			queue.a(stringRequest);
		}


	}

	/**
	 * Also reached from closeLayout and from the delayed runnables after a success. With
	 * returnToMain set, it starts MainActivity and finishes this screen. Otherwise it does the
	 * default back and dismisses the last snackbar, if there is one.
	 */
	@Override
	public void onBackPressed()

	{
		if (returnToMain) {
			startActivity(new Intent(LicenseActivity.this, MainActivity.class));
			finish();
		} else {
			super.onBackPressed();
			if (snackbar != null) {
				snackbar.dismiss();
			}
		}
	}
}
