/*
 * Runs the search described by SearchFragment.currentRequest against the server and shows the
 * answer as titled sections in a RecyclerView. onCreateView builds the toolbar, list, font and
 * loading dialog, switches background and title for subtitle searches, then calls startSearch,
 * which calls loadResults. loadResults posts the keyword, type and signing fields through a fresh
 * Volley queue; on success the response is stored in resultJson, parseResults turns it into
 * ResultGroups in the shared groups list, and each group becomes one SectionedAdapter section. A
 * server error or missing network shows an indefinite top snackbar whose action calls startSearch
 * again.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import ir.beldebex.popcorn.CustomLib.TokenHelper;
import ir.beldebex.popcorn.R;
import ir.beldebex.popcorn.adapter.SectionedAdapter;
import ir.beldebex.popcorn.about.SearchFragment;
import ir.beldebex.popcorn.model.ContentItem;
import ir.beldebex.popcorn.model.ResultGroup;
import ir.beldebex.popcorn.model.enums.ContentType;
import ir.beldebex.popcorn.model.enums.SearchType;
import lib.dialog.progress.LoadingDialog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultFragment extends Fragment {
    /*Search Vars*/
    RecyclerView resultList;
    TextView noResultText;
    Typeface font;
    /*StringRequest Vars*/
    View rootView;
    /**
     * Set by onResponse immediately before parseResults reads it.
     */
    JSONArray resultJson;
    /**
     * Appended to by parseResults and cleared at the start of every loadResults, so a retry or
     * redirect does not duplicate sections.
     */
    ArrayList<ResultGroup> groups = new ArrayList<>();
    /*Snackbar*/
    TSnackbar snackbar = null;
    /*Loading Dialog*/
    LoadingDialog loadingDialog;
    int itemCount = 0;

    /**
     * Each top-level entry's "type" picks how its items are read; entries with any other type are
     * skipped. The try sits inside the outer loop, so a failing entry drops only that group: its
     * ResultGroup is added after the inner loop, and a bad item discards the whole group while the
     * other groups are still parsed.
     */
    private void parseResults() {
        for (int i = 0; i < resultJson.length(); i++) {
            try {
                JSONObject object = resultJson.getJSONObject(i);
                if (object.getString("type").equals("movie")) {
                    JSONArray items = object.getJSONArray("items");
                    itemCount = items.length();
                    ArrayList<ContentItem> contentItems = new ArrayList<>();
                    for (int j = 0; j < items.length(); j++) {
                        JSONObject item = items.getJSONObject(j);
                        // The first field is a 1-based rank label, e.g. j = 0 gives "1." and j = 4
                        // gives "5.".
                        contentItems.add(new ContentItem((j + 1) + ".", item.getString("year"), item.getString("name"), item.getString("imageURL"), item.getString("code")));
                    }
                    groups.add(new ResultGroup(object.getString("title"), contentItems, ContentType.Movie));
                } else if (object.getString("type").equals("serial")) {
                    JSONArray items = object.getJSONArray("items");
                    ArrayList<ContentItem> contentItems = new ArrayList<>();
                    for (int j = 0; j < items.length(); j++) {
                        JSONObject item = items.getJSONObject(j);
                        contentItems.add(new ContentItem((j + 1) + ".", item.getString("year"), item.getString("name"), item.getString("imageURL"), item.getString("code")));
                    }
                    groups.add(new ResultGroup(object.getString("title"), contentItems, ContentType.Serial));
                } else if (object.getString("type").equals("subtitle")) {
                    JSONArray items = object.getJSONArray("items");
                    ArrayList<ContentItem> contentItems = new ArrayList<>();
                    for (int j = 0; j < items.length(); j++) {
                        JSONObject item = items.getJSONObject(j);
                        // Subtitle items put "title" and "subtitle" into the slots that media
                        // items fill with year and name, and pass null for the rank label and the
                        // image.
                        contentItems.add(new ContentItem(null, item.getString("title"), item.getString("subtitle"), null, item.getString("code")));
                    }
                    // Built without a ContentType; onResponse checks getType() for null to choose
                    // the SectionedAdapter constructor that takes no type.
                    groups.add(new ResultGroup(object.getString("title"), contentItems));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true whenever an active network entry exists; it does not test whether that network
     * is actually connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager conManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conManager.getActiveNetworkInfo();
        return netInfo != null;
    }

    /**
     * Single entry point shared by onCreateView and both retry actions, so they all use the same
     * endpoint.
     */
    private void startSearch() {
        loadResults("https://handle.streamhub.example/search.php");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_result, container, false);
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
        title.setText("فیلم و سریال");
        backText.setText("جستجو");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        /*RecyclerView*/
        resultList = (RecyclerView) view.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        resultList.setLayoutManager(layoutManager);
        resultList.setHasFixedSize(true);
        /*TextView*/
        noResultText = (TextView) view.findViewById(R.id.textView_noResult);
        /*Font*/
        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/iran_sans_mobile.ttf");
        /*RootView*/
        rootView = view;
        /*Loading Dialog*/
        loadingDialog = new LoadingDialog.Builder(getActivity())
                .setSize(100)
                .setBackgroundColor(Color.WHITE)
                .setProgressColor(Color.DKGRAY)
                .build();
        // Not cancelable by the user; each outcome of loadResults closes it with cancel().
        loadingDialog.setCancelable(false);
        // Reads the static current request, which must already be set when this fragment is
        // created; a subtitle search swaps the background and replaces the title set above.
        if (SearchFragment.currentRequest.getType() == SearchType.Subtitle) {
            FrameLayout backgroundLayout = (FrameLayout) view.findViewById(R.id.result_rootLayout);
            backgroundLayout.setBackgroundResource(R.drawable.background_subtitle);
            title.setText("زیرنویس");
        }
        /*StringRequest*/
        startSearch();
        return view;
    }

    /**
     * Each call creates its own RequestQueue and stops it in whichever callback finishes, so a
     * queue never serves more than one request.
     */
    void loadResults(String url) {
        loadingDialog.show();
        groups.clear();
        final RequestQueue queue = Volley.newRequestQueue(getActivity());
        StringRequest searchRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Stops this call's private queue; nothing else is queued on it.
                        queue.stop();
                        try {
                            resultJson = new JSONArray(response);
                            parseResults();
                            if (groups.size() > 0) {
                                SectionedRecyclerViewAdapter sectionAdapter = new SectionedRecyclerViewAdapter();
                                for (int i = 0; i < groups.size(); i++) {
                                    // Sections keep the order of the groups in the response, and a
                                    // group with a null type gets the constructor without a
                                    // ContentType.
                                    sectionAdapter.addSection(groups.get(i).getType() != null ? new SectionedAdapter(groups.get(i).getTitle(), groups.get(i).getItems(), getActivity(), getFragmentManager(), groups.get(i).getType()) : new SectionedAdapter(groups.get(i).getTitle(), groups.get(i).getItems(), getActivity(), getFragmentManager()));
                                }
                                resultList.setAdapter(sectionAdapter);
                                resultList.setVisibility(View.VISIBLE);
                                noResultText.setVisibility(View.GONE);
                            } else {
                                resultList.setVisibility(View.GONE);
                                noResultText.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            resultList.setVisibility(View.GONE);
                            noResultText.setVisibility(View.VISIBLE);
                            Log.e("JSONException", "Error: " + e.toString());
                        }
                        // Reached after both the success and the JSON-failure paths, so the dialog
                        // always closes once a response arrives.
                        loadingDialog.cancel();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        loadingDialog.cancel();
                        // LENGTH_INDEFINITE keeps the bar up until its action is used or onPause
                        // dismisses it.
                        snackbar = TSnackbar.make(rootView, "عدم ارتباط با سرور !", TSnackbar.LENGTH_INDEFINITE);
                        snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
                        snackbar.setAction("تلاش مجدد", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startSearch();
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
                            queue.stop();
                            //Re-Run method with new address
                            loadResults(newUrl);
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
                Map<String, String> param = new HashMap<>();
                param.put("keyword", SearchFragment.currentRequest.getKeyword());
                param.put("os", "android");
                param.put("v", "2.3");
                if (SearchFragment.currentRequest.getType() == SearchType.Media) {
                    param.put("type", "media");
                } else if (SearchFragment.currentRequest.getType() == SearchType.Subtitle) {
                    param.put("type", "subtitle");
                }
                param.put("email", new com.b.a.a.a_2(SearchResultFragment.this.getActivity()).a("email", ""));
                param.put("token", new TokenHelper().getTimeToken(SearchResultFragment.this.getActivity()));
                // The signature is computed over a token from its own getTimeToken call, separate
                // from the one stored under "token".
                param.put("sign", new TokenHelper().signRequest(new TokenHelper().getTimeToken(SearchResultFragment.this.getActivity()), SearchResultFragment.this.getActivity()));
                return param;
            }
        };
        // 15000 ms socket timeout with zero retries, so a slow server reaches the error path after
        // one attempt.
        searchRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // When offline the request is never queued; only the message differs from the server-error
        // snackbar, and its action retries the same way.
        if (isNetworkAvailable() == false) {
            queue.stop();
            loadingDialog.cancel();
            snackbar = TSnackbar.make(rootView, "خطا در اتصال اینترنت !", TSnackbar.LENGTH_INDEFINITE);
            snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
            snackbar.setAction("تلاش مجدد", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startSearch();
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
            queue.add(searchRequest);
        }
    }

    @Override
    public void onPause() {
        // An indefinite snackbar never hides by itself, so it is dismissed when the fragment
        // pauses.
        super.onPause();
        if (snackbar != null)
            snackbar.dismiss();
    }
}
