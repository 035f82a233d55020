/*
 * Fetches the user's subscriptions from the server and lists them in a RecyclerView through
 * SubscriptionAdapter, showing noResultLayout when the list is empty. onCreateView sets up the
 * toolbar, font, loading dialog and list, then calls loadSubscriptions with the list endpoint.
 * loadSubscriptions posts the email, token and signature through a fresh Volley queue and parses
 * the reply into Subscription objects; a redirect re-enters it with the Location address, and a
 * server error or missing network shows an indefinite snackbar whose action repeats the call with
 * the same address.
 */
package ir.beldebex.popcorn.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.androidadvance.topsnackbar.TSnackbar;

import ir.beldebex.popcorn.CustomLib.TokenHelper;
import ir.beldebex.popcorn.R;
import ir.beldebex.popcorn.adapter.SubscriptionAdapter;
import ir.beldebex.popcorn.model.Subscription;
import lib.dialog.progress.LoadingDialog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionFragment extends Fragment {
    /* View Vars */
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    /**
     * Replaced by a new instance on every successful load; it also receives rootView and
     * noResultLayout.
     */
    SubscriptionAdapter adapter;
    LinearLayout noResultLayout;

    /*Volley*/
    View rootView;
    Typeface font;
    /**
     * Holds the last snackbar shown; unlike SearchResultFragment, this fragment does not dismiss
     * it on pause.
     */
    TSnackbar snackbar = null;
    /*Loading Dialog*/
    LoadingDialog loadingDialog;

    /**
     * True as soon as any active network entry exists, without checking whether it is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager conManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conManager.getActiveNetworkInfo();
        return netInfo != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_subscription, container, false);
        /*Disable Background Touch*/
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        /*Toolbar*/
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        LinearLayout backButton = (LinearLayout) toolbar.findViewById(R.id.customBack);
        TextView backText = (TextView) backButton.findViewById(R.id.textView_title);
        title.setText("اشتراک ها");
        backText.setText("جستجو");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        /*Font*/
        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/iran_sans_mobile.ttf");
        // Anchor view for every snackbar and passed to the adapter.
        rootView = view;
        /*Loading Dialog*/
        loadingDialog = new LoadingDialog.Builder(getActivity())
                .setSize(100)
                .setBackgroundColor(Color.WHITE)
                .setProgressColor(Color.DKGRAY)
                .build();
        // Cannot be closed by the user; every path in loadSubscriptions calls cancel().
        loadingDialog.setCancelable(false);
        /*Recycler View*/
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_subscription);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        /*No Result*/
        noResultLayout = (LinearLayout) view.findViewById(R.id.linearLayout_noResult);
        /*Load Subscriptions*/
        loadSubscriptions("https://handle.streamhub.example/subscription/list.php");
        return view;
    }

    /**
     * url is final so the retry listeners can capture it; after a redirect the recursive call
     * receives the Location address, so a later retry from that call repeats the redirected
     * address, not the original.
     */
    void loadSubscriptions(final String url) {
        loadingDialog.show();
        final RequestQueue queue = Volley.newRequestQueue(getActivity());
        StringRequest subRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // This queue belongs to this call alone and is stopped once it answers.
                        queue.stop();
                        ArrayList<Subscription> subscriptions = new ArrayList<>();
                        // If any entry fails to parse, no adapter is set for this response, while
                        // entries read before the failure remain in subscriptions for the
                        // emptiness check below.
                        try {
                            JSONArray subsArray = new JSONArray(response);
                            for (int i = 0; i < subsArray.length(); i++) {
                                JSONObject subObj = subsArray.getJSONObject(i);
                                // Each element needs "title", "id" and "active"; org.json's
                                // getBoolean also accepts the strings "true" and "false".
                                subscriptions.add(new Subscription(subObj.getString("title"), subObj.getString("id"), subObj.getBoolean("active")));
                            }
                            adapter = new SubscriptionAdapter(subscriptions, getActivity(), rootView, noResultLayout);
                            recyclerView.setAdapter(adapter);
                            loadingDialog.cancel();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            loadingDialog.cancel();
                        }
                        // Runs after the try, so it also runs on a parse failure; an unparseable
                        // reply with no entries read shows the no-result layout.
                        if (subscriptions.size() == 0) {
                            noResultLayout.setVisibility(View.VISIBLE);
                        } else {
                            noResultLayout.setVisibility(View.GONE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        loadingDialog.cancel();
                        snackbar = TSnackbar.make(rootView, "عدم ارتباط با سرور !", TSnackbar.LENGTH_INDEFINITE);
                        snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
                        snackbar.setAction("تلاش مجدد", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Retries the same address this call was made with.
                                loadSubscriptions(url);
                            }
                        });
                        TextView snackbarText = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                        TextView snackbarAction = (TextView) snackbar.getView().findViewById(R.id.snackbar_action);
                        snackbarText.setTextColor(Color.parseColor("#ff484638"));
                        snackbarAction.setTextColor(Color.parseColor("#ff484638"));
                        snackbarText.setTypeface(font);
                        snackbarAction.setTypeface(font);
                        snackbar.show();
                    }
                }) {
            @Override
            public void deliverError(VolleyError error) {
                if (error.networkResponse != null) {
                    final int status = error.networkResponse.statusCode;
                    final String newUrl;
                    // 30x redirection check
                    switch (status) {
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                        case HttpURLConnection.HTTP_SEE_OTHER:
                        case 307:
                            //Get new location
                            newUrl = error.networkResponse.headers.get("Location");
                            // The current queue is stopped before the recursive call builds its
                            // own.
                            queue.stop();
                            //Re-Run method with new address
                            loadSubscriptions(newUrl);
                            break;
                        default:
                            super.deliverError(error);
                            break;
                    }
                } else {
                    super.deliverError(error);
                }
            }

            @Override
            protected Map<String, String> getParams() {
                // Only identity and signature fields are sent; the list is not filtered by any
                // parameter here.
                Map<String, String> param = new HashMap<>();
                param.put("email", new com.b.a.a.a_2(SubscriptionFragment.this.getActivity()).a("email", ""));
                param.put("token", new TokenHelper().getTimeToken(SubscriptionFragment.this.getActivity()));
                // The signature uses a token from a separate getTimeToken call, not the one stored
                // under "token".
                param.put("sign", new TokenHelper().signRequest(new TokenHelper().getTimeToken(SubscriptionFragment.this.getActivity()), SubscriptionFragment.this.getActivity()));
                return param;
            }
        };
        //15 s timeout, no retries
        subRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Offline, the request is never queued: the dialog closes immediately and a snackbar
        // offers a retry with the same address.
        if (isNetworkAvailable() == false) {
            queue.stop();
            loadingDialog.cancel();
            snackbar = TSnackbar.make(rootView, "خطا در اتصال اینترنت !", TSnackbar.LENGTH_INDEFINITE);
            snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
            snackbar.setAction("تلاش مجدد", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadSubscriptions(url);
                }
            });
            TextView snackbarText = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            TextView snackbarAction = (TextView) snackbar.getView().findViewById(R.id.snackbar_action);
            snackbarText.setTextColor(Color.parseColor("#ff484638"));
            snackbarAction.setTextColor(Color.parseColor("#ff484638"));
            snackbarText.setTypeface(font);
            snackbarAction.setTypeface(font);
            snackbar.show();
        } else {
            queue.add(subRequest);
        }
    }
}
