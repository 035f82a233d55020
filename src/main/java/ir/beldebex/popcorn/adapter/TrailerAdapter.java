/*
 * Fills a list of trailer cards, each with a thumbnail sized by the item's height ratio, an
 * optional title and a bookmark icon. Bookmarks are stored in default SharedPreferences under
 * trailer_list as a JSON array of item objects, with the newest at index 0. trailerList caches
 * that text: it is read in the constructor and re-read by loadTrailerList after every write. A tap
 * on a thumbnail posts the item's target through requestTrailer, which treats the reply body as a
 * playable URL and passes it to playVideo.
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

public class TrailerAdapter extends ArrayAdapter<TrailerItem> {

    private final LayoutInflater inflater;
    private Context context;
    private View anchorView;
    private Activity activity;
    /**
     * Cached bookmark JSON. Text of length 0 or 1 counts as no bookmarks and is never parsed.
     */
    String trailerList;

    public TrailerAdapter(Context context, int layoutRes, ArrayList<TrailerItem> infos, View anchorView, Activity activity) {
        super(context, layoutRes, infos);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.activity = activity;
        this.anchorView = anchorView;
        trailerList = PreferenceManager.getDefaultSharedPreferences(activity).getString("trailer_list", "");

    }

    public View getView(final int pos, View inView, ViewGroup parent) {
        final TrailerViewHolder holder;
        if (inView == null) {
            inView = inflater.inflate(R.layout.cardview_row_trailer, parent, false);
            holder = new TrailerViewHolder();
            holder.thumbnail = (DynamicHeightImageView) inView.findViewById(R.id.imageView);
            holder.titleView = (TextView) inView.findViewById(R.id.textView);
            holder.bookmarkIcon = (ImageView) inView.findViewById(R.id.imageView_bookMark);
            inView.setTag(holder);
        } else {
            holder = (TrailerViewHolder) inView.getTag();
        }
        // fit() scales the image to the view's measured size, so the height ratio set next decides
        // the card's shape.
        Picasso.with(context)
                .load(getItem(pos).getImageUrl())
                .fit().into(holder.thumbnail);
        holder.thumbnail.setHeightRatio(getItem(pos).getHeightRatio());

        // Reset to the empty icon first, because a recycled view may still show the filled icon
        // from another item.
        holder.bookmarkIcon.setImageResource(R.drawable.bookmark);
        // A parse failure is only logged and leaves the icon empty.
        if (trailerList.length() > 1) {
            try {
                JSONArray nArray = new JSONArray(trailerList);
                for (int j = 0; j < nArray.length(); j++) {
                    JSONObject nObject = nArray.getJSONObject(j);
                    // An item counts as bookmarked when its JSON string equals a stored object's
                    // toString text exactly.
                    if (getItem(pos).getJson().equals(nObject.toString())) {
                        holder.bookmarkIcon.setImageResource(R.drawable.bookmark_filled);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Toggles the bookmark: if stored entries match the item's JSON they are removed,
        // otherwise the item's JSON is added at the front. Each branch writes the array back,
        // reloads the cache and sets the icon to match.
        holder.bookmarkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = preferences.edit();
                if (trailerList.length() > 1) {
                    JSONArray nArray;
                    try {
                        nArray = new JSONArray(trailerList);
                        boolean found = false;
                        for (int j = 0; j < nArray.length(); j++) {
                            JSONObject nObject = nArray.getJSONObject(j);
                            if (nObject.toString().equals(getItem(pos).getJson())) {
                                nArray.remove(j);
                                editor.putString("trailer_list", nArray.toString());
                                // apply writes to disk in the background but updates the in-memory
                                // preferences at once, so the loadTrailerList call just after it
                                // reads the new value.
                                editor.apply();
                                loadTrailerList();
                                found = true;
                                holder.bookmarkIcon.setImageResource(R.drawable.bookmark);
                            }
                        }
                        // No match, so the item becomes the newest bookmark at index 0.
                        if (!found) {
                            try {
                                JSONObject jsonObject = new JSONObject(getItem(pos).getJson());
                                insertJsonAt(0, jsonObject, nArray);
                                editor.putString("trailer_list", nArray.toString());
                                editor.apply();
                                loadTrailerList();
                                holder.bookmarkIcon.setImageResource(R.drawable.bookmark_filled);
                            } catch (JSONException e) {
                            }
                        }
                    } catch (JSONException e) {
                        // Stored text that does not parse as an array is replaced by a new array
                        // holding only this item.
                        e.printStackTrace();
                        JSONArray array = new JSONArray();
                        try {
                            JSONObject nObject = new JSONObject(getItem(pos).getJson());
                            insertJsonAt(0, nObject, array);
                            editor.putString("trailer_list", array.toString());
                            editor.apply();
                            loadTrailerList();
                            holder.bookmarkIcon.setImageResource(R.drawable.bookmark_filled);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                } else {
                    // No stored list yet, so a new one is started with this item.
                    JSONArray array = new JSONArray();
                    try {
                        JSONObject nObject = new JSONObject(getItem(pos).getJson());
                        insertJsonAt(0, nObject, array);
                        editor.putString("trailer_list", array.toString());
                        editor.apply();
                        loadTrailerList();
                        holder.bookmarkIcon.setImageResource(R.drawable.bookmark_filled);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // An empty title hides the text view entirely (GONE), so it takes no space in the card.
        if (getItem(pos).getTitle().length() > 0) {
            holder.titleView.setText(getItem(pos).getTitle());
            holder.titleView.setVisibility(View.VISIBLE);
        } else {
            holder.titleView.setVisibility(View.GONE);
        }
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trailer is fetched only on tap, and the item's target is the only request
                // parameter.
                requestTrailer("https://handle.streamapp.example/trailers-watch.php", getItem(pos).getTarget());
            }
        });

        return inView;
    }

    private void loadTrailerList() {
        trailerList = PreferenceManager.getDefaultSharedPreferences(activity).getString("trailer_list", "");
    }

    /**
     * Opens the URL in an app that handles video/mp4. setDataAndType replaces the data set by the
     * constructor, and startActivity throws ActivityNotFoundException if no app matches.
     */
    private void playVideo(String playUrl) {
        Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(playUrl));
        Uri playUri = Uri.parse(playUrl);
        videoIntent.setDataAndType(playUri, "video/mp4");
        activity.startActivity(videoIntent);
    }

    /**
     * Posts target to url and plays the reply body as a video URL. Errors and the offline case
     * show a long snackbar whose action calls this method again with the same arguments, and a
     * redirect restarts it at the Location URL.
     */
    private void requestTrailer(final String url, final String target) {
        // A one-element array, so the anonymous listeners can assign the snackbar they build even
        // though captured locals must be effectively final.
        final TSnackbar[] snackbar = {null};
        final Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/iran_sans_mobile.ttf");
        final LoadingDialog dialog = new LoadingDialog.Builder(activity).setSize(100).setBackgroundColor(Color.WHITE).setProgressColor(Color.DKGRAY).build();
        dialog.setCancelable(false);
        dialog.show();

        final RequestQueue queue = Volley.newRequestQueue(context);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String url) {
                        queue.stop();
                        playVideo(url);
                        dialog.cancel();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                dialog.cancel();
                snackbar[0] = TSnackbar.make(anchorView, "عدم ارتباط با سرور !", TSnackbar.LENGTH_LONG);
                snackbar[0].getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
                // The retry action runs the full flow again with the original url and target,
                // including a new loading dialog.
                snackbar[0].setAction("تلاش مجدد", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestTrailer(url, target);
                    }
                });
                TextView tvMsg = (TextView) snackbar[0].getView().findViewById(R.id.snackbar_text);
                TextView tvAction = (TextView) snackbar[0].getView().findViewById(R.id.snackbar_action);
                tvMsg.setTextColor(Color.parseColor("#ff484638"));
                tvAction.setTextColor(Color.parseColor("#ff484638"));
                tvMsg.setTypeface(typeface);
                tvAction.setTypeface(typeface);
                snackbar[0].show();
            }
        }) {

            // Follows HTTP redirects by re-posting to the Location header
            public void deliverError(VolleyError error) {
                if (error.networkResponse != null) {
                    int mStatusCode = error.networkResponse.statusCode;
                    if (HttpURLConnection.HTTP_MOVED_PERM == mStatusCode || mStatusCode == HttpURLConnection.HTTP_MOVED_TEMP || mStatusCode == HttpURLConnection.HTTP_SEE_OTHER || mStatusCode == 307) {
                        String redirectUrl = error.networkResponse.headers.get("Location");
                        // Closed before the recursive call, which opens its own queue and dialog.
                        queue.stop();
                        dialog.cancel();
                        requestTrailer(redirectUrl, target);
                        return;
                    }
                }
                super.deliverError(error);
            }

            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("target", target);
                return params;
            }
        };
        // 15-second timeout with no retries, so a failure reaches the snackbar after a single
        // attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(15 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // With no network, nothing is sent and the same retry snackbar is shown, this time with
        // the connection-error text.
        if (isNetworkAvailable()) {
            queue.add(request);
        } else {
            dialog.cancel();
            snackbar[0] = TSnackbar.make(anchorView, "خطا در اتصال اینترنت !", TSnackbar.LENGTH_LONG);
            snackbar[0].getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
            snackbar[0].setAction("تلاش مجدد", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestTrailer(url, target);
                }
            });
            TextView tvMsg = (TextView) snackbar[0].getView().findViewById(R.id.snackbar_text);
            TextView tvAction = (TextView) snackbar[0].getView().findViewById(R.id.snackbar_action);
            tvMsg.setTextColor(Color.parseColor("#ff484638"));
            tvAction.setTextColor(Color.parseColor("#ff484638"));
            tvMsg.setTypeface(typeface);
            tvAction.setTypeface(typeface);
            snackbar[0].show();

        }

    }


    /**
     * Reports only whether the system has an active network at all, not whether the server can be
     * reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Shifts entries from index to the end up by one, working from the end backwards so no entry
     * is overwritten, then stores value at index. Example: for [a,b] and index 0, b moves to 2 and
     * a to 1, then value goes to 0, giving [value,a,b].
     */
    public void insertJsonAt(int index, JSONObject value, JSONArray jsonArray) throws JSONException {
        for (int i = jsonArray.length(); i > index; i--) {
            jsonArray.put(i, jsonArray.get(i - 1));
        }
        jsonArray.put(index, value);
    }


    /**
     * The holder kept in each row's tag saves repeating the three findViewById lookups when a row
     * is reused.
     */
    private static class TrailerViewHolder {
        DynamicHeightImageView thumbnail;
        TextView titleView;
        ImageView bookmarkIcon;
    }
}
