/*
 * Shows a staggered grid of trailers fetched as JSON, with a toolbar button that opens the
 * saved-trailers screen. onCreateView starts the first load and wires a retry button to the same
 * load. loadTrailers shows a non-cancelable loading dialog, checks for an active network, GETs the
 * list and builds a TrailerAdapter2 from the valid entries. The retry container is shown when a
 * load ends with no network, a server error or no usable item. Redirects 301, 302, 303 and 307
 * restart loadTrailers at the Location header.
 */
package ir.beldebex.popcorn.about;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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
import com.etsy.android.grid.StaggeredGridView;

import ir.beldebex.popcorn.R;
import ir.beldebex.popcorn.adapter.TrailerAdapter2;
import ir.beldebex.popcorn.model.TrailerItem;
import ir.beldebex.popcorn.fragment.SavedTrailerFragment;
import lib.dialog.progress.LoadingDialog;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrailerFragment extends Fragment {
    View rootView;
    TrailerAdapter2 trailerAdapter;
    Toolbar toolbar;
    StaggeredGridView gridView;
    LinearLayout savedTrailerLayout;
    LoadingDialog progressDialog;
    TSnackbar snackbar;
    Typeface typeface;
    LinearLayout tryAgainLayout;
    LinearLayout tryAgainContainer;

    public TrailerFragment() {
        snackbar = null;
    }

    /**
     * A null active-network entry means none exists; the connection state of a non-null one is not
     * checked.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null;
    }

    private void openSavedTrailers() {
        SavedTrailerFragment savedTrailerFragment = new SavedTrailerFragment();
        // The static field points at this instance before the saved-trailer fragment is committed.
        SavedTrailerFragment.mainController = this;
        getFragmentManager().beginTransaction()
                .replace(R.id.trailer_rootLayout, savedTrailerFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_trailer, container, false);

        // Returning true consumes every touch reaching the root, so touches on empty areas are not
        // passed on beneath it.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/iran_sans_mobile.ttf");
        rootView = v;
        // Non-cancelable, so the user cannot dismiss it; each completed load cancels it.
        progressDialog = new LoadingDialog.Builder(getActivity()).setSize(100).setBackgroundColor(Color.WHITE).setProgressColor(Color.DKGRAY).build();
        progressDialog.setCancelable(false);

        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        savedTrailerLayout = (LinearLayout) toolbar.findViewById(R.id.linearLayout_savedTrailer);
        tryAgainLayout = (LinearLayout) v.findViewById(R.id.linearLayout_tryAgain);
        tryAgainContainer = (LinearLayout) v.findViewById(R.id.linearLayout_tryAgainLayout);
        gridView = (StaggeredGridView) v.findViewById(R.id.grid_view);
        loadTrailers("https://api.moviehub.example/trailers-list.php");

        savedTrailerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSavedTrailers();
            }
        });
        tryAgainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTrailers("https://api.moviehub.example/trailers-list.php");
            }
        });
        return v;
    }


    /**
     * Hides the retry container and shows the dialog before building the request, so a retry tap
     * gives immediate feedback.
     */
    public void loadTrailers(final String url) {
        progressDialog.show();
        tryAgainContainer.setVisibility(View.GONE);
        final RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        requestQueue.stop();
                        ArrayList<TrailerItem> items = new ArrayList<>();

                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each element has its own try, so an entry with a missing field
                                // or a non-numeric size is skipped while the rest still load.
                                try {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    // Sizes arrive as strings and are parsed as doubles: height
                                    // 720 and width 1280 give 0.5625, passed to TrailerItem with
                                    // the element's raw JSON.
                                    double heightWidthRatio = Double.parseDouble(jsonObject.getString("height")) / Double.parseDouble(jsonObject.getString("width"));
                                    items.add(new TrailerItem(jsonObject.getString("title"), jsonObject.getString("target"), jsonObject.getString("imageURL"), heightWidthRatio, jsonObject.toString()));
                                } catch (JSONException | NumberFormatException e) {

                                }
                            }
                        } catch (JSONException e) {
                            // Reached when the whole body is not a JSON array; items stays empty,
                            // so the retry container is shown below.
                            Log.e("JSONException", "Error: " + e.toString());
                        }
                        if (items.size() < 1) {
                            tryAgainContainer.setVisibility(View.VISIBLE);
                        } else {
                            tryAgainContainer.setVisibility(View.GONE);
                            // A fresh adapter replaces any earlier one on each successful load.
                            trailerAdapter = new TrailerAdapter2(getActivity().getApplicationContext(), android.R.layout.simple_list_item_1, items, rootView, getActivity());
                            gridView.setAdapter(trailerAdapter);
                        }
                        progressDialog.cancel();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                requestQueue.stop();
                progressDialog.cancel();
                snackbar = TSnackbar.make(rootView, "عدم ارتباط با سرور !", TSnackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.parseColor("#ff484638"));
                textView.setTypeface(typeface);
                snackbar.show();
                tryAgainContainer.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            public void deliverError(VolleyError volleyError) {
                // Follow HTTP redirects by repeating the request at the new location
                if (volleyError.networkResponse != null) {
                    int statusCode = volleyError.networkResponse.statusCode;
                    if (HttpURLConnection.HTTP_MOVED_PERM == statusCode ||
                            statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                            statusCode == HttpURLConnection.HTTP_SEE_OTHER ||
                            statusCode == 307) {
                        String newUrl = volleyError.networkResponse.headers.get("Location");
                        requestQueue.stop();
                        loadTrailers(newUrl);
                        return;
                    }
                }
                super.deliverError(volleyError);
            }
        };
        // A 15000 ms timeout with zero retries, so a slow server fails once and the error path
        // shows the retry container.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Checked after the request is built; when offline the request is never queued, and the
        // same recovery UI as a server error is shown.
        if (!isNetworkAvailable()) {
            requestQueue.stop();
            progressDialog.cancel();
            snackbar = TSnackbar.make(rootView, "خطا در اتصال اینترنت !", TSnackbar.LENGTH_SHORT);
            snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ff484638"));
            textView.setTypeface(typeface);
            snackbar.show();
            tryAgainContainer.setVisibility(View.VISIBLE);
        } else {
            requestQueue.add(stringRequest);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.exit(0);
    }
}
