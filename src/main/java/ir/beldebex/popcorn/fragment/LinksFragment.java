/*
 * Fetches a list of titled links for the show in showCode and presents them in a list, then turns
 * a tapped entry into a final link offered through a bottom dialog. onCreateView builds the views,
 * the loading dialog and the typeface, then calls loadTempLinks, which posts to a fixed endpoint
 * through loadLinks; the JSON array reply is parsed by parseLinks into linkList and bound to the
 * ListView. A row tap calls fetchFinalLink with that row's link, and an "ok" reply opens a dialog
 * to open, play, copy or share the final link. Both request methods follow HTTP redirects by
 * calling themselves again with the Location header, and they share progressDialog, snackbar,
 * typeface and rootView, so onCreateView must run before either one.
 */
package ir.beldebex.popcorn.fragment;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.androidadvance.topsnackbar.TSnackbar;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ir.beldebex.popcorn.CustomLib.TokenHelper;
import ir.beldebex.popcorn.R;
import ir.beldebex.popcorn.adapter.LinkEntryAdapter;
import ir.beldebex.popcorn.model.LinkItem;
import lib.dialog.progress.LoadingDialog;

public class LinksFragment extends Fragment {
    /**
     * Sent as the "code" parameter of the list request; it is read only when the request body is
     * built, so it must be set before loadLinks sends.
     */
    public static String showCode;
    LoadingDialog progressDialog;
    ListView listView;
    /**
     * Rows behind the list adapter: parseLinks fills it, loadLinks clears it, and the item click
     * handler indexes it by the tapped position, so its order must match the adapter's.
     */
    ArrayList<LinkItem> linkList = new ArrayList<>();
    /**
     * Raw JSON array from the latest list reply, read by parseLinks.
     */
    JSONArray linkItems;
    /**
     * The last error bar shown; kept so a new final-link fetch and the back key can dismiss it,
     * since error bars use LENGTH_INDEFINITE and never hide on their own.
     */
    TSnackbar snackbar = null;
    Typeface typeface;
    View rootView;
    /**
     * Builds one LinkItem per array element from its "title" and "link" strings, passing null as
     * the middle argument. A JSONException stops the loop, so items before the bad element stay:
     * for three elements where the second lacks "link", only the first is added.
     */
    private void parseLinks() {
        try {
            for (int i = 0; i < linkItems.length(); i++) {
                JSONObject obj = linkItems.getJSONObject(i);
                LinkItem link = new LinkItem(obj.getString("title"),null,obj.getString("link"));
                linkList.add(link);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the network as available when any active NetworkInfo exists; its connected state is
     * not checked.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Both the first load and every retry action of the list request go through here, so a retry
     * always starts from this fixed endpoint, even after a redirect.
     */
    private void loadTempLinks(){
        loadLinks("https://handle.media-host.example/temp-get-links.php");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View mView = inflater.inflate(R.layout.fragment_e_show, container, false);
        // Returning true consumes every touch on the root, so taps do not pass through to views
        // lying under this fragment.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        Toolbar toolbar = (Toolbar) mView.findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        LinearLayout customBack = (LinearLayout)toolbar.findViewById(R.id.customBack);
        TextView backText = (TextView) customBack.findViewById(R.id.textView_title);
        // Both toolbar texts are blanked; the back layout still works as a click target.
        toolbarTitle.setText("");
        backText.setText("");
        // The custom back area behaves like the system back button.
        customBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinksFragment.this.getActivity().onBackPressed();
            }
        });
        listView = (ListView) mView.findViewById(R.id.listViewLinkShow);
        // Loaded once here and applied to the text and action of every error bar.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/iran_sans_mobile.ttf");
        rootView = mView;
        // The dialog is non-cancellable, so only the success, error and offline paths below close
        // it.
        progressDialog = new LoadingDialog.Builder(getActivity())
                .setSize(100)
                .setBackgroundColor(Color.WHITE)
                .setProgressColor(Color.DKGRAY)
                .build();
        progressDialog.setCancelable(false);
        //**************** START *****************//
        loadTempLinks();
        return mView;
    }

