/*
 * Shows trailer cards in a grid and lets each card be bookmarked or played. getView binds each
 * TrailerItem to a recycled row, marks it as bookmarked when its JSON string appears in the
 * "trailer_list" array kept in default SharedPreferences, and toggles that entry when the bookmark
 * icon is tapped. The trailerList field caches that preference, and reloadTrailerList refreshes it
 * after every write so later binds see the change. Tapping the image calls fetchTrailer, which
 * POSTs the item's target, follows redirects by re-posting, and hands the response body to
 * playVideo as a video URL.
 */
package ir.beldebex.popcorn.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.androidadvance.topsnackbar.TSnackbar;
import com.etsy.android.grid.util.DynamicHeightImageView;
import com.squareup.picasso.Picasso;

import ir.beldebex.popcorn.R;
import ir.beldebex.popcorn.model.TrailerItem;
import lib.dialog.progress.LoadingDialog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrailerAdapter2 extends ArrayAdapter<TrailerItem> {
    /**
     * Holds the row's child views so recycled rows skip findViewById; it is stored as the row's
     * tag.
     */
    private static class ViewHolder {
        DynamicHeightImageView image;
        TextView title;
        ImageView bookmark;
    }

    private final LayoutInflater inflater;
    /**
     * Cached JSON array text of bookmarked items; it is empty when nothing has been saved, which
     * is why callers test length() > 1 before parsing it.
     */
    String trailerList;
    private Context context;
    private Activity activity;
    private View anchorView;

    public TrailerAdapter2(Context context, int resource, ArrayList<TrailerItem> objects, View anchorView, Activity activity) {
        super(context, resource, objects);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.activity = activity;
        this.anchorView = anchorView;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        trailerList = sp.getString("trailer_list", "");
    }

    /**
     * Must run after each editor.apply() in the bookmark listener, or getView keeps comparing
     * against the old list; apply updates the in-memory preferences at once, so this read already
     * sees the new value.
     */
    private void reloadTrailerList() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        trailerList = sp.getString("trailer_list", "");
    }

    /**
     * The server response body is used as the stream URL; setDataAndType sets the data again with
     * an explicit "video/mp4" type so video players are offered to open it.
     */
    private void playVideo(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setDataAndType(Uri.parse(link), "video/mp4");
        activity.startActivity(intent);
    }

    /**
     * Each call builds its own dialog and RequestQueue, and every exit path (success, error,
     * redirect, no network) cancels the dialog and stops the queue before anything else runs.
     */
    private void fetchTrailer(final String movie_link, final String movie_target) {
        final String link = movie_link;
        final String target = movie_target;
        // One-element array so the anonymous listeners can assign the snackbar they create.
        final TSnackbar[] snackbar = {null};
        final Typeface font_name = Typeface.createFromAsset(activity.getAssets(), "fonts/iran_sans_mobile.ttf");

        final LoadingDialog dialog = new LoadingDialog.Builder(activity)
                .setSize(100)
                .setBackgroundColor(Color.WHITE)
                .setProgressColor(Color.DKGRAY)
                .build();
        dialog.setCancelable(false);
        dialog.show();
        // A fresh queue per request, stopped in each callback, since nothing reuses it afterwards.
        final RequestQueue queue = Volley.newRequestQueue(context);
        final StringRequest myReq
                = new StringRequest(Request.Method.POST,
                link,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        playVideo(response);
                        dialog.cancel();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        dialog.cancel();
                        // The retry action calls fetchTrailer again with the same link and target,
                        // which opens a new dialog and queue.
                        snackbar[0] = TSnackbar.make(anchorView, "عدم ارتباط با سرور !", TSnackbar.LENGTH_LONG);
                        snackbar[0].getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
                        snackbar[0].setAction("تلاش مجدد", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                fetchTrailer(link, target);
                            }
                        });
                        TextView snackbarTextView = (TextView) snackbar[0].getView().findViewById(R.id.snackbar_text);
                        TextView snackbarActionTextView = (TextView) snackbar[0].getView().findViewById(R.id.snackbar_action);
                        snackbarTextView.setTextColor(Color.parseColor("#ff484638"));
                        snackbarActionTextView.setTextColor(Color.parseColor("#ff484638"));
                        snackbarTextView.setTypeface(font_name);
                        snackbarActionTextView.setTypeface(font_name);
                        snackbar[0].show();
                    }
                }) {
            // Runs before the ErrorListener, so a redirect never shows the error snackbar.
            @Override
            public void deliverError(VolleyError volleyError) {
                // follow redirects by posting again to the new location
                if (volleyError.networkResponse != null) {
                    int statusCode = volleyError.networkResponse.statusCode;
                    // Covers 301, 302, 303 and 307; for example, a 302 whose Location header is a
                    // new URL leads to a new POST to that URL with the same "target" parameter.
                    if (HttpURLConnection.HTTP_MOVED_PERM == statusCode || statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_SEE_OTHER || statusCode == 307) {
                        String newLink;
                        newLink = volleyError.networkResponse.headers.get("Location");
                        // The current queue and dialog are closed first because the recursive call
                        // creates its own.
                        queue.stop();
                        dialog.cancel();
                        fetchTrailer(newLink, target);
                        return;
                    }
                }
                // Any other status, or an error with no response at all, reaches the
                // ErrorListener.
                super.deliverError(volleyError);
            }

            @Override
            protected Map<String, String> getParams() {
                // Sent as a form-encoded POST body; the item's target is the only parameter.
                Map<String, String> params = new HashMap<>();
                params.put("target", target);
                return params;
            }
        };
        // 15-second timeout and zero retries, so one slow attempt ends in the error snackbar and
        // no repeat request is sent.
        myReq.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // With no active network the request is never queued, and the same styled snackbar is
        // shown with a different message.
        if (isNetworkAvailable()) {
            queue.add(myReq);
        } else {
            dialog.cancel();
            snackbar[0] = TSnackbar.make(anchorView, "خطا در اتصال اینترنت !", TSnackbar.LENGTH_LONG);
            snackbar[0].getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
            snackbar[0].setAction("تلاش مجدد", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fetchTrailer(link, target);
                }
            });
            TextView snackbarTextView = (TextView) snackbar[0].getView().findViewById(R.id.snackbar_text);
            TextView snackbarActionTextView = (TextView) snackbar[0].getView().findViewById(R.id.snackbar_action);
            snackbarTextView.setTextColor(Color.parseColor("#ff484638"));
            snackbarActionTextView.setTextColor(Color.parseColor("#ff484638"));
            snackbarTextView.setTypeface(font_name);
            snackbarActionTextView.setTypeface(font_name);
            snackbar[0].show();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Only checks that some active network is reported; it does not test whether it is
        // connected.
        return activeNetworkInfo != null;
    }

    /**
     * Shifts elements from index onward one slot to the right, starting at the end, then writes
     * the object at index. Example: [a, b] with index 0 gives put(2, b), put(1, a), put(0, obj),
     * which yields [obj, a, b].
     */
    public void insertJsonObject(int index, JSONObject jsonObject, JSONArray jsonArray) throws JSONException {

        for (int i = jsonArray.length(); i > index; i--) {
            jsonArray.put(i, jsonArray.get(i - 1));
        }
        jsonArray.put(index, jsonObject);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A new row is inflated only when there is no view to recycle; otherwise the holder is
        // read back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cardview_row_trailer, parent, false);
            vh = new ViewHolder();
            vh.image = (DynamicHeightImageView) convertView.findViewById(R.id.imageView);
            vh.title = (TextView) convertView.findViewById(R.id.textView);
            vh.bookmark = (ImageView) convertView.findViewById(R.id.imageView_bookMark);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        Picasso.with(context)
                .load(getItem(position).getImageUrl())
                .fit()
                .into(vh.image);
        // The ratio is taken from the item so the staggered grid keeps each image's shape before
        // Picasso finishes loading.
        vh.image.setHeightRatio(getItem(position).getHeightRatio());
        // Reset to the empty icon first because a recycled row may still show the filled icon from
        // another item.
        vh.bookmark.setImageResource(R.drawable.bookmark);
        if (trailerList.length() > 1) {
            try {
                JSONArray jsonArray = new JSONArray(trailerList);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObjectSaved = jsonArray.getJSONObject(i);

                    // An item counts as bookmarked only when its stored JSON string matches the
                    // saved object's toString() exactly.
                    if (getItem(position).getJson().equals(jsonObjectSaved.toString()))
                        vh.bookmark.setImageResource(R.drawable.bookmark_filled);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final ViewHolder finalVh = vh;
        vh.bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = sp.edit();

                // A list of one character or less cannot hold a saved object, so that case starts
                // a new array in the else branch below.
                if (trailerList.length() > 1) {
                    boolean need_to_put = true;
                    try {
                        JSONArray jsonArray = new JSONArray(trailerList);
                        JSONObject jsonObj;

                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObj = jsonArray.getJSONObject(i);
                            if (jsonObj.toString().equals(getItem(position).getJson())) {
                                // A match means the item was already saved, so it is removed,
                                // written back, and the icon is cleared.
                                jsonArray.remove(i);
                                editor.putString("trailer_list", jsonArray.toString());
                                editor.apply();
                                reloadTrailerList();
                                finalVh.bookmark.setImageResource(R.drawable.bookmark);
                                need_to_put = false;
                            }
                        }
                        // Nothing was removed, so the item is added at the front, putting the
                        // newest bookmark first.
                        if (need_to_put) {
                            try {
                                JSONObject jsObj = new JSONObject(getItem(position).getJson());
                                insertJsonObject(0, jsObj, jsonArray);
                                editor.putString("trailer_list", jsonArray.toString());
                                editor.apply();
                                reloadTrailerList();
                                finalVh.bookmark.setImageResource(R.drawable.bookmark_filled);
                            } catch (JSONException e) {

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // If the saved text does not parse as an array, it is replaced by a new
                        // array that holds only this item.
                        JSONArray jsonArray = new JSONArray();
                        try {
                            JSONObject jsObj = new JSONObject(getItem(position).getJson());
                            insertJsonObject(0, jsObj, jsonArray);
                            editor.putString("trailer_list", jsonArray.toString());
                            editor.apply();
                            reloadTrailerList();
                            finalVh.bookmark.setImageResource(R.drawable.bookmark_filled);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    // First bookmark: the list becomes a one-element array.
                    JSONArray jsonArray = new JSONArray();
                    try {
                        JSONObject jsObj = new JSONObject(getItem(position).getJson());
                        insertJsonObject(0, jsObj, jsonArray);
                        editor.putString("trailer_list", jsonArray.toString());
                        editor.apply();
                        reloadTrailerList();
                        finalVh.bookmark.setImageResource(R.drawable.bookmark_filled);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // An empty title hides the TextView (GONE), so the card shows the image alone without
        // blank space.
        if (getItem(position).getTitle().length() > 0) {
            vh.title.setText(getItem(position).getTitle());
            vh.title.setVisibility(View.VISIBLE);
        } else {
            vh.title.setVisibility(View.GONE);
        }

        // The listener is set again on every bind so a recycled row plays the item at its current
        // position.
        vh.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchTrailer("https://media.moviesite.example/trailers-watch.php", getItem(position).getTarget());
            }
        });
        return convertView;
    }
}
