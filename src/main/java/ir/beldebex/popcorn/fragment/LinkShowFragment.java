/*
 * Shows the download links for the item held in SearchFragment.currentRequest, either a movie or
 * serial (Media) or a subtitle. onCreateView sets up the toolbar, the loading dialog and the
 * subscription dialog, then posts to the default link endpoint. loadLinks parses the JSON array
 * reply into the shared links list and binds it to the list view. A tap on a row either opens
 * LinksFragment for a serial, or goes through showDownloadOptions to fetch a final link and show a
 * bottom dialog of open, play, copy and share actions. loadLinks, showDownloadOptions and
 * postSubscription follow one pattern: a fresh Volley queue, a 15-second timeout with no retries,
 * redirects followed by calling the method again, and a snackbar with a retry action when the
 * request fails or no network is found.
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
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.squareup.picasso.Picasso;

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
import ir.beldebex.popcorn.about.SearchFragment;
import ir.beldebex.popcorn.model.LinkItem;
import ir.beldebex.popcorn.model.enums.ContentType;
import ir.beldebex.popcorn.model.enums.SearchType;
import lib.dialog.progress.LoadingDialog;

public class LinkShowFragment extends Fragment {
    ListView listView;
    View rootView;
    /**
     * Rows shown in the list. loadLinks clears it and parseLinks appends to it, and the adapter
     * and the item-click handler both read this same list by position.
     */
    ArrayList<LinkItem> links;
    ImageView posterView;
    TextView titleView;
    TextView subtitleView;
    /**
     * Loaded in onCreateView and applied to every snackbar's text, so snackbars must not be built
     * before onCreateView has run.
     */
    Typeface typeface;
    TextView noResultView;
    LoadingDialog loadingDialog;
    /**
     * Most recent snackbar shown, or null before any. showDownloadOptions and onPause dismiss it,
     * and each new message replaces it.
     */
    TSnackbar snackbar;
    LinearLayout subscribeLayout;
    /**
     * Last reply parsed by loadLinks. parseLinks reads it, so it must be assigned before
     * parseLinks is called.
     */
    JSONArray responseArray;
    /**
     * Header for subtitle results, filled by parseLinks as name, year and image URL at indexes 0,
     * 1 and 2.
     */
    String[] info;

    /**
     * info gets exactly three slots because parseLinks writes indexes 0 to 2 for subtitle replies.
     */
    public LinkShowFragment() {
        links = new ArrayList<>();
        snackbar = null;
        info = new String[3];
    }

    /**
     * Turns responseArray into LinkItem rows. The branch is chosen by the search type and content
     * type of SearchFragment.currentRequest. Rows are appended to links and never cleared here, so
     * the caller must clear the list first.
     */
    private void parseLinks() {
        try {
            // Movie and serial replies are flat arrays of objects. Serial rows also carry a code,
            // which the item-click handler later hands to LinksFragment.
            if (SearchFragment.currentRequest.getSearchType() == SearchType.Media) {
                if (SearchFragment.currentRequest.getContentType() == ContentType.Movie) {
                    for (int i = 0; i < responseArray.length(); ++i) {
                        JSONObject result = responseArray.getJSONObject(i);
                        links.add(new LinkItem(result.getString("title"),
                                result.getString("subtitle"),
                                result.getString("link")));
                    }
                } else if (SearchFragment.currentRequest.getContentType() == ContentType.Serial) {
                    for (int i = 0; i < responseArray.length(); ++i) {
                        JSONObject seasons = responseArray.getJSONObject(i);
                        links.add(new LinkItem(seasons.getString("title"),
                                seasons.getString("subtitle"),
                                seasons.getString("link"),
                                seasons.getString("code")));
                    }
                }
            } else if (SearchFragment.currentRequest.getSearchType() == SearchType.Subtitle) {
                JSONObject jsoninfo = responseArray.getJSONObject(0);
                info[0] = jsoninfo.getString("name");
                info[1] = jsoninfo.getString("year");
                info[2] = jsoninfo.getString("imageURL");
                JSONArray linksJson = responseArray.getJSONArray(1);
                for (int i = 0; i < linksJson.length(); ++i) {
                    JSONObject result = linksJson.getJSONObject(i);
                    links.add(new LinkItem(result.getString("title"),
                            result.getString("subtitle"),
                            result.getString("link")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true whenever the system reports an active network. Only a null NetworkInfo counts
     * as offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null;
    }

    /**
     * The offline and server-error retry actions in loadLinks come back through here, so they
     * always restart from this endpoint.
     */
    private void loadDefaultLinks() {
        loadLinks("https://api.linkserver.example/temp-get-links.php");
    }

    /**
     * Builds the view and wires the toolbar back button and the subscription dialog. It then
     * starts the first link load. Every field that the network methods use is assigned before that
     * call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_link_show, container, false);

        //consume touches on the root layout
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true marks every touch that reaches the root layout as handled, so it
                // does not pass on to views behind this layout.
                return true;
            }
        });

        //initialize toolbar
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        TextView titleText = (TextView) toolbar.findViewById(R.id.toolbar_title);
        LinearLayout customView = (LinearLayout) toolbar.findViewById(R.id.customBack);
        final TextView customViewText = (TextView) customView.findViewById(R.id.textView_title);
        titleText.setText("");
        // Default back label, replaced below for subtitle searches.
        customViewText.setText("فیلم و سریال");
        customView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back label only forwards to the activity's back handling, which also pops
                // this fragment if it was added to the back stack.
                LinkShowFragment.this.getActivity().onBackPressed();
            }
        });

        listView = (ListView) view.findViewById(R.id.listViewLinkShow);
        noResultView = (TextView) view.findViewById(R.id.textView_noResult);
        posterView = (ImageView) view.findViewById(R.id.imageView);
        titleView = (TextView) view.findViewById(R.id.textViewTitle);
        subtitleView = (TextView) view.findViewById(R.id.textViewSubTitle);
        typeface = Typeface.createFromAsset(LinkShowFragment.this.getActivity().getAssets(), "fonts/iran_sans_mobile.ttf");
        rootView = view;
        // Hidden until loadLinks finds a Media search of a Serial, which is the only case where it
        // is made visible.
        subscribeLayout = (LinearLayout) toolbar.findViewById(R.id.linearLayoutSubscription);
        //build loading dialog
        loadingDialog = new LoadingDialog.Builder(LinkShowFragment.this.getActivity()).setSize(100).setBackgroundColor(Color.WHITE).setProgressColor(Color.DKGRAY).build();
        // Not cancelable, so the user cannot close it while a request runs. Every response, error
        // and offline path cancels it explicitly.
        loadingDialog.setCancelable(false);

        // Subtitle searches get their own background and back label. The rest of the layout is
        // shared with media searches.
        if (SearchFragment.currentRequest.getSearchType() == SearchType.Subtitle) {
            ((FrameLayout) view.findViewById(R.id.link_show_rootLayout)).setBackgroundResource(R.drawable.background_subtitle);
            customViewText.setText("زیرنویس");
        }
        subscribeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new bottom dialog is built on each tap. It is passed to postSubscription so
                // the dialog can be dismissed once a result arrives.
                final Dialog dialog = new Dialog(LinkShowFragment.this.getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_link_show_subscription);
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout agree = (LinearLayout) dialog.findViewById(R.id.linearLayout_agree);
                agree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        postSubscription("https://api.linkserver.example/subscription/subscribe.php", dialog);
                    }
                });
                dialog.show();
            }
        });
        // Must run last, because loadLinks shows loadingDialog and writes to the views found
        // above.
        loadDefaultLinks();
        return view;
    }

    /**
     * Posts a subscription request for the current media's name and shows the outcome in a
     * snackbar. dialog may be null when called from a retry action, and every dismiss is guarded
     * for that.
     */
    void postSubscription(final String url, final Dialog dialog) {
        loadingDialog.show();
        // Each call gets its own queue, which every callback stops once it has fired.
        final RequestQueue requestQueue = Volley.newRequestQueue(LinkShowFragment.this.getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                requestQueue.stop();
                // Only the bodies DONE and IS_SUBSCRIBED give feedback. Any other body just
                // cancels the loading dialog and leaves the subscription dialog open.
                if (response.equals("DONE")) {
                    snackbar = TSnackbar
                            .make(rootView, "از این پس به محض عرضه قسمت جدیدی از سریال " + SearchFragment.currentRequest.getMedia().getName() + " ، از طریق پوش نوتیفیکشن مطلع خواهید شد.", TSnackbar.LENGTH_LONG);
                    // Green background marks a new subscription. The yellow used below marks an
                    // existing one.
                    snackbar.getView().setBackgroundColor(Color.parseColor("#FF69955A"));
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#ffffffff"));
                    textView.setTypeface(typeface);
                    // The message includes the media name and can run long, so up to four lines
                    // are allowed.
                    textView.setMaxLines(4);
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    if (dialog != null)
                        dialog.dismiss();
                    snackbar.show();
                } else if (response.equals("IS_SUBSCRIBED")) {
                    snackbar = TSnackbar.make(rootView, "شما در حال حاضر مشترک نوتیفیکشن های سریال " + SearchFragment.currentRequest.getMedia().getName() + " هستید. جهت مدیریت نوتیفیکشن ها به بخش اشتراک ها بروید.", TSnackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#ff484638"));
                    textView.setTypeface(typeface);
                    textView.setMaxLines(4);
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    if (dialog != null)
                        dialog.dismiss();
                    snackbar.show();
                }
                loadingDialog.cancel();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestQueue.stop();
                loadingDialog.cancel();
                // Indefinite, so it stays until the user acts on it or onPause dismisses it.
                snackbar = TSnackbar.make(rootView, "عدم ارتباط با سرور !", TSnackbar.LENGTH_INDEFINITE);
                snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
                snackbar.setAction("تلاش مجدد", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retries the same URL with a null dialog, since the dialog is dismissed
                        // below before this action can be tapped.
                        postSubscription(url, null);
                    }
                });
                TextView snapTitle = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                TextView snapAction = (TextView) snackbar.getView().findViewById(R.id.snackbar_action);
                snapTitle.setTextColor(Color.parseColor("#ff484638"));
                snapAction.setTextColor(Color.parseColor("#ff484638"));
                snapTitle.setTypeface(typeface);
                snapAction.setTypeface(typeface);
                if (dialog != null)
                    dialog.dismiss();
                snackbar.show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", new com.b.a.a.a_2(LinkShowFragment.this.getActivity()).a("email", ""));
                params.put("title", SearchFragment.currentRequest.getMedia().getName());
                params.put("userId", PreferenceManager.getDefaultSharedPreferences(LinkShowFragment.this.getActivity().getApplicationContext()).getString("OneSignalUserID", ""));
                params.put("token", new TokenHelper().getTimeToken(LinkShowFragment.this.getActivity()));
                params.put("sign", new TokenHelper().signRequest(new TokenHelper().getTimeToken(LinkShowFragment.this.getActivity()), LinkShowFragment.this.getActivity()));
                return params;
            }

            @Override
            public void deliverError(VolleyError error) {
                // Redirects arrive here as errors that carry a network response. Errors without a
                // response, such as timeouts, go straight to onErrorResponse.
                if (error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (HttpURLConnection.HTTP_MOVED_PERM == statusCode || statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                            statusCode == HttpURLConnection.HTTP_SEE_OTHER || statusCode == 307) {
                        String newUrl = error.networkResponse.headers.get("Location");
                        requestQueue.stop();
                        // Stops this queue and repeats the whole call against the Location target,
                        // keeping the same dialog. The new call shows the loading dialog again.
                        postSubscription(newUrl, dialog);
                    } else {
                        super.deliverError(error);
                    }
                } else {
                    super.deliverError(error);
                }
            }
        };
        // 15000 ms socket timeout with zero retries, so a slow server ends in onErrorResponse
        // after one attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if (isOnline()) {
            requestQueue.add(request);
        } else {
            // When offline, the request is never queued. The queue is stopped at once and the user
            // gets the same kind of retry snackbar as on a server error.
            requestQueue.stop();
            loadingDialog.cancel();
            snackbar = TSnackbar.make(rootView, "خطا در اتصال اینترنت !", TSnackbar.LENGTH_INDEFINITE);
            snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
            snackbar.setAction("تلاش مجدد", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postSubscription(url, null);
                }
            });
            TextView snapTitle = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            TextView snapAction = (TextView) snackbar.getView().findViewById(R.id.snackbar_action);
            snapTitle.setTextColor(Color.parseColor("#ff484638"));
            snapAction.setTextColor(Color.parseColor("#ff484638"));
            snapTitle.setTypeface(typeface);
            snapAction.setTypeface(typeface);
            if (dialog != null)
                dialog.dismiss();
            snackbar.show();
        }
    }

    /**
     * Posts link to url and, on an ok reply, opens a bottom dialog built around the returned
     * data.link. A retry or redirect calls this method again with the same link.
     */
    void showDownloadOptions(final String url, final String link) {
        // Clears any earlier error snackbar so it does not cover the new attempt.
        if (snackbar != null)
            snackbar.dismiss();
        loadingDialog.show();
        final RequestQueue requestQueue = Volley.newRequestQueue(LinkShowFragment.this.getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                requestQueue.stop();
                try {
                    JSONObject json = new JSONObject(response);
                    // The dialog needs an attached activity. A reply that is not ok, or arrives
                    // after detaching, shows nothing, and the loading dialog is still cancelled
                    // below.
                    if (json.getString("status").equals("ok") && LinkShowFragment.this.getActivity() != null) {
                        final String downloadLink = json.getJSONObject("data").getString("link");
                        final Dialog downloadDialog = new Dialog(LinkShowFragment.this.getActivity());
                        downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        downloadDialog.setContentView(R.layout.dialog_download);
                        downloadDialog.getWindow().setGravity(Gravity.BOTTOM);
                        downloadDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        downloadDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        LinearLayout downloadLayout = (LinearLayout) downloadDialog.findViewById(R.id.linearLayout_download);
                        LinearLayout playWithMX = (LinearLayout) downloadDialog.findViewById(R.id.linearLayout_playMX);
                        LinearLayout playWithMXPro = (LinearLayout) downloadDialog.findViewById(R.id.linearLayout_playMXPro);
                        LinearLayout playWithMXLite = (LinearLayout) downloadDialog.findViewById(R.id.linearLayout_playMXLite);
                        LinearLayout playWithVLC = (LinearLayout) downloadDialog.findViewById(R.id.linearLayout_VLC);
                        View player_line = downloadDialog.findViewById(R.id.linearLayout_playMX_line);
                        View vlc_line = downloadDialog.findViewById(R.id.linearLayout_VLC_line);
                        LinearLayout saveToClipboardLayout = (LinearLayout) downloadDialog.findViewById(R.id.linearLayout_saveClipBord);
                        LinearLayout shareLayout = (LinearLayout) downloadDialog.findViewById(R.id.linearLayout_share);
                        // Subtitle links hide the playWithMX and playWithVLC rows and their
                        // divider lines. The Pro and Lite rows stay as laid out.
                        if (SearchFragment.currentRequest.getSearchType() == SearchType.Subtitle) {
                            playWithMX.setVisibility(View.GONE);
                            player_line.setVisibility(View.GONE);
                            playWithVLC.setVisibility(View.GONE);
                            vlc_line.setVisibility(View.GONE);
                        }
                        downloadLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Uri uri = Uri.parse(downloadLink);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                Intent chooser = Intent.createChooser(intent, "PopCorn");
                                // The check runs on the inner intent, so the chooser opens only
                                // when some app can view the URL. Otherwise the tap does nothing.
                                if (intent.resolveActivity(LinkShowFragment.this.getActivity().getPackageManager()) != null) {
                                    LinkShowFragment.this.startActivity(chooser);
                                }
                            }
                        });
                        playWithMXLite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Targets one player package with the HLS playlist MIME type. If
                                // that package is not installed, startActivity throws and the
                                // catch opens the package's store page instead.
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(downloadLink), "application/x-mpegURL");
                                    intent.setPackage("com.mxtech.videoplayer.ad");
                                    LinkShowFragment.this.startActivity(intent);
                                } catch (Exception e) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mxtech.videoplayer.ad"));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    LinkShowFragment.this.startActivity(intent);
                                }
                            }
                        });
                        playWithMXPro.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(downloadLink), "application/x-mpegURL");
                                    intent.setPackage("com.mxtech.videoplayer.pro");
                                    LinkShowFragment.this.startActivity(intent);
                                } catch (Exception e) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mxtech.videoplayer.pro"));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    LinkShowFragment.this.startActivity(intent);
                                }
                            }
                        });
                        playWithVLC.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(downloadLink), "application/x-mpegURL");
                                    intent.setPackage("org.videolan.vlc");
                                    LinkShowFragment.this.startActivity(intent);
                                } catch (Exception e) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.videolan.vlc"));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    LinkShowFragment.this.startActivity(intent);
                                }
                            }
                        });
                        saveToClipboardLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ClipboardManager clipboard = (ClipboardManager) LinkShowFragment.this.getActivity()
                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                // Copying closes the dialog after the toast. Sharing below leaves
                                // the dialog open behind the share sheet.
                                clipboard.setPrimaryClip(ClipData.newPlainText("PopCorn", downloadLink));
                                Toast.makeText(LinkShowFragment.this.getActivity().getApplicationContext(),
                                        "لینک دانلود در کلیپ برد کپی شد.", Toast.LENGTH_SHORT).show();
                                downloadDialog.cancel();
                            }
                        });
                        shareLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "PopCorn");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, downloadLink);
                                LinkShowFragment.this.startActivity(Intent.createChooser(intent, "به اشتراک گذاری لینک دانلود"));
                            }
                        });
                        downloadDialog.show();
                    }
                } catch (JSONException e) {
                    Log.e("JSONException", "Error: " + e.toString());
                }
                loadingDialog.cancel();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestQueue.stop();
                loadingDialog.cancel();
                snackbar = TSnackbar.make(rootView, "عدم ارتباط با سرور !", TSnackbar.LENGTH_INDEFINITE);
                snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
                snackbar.setAction("تلاش مجدد", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retries with the original url and link, not with any redirect target.
                        showDownloadOptions(url, link);
                    }
                });
                TextView snapTitle = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                TextView snapAction = (TextView) snackbar.getView().findViewById(R.id.snackbar_action);
                snapTitle.setTextColor(Color.parseColor("#ff484638"));
                snapAction.setTextColor(Color.parseColor("#ff484638"));
                snapTitle.setTypeface(typeface);
                snapAction.setTypeface(typeface);
                snackbar.show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The row's link is sent along with a fixed os value, email, and the same token
                // and signature pair used by the other requests.
                Map<String, String> params = new HashMap<String, String>();
                params.put("link", link);
                params.put("os", "android");
                params.put("email", new com.b.a.a.a_2(LinkShowFragment.this.getActivity()).a("email", ""));
                params.put("token", new TokenHelper().getTimeToken(LinkShowFragment.this.getActivity()));
                params.put("sign", new TokenHelper().signRequest(new TokenHelper().getTimeToken(LinkShowFragment.this.getActivity()), LinkShowFragment.this.getActivity()));
                return params;
            }

            @Override
            public void deliverError(VolleyError error) {
                if (error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (HttpURLConnection.HTTP_MOVED_PERM == statusCode || statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                            statusCode == HttpURLConnection.HTTP_SEE_OTHER || statusCode == 307) {
                        String newUrl = error.networkResponse.headers.get("Location");
                        requestQueue.stop();
                        // The new call reuses link, so the redirected request carries identical
                        // parameters.
                        showDownloadOptions(newUrl, link);
                    } else {
                        super.deliverError(error);
                    }
                } else {
                    super.deliverError(error);
                }
            }
        };
        // Same single attempt with a 15-second timeout as the other two requests.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if (isOnline()) {
            requestQueue.add(request);
        } else {
            requestQueue.stop();
            loadingDialog.cancel();
            snackbar = TSnackbar.make(rootView, "خطا در اتصال اینترنت !", TSnackbar.LENGTH_INDEFINITE);
            snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
            snackbar.setAction("تلاش مجدد", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDownloadOptions(url, link);
                }
            });
            TextView snapTitle = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            TextView snapAction = (TextView) snackbar.getView().findViewById(R.id.snackbar_action);
            snapTitle.setTextColor(Color.parseColor("#ff484638"));
            snapAction.setTextColor(Color.parseColor("#ff484638"));
            snapTitle.setTypeface(typeface);
            snapAction.setTypeface(typeface);
            snackbar.show();
        }
    }

    /**
     * Fetches the links for the current request from url, then fills the header, the list and the
     * click handling. The first call comes from onCreateView, and further calls come from retries
     * and redirects.
     */
    void loadLinks(final String url) {
        loadingDialog.show();
        // Cleared before sending, so a retry or redirect cannot append a second copy of the rows.
        links.clear();
        final RequestQueue requestQueue = Volley.newRequestQueue(LinkShowFragment.this.getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                requestQueue.stop();
                // The reply can arrive after the fragment is detached. In that case no views or
                // contexts are touched and only the loading dialog is cancelled.
                if (LinkShowFragment.this.getActivity() == null) {
                    loadingDialog.cancel();
                    return;
                }
                try {
                    // Assigned before parseLinks, which reads the field rather than taking a
                    // parameter. A reply that is not an array throws here and skips all UI
                    // updates.
                    responseArray = new JSONArray(response);
                    parseLinks();
                    LinkEntryAdapter adapter = new LinkEntryAdapter(LinkShowFragment.this.getActivity(), links);
                    if (SearchFragment.currentRequest.getSearchType() == SearchType.Media) {
                        // Media headers come from the request's media object. Subtitle headers
                        // come from info, which parseLinks filled.
                        titleView.setText(SearchFragment.currentRequest.getMedia().getTitle());
                        subtitleView.setText(SearchFragment.currentRequest.getMedia().getName());
                        Picasso.with(LinkShowFragment.this.getActivity().getApplicationContext()).load(SearchFragment.currentRequest.getMedia().getImageUrl()).into(posterView);
                        if (SearchFragment.currentRequest.getContentType() == ContentType.Serial) {
                            // The subscription button is shown only for serials, which is the only
                            // case where postSubscription can be reached.
                            subscribeLayout.setVisibility(View.VISIBLE);
                        }
                    } else if (SearchFragment.currentRequest.getSearchType() == SearchType.Subtitle) {
                        // The year goes in the title slot and the name in the subtitle slot, the
                        // reverse of the media branch.
                        titleView.setText(info[1]);
                        subtitleView.setText(info[0]);
                        Picasso.with(LinkShowFragment.this.getActivity().getApplicationContext()).load(info[2]).into(posterView);
                        // The empty-result view is used only for subtitles. An empty media list
                        // simply shows no rows.
                        if (links.size() == 0) {
                            listView.setVisibility(View.GONE);
                            noResultView.setVisibility(View.VISIBLE);
                        }
                    }
                    // A new adapter and click listener are set on each successful load, replacing
                    // those from any earlier load.
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                            // Serial rows open LinksFragment with this row's code passed through
                            // the static showCode, which must be set before the fragment is
                            // created. Adding to the back stack lets back return here.
                            if (SearchFragment.currentRequest.getContentType() == ContentType.Serial) {
                                LinksFragment.showCode = links.get(position).getCode();
                                LinksFragment linksFragment = new LinksFragment();
                                LinkShowFragment.this.getFragmentManager().beginTransaction().replace(R.id.link_show_rootLayout, linksFragment).addToBackStack(null).commit();
                            } else {
                                // Movie and subtitle rows go straight to the final-link lookup,
                                // using the link stored in this row.
                                showDownloadOptions("https://api.linkserver.example/get-final.php", links.get(position).getLink());
                            }
                        }
                    });
                } catch (JSONException e) {
                    Log.e("JSONException", "Error: " + e.toString());
                }
                loadingDialog.cancel();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestQueue.stop();
                loadingDialog.cancel();
                snackbar = TSnackbar.make(rootView, "عدم ارتباط با سرور !", TSnackbar.LENGTH_INDEFINITE);
                snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
                snackbar.setAction("تلاش مجدد", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retries through loadDefaultLinks, so a redirect target from an earlier
                        // attempt is resolved again from the start.
                        loadDefaultLinks();
                    }
                });
                TextView snapTitle = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                TextView snapAction = (TextView) snackbar.getView().findViewById(R.id.snackbar_action);
                snapTitle.setTextColor(Color.parseColor("#ff484638"));
                snapAction.setTextColor(Color.parseColor("#ff484638"));
                snapTitle.setTypeface(typeface);
                snapAction.setTypeface(typeface);
                snackbar.show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // type is derived from the request. For example, Media with Serial sends
                // type=serial, and Subtitle sends type=subtitle whatever the content type. A Media
                // search with another content type sends no type field.
                params.put("code", SearchFragment.currentRequest.getMedia().getCode());
                if (SearchFragment.currentRequest.getSearchType() == SearchType.Media) {
                    if (SearchFragment.currentRequest.getContentType() == ContentType.Movie) {
                        params.put("type", "movie");
                    } else if (SearchFragment.currentRequest.getContentType() == ContentType.Serial) {
                        params.put("type", "serial");
                    }
                } else if (SearchFragment.currentRequest.getSearchType() == SearchType.Subtitle) {
                    params.put("type", "subtitle");
                }
                params.put("os", "android");
                // Fixed value sent with every link request, alongside os=android.
                params.put("v", "2.3");
                params.put("email", new com.b.a.a.a_2(LinkShowFragment.this.getActivity()).a("email", ""));
                params.put("token", new TokenHelper().getTimeToken(LinkShowFragment.this.getActivity()));
                params.put("sign", new TokenHelper().signRequest(new TokenHelper().getTimeToken(LinkShowFragment.this.getActivity()), LinkShowFragment.this.getActivity()));
                return params;
            }

            @Override
            public void deliverError(VolleyError error) {
                if (error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (HttpURLConnection.HTTP_MOVED_PERM == statusCode || statusCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || statusCode == HttpURLConnection.HTTP_SEE_OTHER || statusCode == 307) {
                        String newUrl = error.networkResponse.headers.get("Location");
                        requestQueue.stop();
                        // Restarts loadLinks at the Location target. It clears links and shows the
                        // loading dialog again, so a redirect never adds rows twice.
                        loadLinks(newUrl);
                    } else {
                        super.deliverError(error);
                    }
                } else {
                    super.deliverError(error);
                }
            }
        };
        // One 15-second attempt. A timeout goes to onErrorResponse, which offers a retry.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if (isOnline()) {
            requestQueue.add(request);
        } else {
            requestQueue.stop();
            loadingDialog.cancel();
            snackbar = TSnackbar.make(rootView, "خطا در اتصال اینترنت !", TSnackbar.LENGTH_INDEFINITE);
            snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
            snackbar.setAction("تلاش مجدد", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadDefaultLinks();
                }
            });
            TextView snapTitle = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            TextView snapAction = (TextView) snackbar.getView().findViewById(R.id.snackbar_action);
            snapTitle.setTextColor(Color.parseColor("#ff484638"));
            snapAction.setTextColor(Color.parseColor("#ff484638"));
            snapTitle.setTypeface(typeface);
            snapAction.setTypeface(typeface);
            snackbar.show();
        }
    }

    /**
     * Indefinite error snackbars would otherwise outlive the screen, so any shown snackbar is
     * dismissed when the fragment pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (snackbar != null)
            snackbar.dismiss();
    }
}