    /**
     * Posts linkStr to URL to get the playable link, then on an "ok" reply shows the action
     * dialog. Retry actions and redirects call this method again with the same linkStr. Each call
     * makes its own RequestQueue and stops it in whichever callback runs.
     */
    void fetchFinalLink(final String URL,final String linkStr) {
        // Dismisses a bar left by an earlier failure, so retrying removes the old message before
        // the new attempt.
        if(snackbar!=null){
            snackbar.dismiss();
        }
        progressDialog.show();
        final RequestQueue queue = Volley.newRequestQueue(getActivity());
        Response.Listener<String> finalLinkResponse = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                queue.stop();
                try {
                    JSONObject JO = new JSONObject(response);
                    // Only an "ok" status with the fragment still attached shows the dialog; any
                    // other status falls through to closing the progress dialog with no message.
                    if(JO.getString("status").equals("ok") && getActivity() != null){
                        JSONObject data = JO.getJSONObject("data");
                        // Final so every click listener below can capture the same link.
                        final String finalLink = data.getString("link");

                        final Dialog dialog = new Dialog(getActivity());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_download);
                        // Anchored at the bottom, full width and wrapped in height, over a
                        // transparent background.
                        dialog.getWindow().setGravity(Gravity.BOTTOM);
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        LinearLayout downloadLayout = (LinearLayout) dialog.findViewById(R.id.linearLayout_download);
                        LinearLayout mxLayout = (LinearLayout) dialog.findViewById(R.id.linearLayout_playMX);
                        LinearLayout mxProLayout = (LinearLayout) dialog.findViewById(R.id.linearLayout_playMXPro);
                        LinearLayout mxLiteLayout = (LinearLayout) dialog.findViewById(R.id.linearLayout_playMXLite);
                        LinearLayout vlcLayout = (LinearLayout) dialog.findViewById(R.id.linearLayout_VLC);
                        LinearLayout clipLayout = (LinearLayout) dialog.findViewById(R.id.linearLayout_saveClipBord);
                        LinearLayout shareLayout = (LinearLayout) dialog.findViewById(R.id.linearLayout_share);

                        // Opens the link with any app that handles ACTION_VIEW, through a chooser
                        // titled "PopCorn".
                        downloadLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Uri uri = Uri.parse(finalLink);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                Intent chooser = Intent.createChooser(intent, "PopCorn");
                                // The check runs on the plain intent; if nothing resolves it, the
                                // tap does nothing and the dialog stays open.
                                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                    LinksFragment.this.startActivity(chooser);
                                }
                            }
                        });

                        // Each player action sends the link with the HLS MIME type
                        // "application/x-mpegURL" to one fixed package; if startActivity throws,
                        // for instance because that app is missing, the store page for the same
                        // package opens.
                        mxLiteLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try{
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(finalLink), "application/x-mpegURL");
                                    intent.setPackage("com.mxtech.videoplayer.ad");
                                    LinksFragment.this.startActivity(intent);
                                }catch (Exception e){
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mxtech.videoplayer.ad"));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    LinksFragment.this.startActivity(intent);
                                }
                            }
                        });

                        mxProLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try{
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(finalLink), "application/x-mpegURL");
                                    intent.setPackage("com.mxtech.videoplayer.pro");
                                    LinksFragment.this.startActivity(intent);
                                }catch (Exception e){
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mxtech.videoplayer.pro"));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    LinksFragment.this.startActivity(intent);
                                }
                            }
                        });

                        vlcLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try{
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(finalLink), "application/x-mpegURL");
                                    intent.setPackage("org.videolan.vlc");
                                    LinksFragment.this.startActivity(intent);
                                }catch (Exception e){
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.videolan.vlc"));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    LinksFragment.this.startActivity(intent);
                                }
                            }
                        });

                        // Copies the link as plain text labelled "PopCorn" and shows a toast. This
                        // is the only action that closes the dialog; the others leave it open
                        // behind the launched app.
                        clipLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("PopCorn", finalLink);
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(getActivity().getApplicationContext(),"لینک دانلود در کلیپ برد کپی شد.",Toast.LENGTH_SHORT).show();
                                dialog.cancel();
                            }
                        });

                        shareLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Sends the link as EXTRA_TEXT through a share chooser.
                                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "PopCorn");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, finalLink);
                                LinksFragment.this.startActivity(Intent.createChooser(sharingIntent, "به اشتراک گذاری لینک دانلود"));
                            }
                        });

                        dialog.show();

                    }
                }catch (JSONException e) {
                    Log.e("JSONException", "Error: " + e.toString());
                }
                // Runs after success, a non-"ok" status and a parse failure alike, so the progress
                // dialog never stays up once a reply arrives.
                progressDialog.cancel();
            }
        };

        Response.ErrorListener finalLinkerror = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                progressDialog.cancel();
                // The retry action re-runs fetchFinalLink with the same URL and linkStr, so a
                // redirected URL is kept for the retry.
                snackbar = TSnackbar.make(rootView, "عدم ارتباط با سرور !", TSnackbar.LENGTH_INDEFINITE);
                snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
                snackbar.setAction("تلاش مجدد", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinksFragment.this.fetchFinalLink(URL,linkStr);
                    }
                });
                TextView snackbarTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                TextView snackbarActionView = (TextView) snackbar.getView().findViewById(R.id.snackbar_action);
                snackbarTextView.setTextColor(Color.parseColor("#ff484638"));
                snackbarActionView.setTextColor(Color.parseColor("#ff484638"));
                snackbarTextView.setTypeface(typeface);
                snackbarActionView.setTypeface(typeface);
                snackbar.show();
            }
        };

        // Request a string response from the provided URL.
        StringRequest fnLinkRequest = new StringRequest(Request.Method.POST, URL, finalLinkResponse, finalLinkerror)
        {
            @Override
            public void deliverError(VolleyError error) {
                if (error.networkResponse != null) {
                    int status = error.networkResponse.statusCode;
                    if (HttpURLConnection.HTTP_MOVED_PERM == status || status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_SEE_OTHER || status == 307) {
                        String url = error.networkResponse.headers.get("Location");
                        queue.stop();
                        LinksFragment.this.fetchFinalLink(url,linkStr);
                        return;
                    }
                }
                super.deliverError(error);
            }
            @Override
            protected Map<String, String> getParams() {
                // Called when Volley builds the POST body, so getActivity() and the stored values
                // are read at send time, not when the request object is made.
                Map<String, String> params = new HashMap<>();
                params.put("link", linkStr);
                params.put("os", "android");
                params.put( "email" , new com.b.a.a.a_2(LinksFragment.this.getActivity()).a("email", ""));
                params.put("token", new TokenHelper().getTimeToken(LinksFragment.this.getActivity()));
                // The "sign" value is signRequest applied to a freshly taken time token and the
                // activity.
                params.put("sign", new TokenHelper().signRequest(new TokenHelper().getTimeToken(LinksFragment.this.getActivity()), LinksFragment.this.getActivity()));
                return params;
            }
        };

        // A 15-second timeout with zero retries, so one timeout goes straight to deliverError and
        // then the error listener.
        fnLinkRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is built first but queued only when a network exists; otherwise the progress
        // dialog closes and a bar with a retry action for the same arguments is shown.
        if (!isNetworkAvailable()) {
            queue.stop();
            progressDialog.cancel();
            snackbar = TSnackbar.make(rootView, "\u062e\u0637\u0627 \u062f\u0631 \u0627\u062a\u0635\u0627\u0644 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a !", TSnackbar.LENGTH_INDEFINITE);
            snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
            snackbar.setAction("تلاش مجدد", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinksFragment.this.fetchFinalLink(URL, linkStr);
                }
            });
            TextView snackbarTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            TextView snackbarActionView = (TextView) snackbar.getView().findViewById(R.id.snackbar_action);
            snackbarTextView.setTextColor(Color.parseColor("#ff484638"));
            snackbarActionView.setTextColor(Color.parseColor("#ff484638"));
            snackbarTextView.setTypeface(typeface);
            snackbarActionView.setTypeface(typeface);
            snackbar.show();
            return;
        }
        queue.add(fnLinkRequest);
    }

    /**
     * Loads the link list from URL: shows progress, clears linkList, and posts the show code; a
     * successful reply replaces the adapter and item click handler. Redirects call it again with
     * the new URL, while the error and offline retries go back through loadTempLinks.
     */
    void loadLinks(final String URL) {
        progressDialog.show();
        // Clearing here keeps a reload or redirect from appending duplicate rows to the earlier
        // ones.
        linkList.clear();
        final RequestQueue queue = Volley.newRequestQueue(getActivity());
        Response.Listener<String> productsResponse = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                queue.stop();
                // If the fragment was detached while the request ran, only the progress dialog is
                // closed and the reply is dropped.
                if (getActivity() == null) {
                    progressDialog.cancel();
                    return;
                }
                try {
                    linkItems = new JSONArray(response);
                    LinksFragment.this.parseLinks();
                    // A new adapter is made on every successful reply, wrapping the same linkList
                    // object.
                    LinkEntryAdapter linkEntryAdapter = new LinkEntryAdapter(getActivity(), linkList);
                    listView.setAdapter(linkEntryAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Each row fetches its final link from the fixed endpoint, using that
                            // row's "link" string.
                            LinksFragment.this.fetchFinalLink("https://handle.media-host.example/get-final.php", linkList.get(position).getLink());
                        }
                    });
                } catch (JSONException e) {
                    Log.e("JSONException", "Error: " + e.toString());
                }
                progressDialog.cancel();
            }
        };

        Response.ErrorListener productsError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                progressDialog.cancel();
                snackbar = TSnackbar.make(rootView, "عدم ارتباط با سرور !", TSnackbar.LENGTH_INDEFINITE);
                snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
                snackbar.setAction("تلاش مجدد", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry restarts from the fixed endpoint rather than URL.
                        LinksFragment.this.loadTempLinks();
                    }
                });
                TextView snackbarTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                TextView snackbarActionView = (TextView) snackbar.getView().findViewById(R.id.snackbar_action);
                snackbarTextView.setTextColor(Color.parseColor("#ff484638"));
                snackbarActionView.setTextColor(Color.parseColor("#ff484638"));
                snackbarTextView.setTypeface(typeface);
                snackbarActionView.setTypeface(typeface);
                snackbar.show();
            }
        };

        // Request a string response from the provided URL.
        StringRequest productsRequest = new StringRequest(Request.Method.POST, URL, productsResponse, productsError) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // "code" carries showCode; "type", "os" and "v" are fixed strings sent with every
                // list request.
                params.put("code", showCode);
                params.put("type", "season");
                params.put("os", "android");
                params.put("v","2.3");
                params.put( "email" , new com.b.a.a.a_2(LinksFragment.this.getActivity()).a("email", ""));
                params.put("token", new TokenHelper().getTimeToken(LinksFragment.this.getActivity()));
                params.put("sign", new TokenHelper().signRequest(new TokenHelper().getTimeToken(LinksFragment.this.getActivity()), LinksFragment.this.getActivity()));
                return params;
            }

            @Override
            public void deliverError(VolleyError error) {
                if (error.networkResponse != null) {
                    int status = error.networkResponse.statusCode;
                    // Same redirect rule as in fetchFinalLink; the repeated loadLinks call clears
                    // the list and shows the progress dialog again before posting to the Location
                    // value.
                    if (HttpURLConnection.HTTP_MOVED_PERM == status || status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_SEE_OTHER ||status == 307) {

                        String url2 = error.networkResponse.headers.get("Location");
                        queue.stop();
                        LinksFragment.this.loadLinks(url2);
                        return;
                    }
                }
                super.deliverError(error);
            }
        };

        // Same single-attempt, 15-second policy as the final-link request.
        productsRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // When offline, nothing is queued and the bar's retry goes back through loadTempLinks.
        if (!isNetworkAvailable()) {
            queue.stop();
            progressDialog.cancel();
            snackbar = TSnackbar.make(rootView, "\u062e\u0637\u0627 \u062f\u0631 \u0627\u062a\u0635\u0627\u0644 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a !", TSnackbar.LENGTH_INDEFINITE);
            snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
            snackbar.setAction("تلاش مجدد", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinksFragment.this.loadTempLinks();
                }
            });
            TextView snackbarTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            TextView snackbarActionView = (TextView) snackbar.getView().findViewById(R.id.snackbar_action);
            snackbarTextView.setTextColor(Color.parseColor("#ff484638"));
            snackbarActionView.setTextColor(Color.parseColor("#ff484638"));
            snackbarTextView.setTypeface(typeface);
            snackbarActionView.setTypeface(typeface);
            snackbar.show();
            return;
        }
        queue.add(productsRequest);
    }

    /**
     * Back key handling is attached here, on each resume, because the root view has to be focused
     * to receive key events.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Without touch-mode focus, key events would not reach the root view's key listener.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP handles one press once rather than on both down and up.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // The indefinite bar is dismissed first, so it does not outlive the
                        // fragment's view.
                        if (snackbar != null) {
                            snackbar.dismiss();
                        }
                        getActivity().onBackPressed();
                        // Returning true consumes the back key so the activity does not handle the
                        // same press again.
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
