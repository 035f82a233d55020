package ir.beldebex.popcorn.about;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.i;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.a.a.a.j;
import com.a.a.n;
import com.a.a.o;
import com.a.a.t;
import com.androidadvance.topsnackbar.TSnackbar;
import com.etsy.android.grid.StaggeredGridView;

import ir.beldebex.popcorn.R;
import ir.beldebex.popcorn.adapter.TrailerAdapter2;
import ir.beldebex.popcorn.model.TrailerItem;
import ir.beldebex.popcorn.fragment.SavedTrailerFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrailerFragment extends i {
    View rootView;
    TrailerAdapter2 trailerAdapter;
    Toolbar toolbar;
    StaggeredGridView gridView;
    LinearLayout savedTrailerLayout;
    a.a.a.b_2 progressDialog;
    TSnackbar snackbar;
    Typeface typeface;
    LinearLayout tryAgainLayout;
    LinearLayout tryAgainContainer;

    public TrailerFragment() {
        snackbar = null;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) l().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null;
    }

    private void openSavedTrailers() {
        SavedTrailerFragment savedTrailerFragment = new SavedTrailerFragment();
        SavedTrailerFragment.mainController = this;
        n().a()
                .b(R.id.trailer_rootLayout, savedTrailerFragment)
                .a((String) null)
                .b();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.a(savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_trailer, container, false);

        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        typeface = Typeface.createFromAsset(l().getAssets(), "fonts/iran_sans_mobile.ttf");
        rootView = v;
        progressDialog = new a.a.a.b_2.a_2(l()).c(100).a(-1).b(Color.DKGRAY).a();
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


    public void loadTrailers(final String url) {
        progressDialog.show();
        tryAgainContainer.setVisibility(View.GONE);
        final n requestQueue = j.a(l());
        com.a.a.a.i stringRequest = new com.a.a.a.i(0, url,
                new o.b_2<String>() {
                    @Override
                    public void a(String response) {
                        requestQueue.b();
                        ArrayList<TrailerItem> items = new ArrayList<>();

                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                try {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    double heightWidthRatio = Double.parseDouble(jsonObject.getString("height")) / Double.parseDouble(jsonObject.getString("width"));
                                    items.add(new TrailerItem(jsonObject.getString("title"), jsonObject.getString("target"), jsonObject.getString("imageURL"), heightWidthRatio, jsonObject.toString()));
                                } catch (JSONException | NumberFormatException e) {

                                }
                            }
                        } catch (JSONException e) {
                            Log.e("JSONException", "Error: " + e.toString());
                        }
                        if (items.size() < 1) {
                            tryAgainContainer.setVisibility(View.VISIBLE);
                        } else {
                            tryAgainContainer.setVisibility(View.GONE);
                            trailerAdapter = new TrailerAdapter2(l().getApplicationContext(), android.R.layout.simple_list_item_1, items, rootView, l());
                            gridView.setAdapter(trailerAdapter);
                        }
                        progressDialog.cancel();
                    }
                }, new o.a_2() {
            @Override
            public void a(t volleyError) {
                requestQueue.b();
                progressDialog.cancel();
                snackbar = TSnackbar.a(rootView, "عدم ارتباط با سرور !", -1);
                snackbar.a().setBackgroundColor(Color.parseColor("#FFD4C24F"));
                TextView textView = (TextView) snackbar.a().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.parseColor("#ff484638"));
                textView.setTypeface(typeface);
                snackbar.b();
                tryAgainContainer.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            public void b(t volleyError) {
                // Follow HTTP redirects by repeating the request at the new location
                if (volleyError.a != null) {
                    int statusCode = volleyError.a.a;
                    if (301 == statusCode ||
                            statusCode == 302 ||
                            statusCode == 303 ||
                            statusCode == 307) {
                        String newUrl = volleyError.a.c.get("Location");
                        requestQueue.b();
                        loadTrailers(newUrl);
                        return;
                    }
                }
                super.b(volleyError);
            }
        };
        stringRequest.a(new com.a.a.d(15000, 0, 1.0F));
        if (!isNetworkAvailable()) {
            requestQueue.b();
            progressDialog.cancel();
            snackbar = TSnackbar.a(rootView, "خطا در اتصال اینترنت !", -1);
            snackbar.a().setBackgroundColor(Color.parseColor("#FFD4C24F"));
            TextView textView = (TextView) snackbar.a().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ff484638"));
            textView.setTypeface(typeface);
            snackbar.b();
            tryAgainContainer.setVisibility(View.VISIBLE);
        } else {
            requestQueue.a(stringRequest);
        }
    }

    @Override
    public void v() {
        super.v();
        System.exit(0);
    }
}
