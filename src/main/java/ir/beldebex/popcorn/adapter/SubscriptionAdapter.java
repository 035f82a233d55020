/*
 * Binds a list of Subscription items to card rows that each have a title, an on/off switch and a
 * delete icon, and runs the server calls behind the last two. A tap on the switch calls
 * toggleNotification, and confirming the delete dialog calls unsubscribe. Each call shows a
 * loading dialog, checks that a network exists, posts the item id with an email, a time token and
 * its signature, then acts on the reply. The items list is shared by all rows and callbacks and is
 * changed only through setActive and removeItem; removeItem also shows emptyView once the list is
 * empty.
 */
package ir.beldebex.popcorn.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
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
import ir.beldebex.popcorn.model.Subscription;
import lib.dialog.progress.LoadingDialog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SubscriptionAdapter extends RecyclerView.Adapter {


    /**
     * Positions passed between methods index into this list, so a removal shifts every later item
     * down by one.
     */
    private ArrayList<Subscription> items;
    /**
     * Every snackbar in this adapter is attached to this view.
     */
    private View anchorView;
    /**
     * Made visible by removeItem when the last item goes; nothing in this class hides it again.
     */
    private LinearLayout emptyView;
    private Activity activity;

    public SubscriptionAdapter(ArrayList<Subscription> items, Activity activity, View anchorView, LinearLayout emptyView) {
        this.items = items;
        this.activity = activity;
        this.anchorView = anchorView;
        this.emptyView = emptyView;
    }

    /**
     * Posts the toggle request for the item at position and sets both the given switch and the
     * item's active flag from the reply: body "1" turns both on, "0" turns both off, and any other
     * body puts the switch back to the stored flag. A redirect status restarts the whole call at
     * the Location URL with the same position and switch.
     */
    private void toggleNotification(String url, final int position, final CompoundButton toggle) {
        final LoadingDialog dialog = new LoadingDialog.Builder(activity).setSize(100).setBackgroundColor(Color.WHITE).setProgressColor(Color.DKGRAY).build();
        // The dialog cannot be dismissed by the user, so each outcome below (reply, error,
        // redirect, no network) cancels it explicitly.
        dialog.setCancelable(false);
        dialog.show();
        final Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/iran_sans_mobile.ttf");
        // A fresh queue for each call. Each callback stops the queue once its single request is
        // done, so its dispatcher threads do not stay alive.
        final RequestQueue queue = Volley.newRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        // This is an exact string match, so a reply such as "1\n" falls through to
                        // the last branch and only restores the switch.
                        if (response.equals("1")) {
                            toggle.setChecked(true);
                            items.get(position).setActive(true);
                            TSnackbar snackbar = TSnackbar.make(anchorView, "نوتیفیکشن های " + items.get(position).getTitle() + " فعال شد.", TSnackbar.LENGTH_SHORT);
                            snackbar.getView().setBackgroundColor(Color.parseColor("#FF69955A"));
                            TextView tvMsg = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                            tvMsg.setTextColor(Color.parseColor("#ffffffff"));
                            tvMsg.setTypeface(typeface);
                            tvMsg.setMaxLines(4);
                            tvMsg.setGravity(Gravity.CENTER_HORIZONTAL);
                            snackbar.show();
                        } else if (response.equals("0")) {
                            toggle.setChecked(false);
                            items.get(position).setActive(false);
                            TSnackbar snackbar = TSnackbar.make(anchorView, "نوتیفیکشن های " + items.get(position).getTitle() + " غیرفعال شد.", TSnackbar.LENGTH_SHORT);
                            snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
                            TextView tvMsg = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                            tvMsg.setTextColor(Color.parseColor("#ff484638"));
                            tvMsg.setTypeface(typeface);
                            tvMsg.setMaxLines(4);
                            tvMsg.setGravity(Gravity.CENTER_HORIZONTAL);
                            snackbar.show();
                        } else {
                            // For an unrecognised reply, the visual flip caused by the tap is
                            // undone by going back to the stored flag, and the item is left
                            // unchanged.
                            toggle.setChecked(items.get(position).isActive());
                        }
                        // Reached after every reply branch, so the loading dialog closes whatever
                        // the body was.
                        dialog.cancel();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any failure that is not a redirect, timeouts included, restores the switch to
                // the stored flag and shows the server-error snackbar.
                queue.stop();
                dialog.cancel();
                toggle.setChecked(items.get(position).isActive());
                TSnackbar snackbar = TSnackbar.make(anchorView, "عدم ارتباط با سرور !", TSnackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
                TextView tvMsg = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                tvMsg.setTextColor(Color.parseColor("#ff484638"));
                tvMsg.setTypeface(typeface);
                snackbar.show();
            }
        }) {

            // Follows HTTP redirects by re-posting to the Location header
            public void deliverError(VolleyError error) {
                // Only a failure that carries an HTTP response can be a redirect. Timeouts and
                // connection errors have no networkResponse and go straight on to the error
                // listener.
                if (error.networkResponse != null) {
                    int mStatusCode = error.networkResponse.statusCode;
                    if (HttpURLConnection.HTTP_MOVED_PERM == mStatusCode || mStatusCode == HttpURLConnection.HTTP_MOVED_TEMP || mStatusCode == HttpURLConnection.HTTP_SEE_OTHER || mStatusCode == 307) {
                        String redirectUrl = error.networkResponse.headers.get("Location");
                        // The current queue and dialog are closed before recursing because the
                        // recursive call opens its own; otherwise two loading dialogs would stack.
                        queue.stop();
                        dialog.cancel();
                        toggleNotification(redirectUrl, position, toggle);
                        return;
                    }
                }
                // Errors that are not redirects take Volley's normal path to onErrorResponse.
                super.deliverError(error);
            }

            // Volley calls this when it builds the request body, so the id is read from items at
            // that moment, using the position captured when the call was made.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The email sent is whatever this a_2 lookup returns for the key "email", with an
                // empty string as the fallback.
                String email = new com.b.a.a.a_2(activity).a("email", "");
                params.put("email", email);
                params.put("id", items.get(position).getId());
                params.put("token", new TokenHelper().getTimeToken(activity));
                // sign is computed by signRequest over a time token taken the same way as the
                // token parameter.
                params.put("sign", new TokenHelper().signRequest(new TokenHelper().getTimeToken(activity), activity));
                return params;
            }
        };
        // 15-second timeout with zero retries, so a slow server produces one error callback
        // instead of a second POST of the same toggle.
        request.setRetryPolicy(new DefaultRetryPolicy(15 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // With no network, no request is made: the switch is reset to the stored flag and a
        // connection-error snackbar is shown.
        if (isNetworkAvailable()) {
            queue.add(request);
        } else {
            dialog.cancel();
            toggle.setChecked(items.get(position).isActive());
            TSnackbar snackbar = TSnackbar.make(anchorView, "خطا در اتصال اینترنت !", TSnackbar.LENGTH_SHORT);
            snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
            TextView tvMsg = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            tvMsg.setTextColor(Color.parseColor("#ff484638"));
            tvMsg.setTypeface(typeface);
            snackbar.show();
        }

    }

    /**
     * Reports only whether the system has an active network at all; it does not check that the
     * server can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Removes the item, animates its row out, and shows emptyView when nothing is left. Rows below
     * keep the positions they were bound with, which is why the click handlers in bindSubscription
     * look the item up again with indexOf.
     */
    private void removeItem(int position) {
        items.remove(position);
        // notifyItemRemoved rather than a full refresh, so the other rows are not rebound and the
        // removal is animated.
        notifyItemRemoved(position);
        if (getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return inflateHolder(parent, i);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because inflateHolder is the only place this adapter creates holders.
        SubscriptionViewHolder holder = (SubscriptionViewHolder) viewHolder;
        bindSubscription(holder, position);
    }


    /**
     * Fills a row from the item at position and installs new click listeners on each bind, which
     * replace any listeners left by a recycled row. Both listeners capture the Subscription object
     * itself rather than the bound position.
     */
    public void bindSubscription(final SubscriptionViewHolder holder, final int position) {
        final Subscription subscription = items.get(position);
        holder.titleView.setText(items.get(position).getTitle());
        // No change listener is attached, so this setChecked does not start a server call; only a
        // click does.
        holder.activeSwitch.setChecked(items.get(position).isActive());
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = items.indexOf(subscription); // where the row's item is now: a removal above shifts it
                // A full-width confirmation dialog pinned to the bottom of the screen, with a
                // transparent window background so only the layout's own background shows.
                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_delete_subscription);
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
                LinearLayout agree = (LinearLayout) dialog.findViewById(R.id.linearLayout_agree);
                TextView msg = (TextView) dialog.findViewById(R.id.textView_msg);
                // The message includes the item's title, looked up at the index found when the
                // dialog opens.
                msg.setText("آیا مایل به حذف دائمی نوتیفیکشن های " + items.get(position).getTitle() + " هستید؟");
                agree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String Url = "https://handle.streamapp.example/subscription/unsubscribe.php";
                        // Passes the index found when the dialog opened. The item is removed only
                        // after the server replies DONE.
                        unsubscribe(Url, position);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        // An OnClickListener rather than a checked-change listener, so the setChecked calls in
        // toggleNotification's handlers do not start another request.
        holder.activeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String Url = "https://handle.streamapp.example/subscription/trigger.php";
                // By the time this runs, the Switch has already flipped itself on screen;
                // toggleNotification then keeps or undoes that flip based on the reply.
                toggleNotification(Url, items.indexOf(subscription), holder.activeSwitch);
            }
        });
    }

    /**
     * Posts an unsubscribe request for the item at position and removes it from the list only when
     * the reply is exactly DONE; any other reply just closes the loading dialog and leaves the
     * list as it is. Redirects, errors and the offline case follow the same pattern as
     * toggleNotification, but no switch is involved.
     */
    void unsubscribe(String url, final int position) {
        final LoadingDialog dialog = new LoadingDialog.Builder(activity).setSize(100).setBackgroundColor(Color.WHITE).setProgressColor(Color.DKGRAY).build();
        dialog.setCancelable(false);
        dialog.show();
        final Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/iran_sans_mobile.ttf");
        final RequestQueue queue = Volley.newRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        if (response.equals("DONE")) {
                            // Uses the index captured before the request was sent.
                            removeItem(position);
                        }
                        dialog.cancel();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure leaves the item in place and shows the server-error snackbar.
                queue.stop();
                dialog.cancel();
                TSnackbar snackbar = TSnackbar.make(anchorView, "عدم ارتباط با سرور !", TSnackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
                TextView tvMsg = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                tvMsg.setTextColor(Color.parseColor("#ff484638"));
                tvMsg.setTypeface(typeface);
                snackbar.show();
            }
        }) {

            // Follows HTTP redirects by re-posting to the Location header
            public void deliverError(VolleyError error) {
                if (error.networkResponse != null) {
                    int mStatusCode = error.networkResponse.statusCode;
                    if (HttpURLConnection.HTTP_MOVED_PERM == mStatusCode || mStatusCode == HttpURLConnection.HTTP_MOVED_TEMP || mStatusCode == HttpURLConnection.HTTP_SEE_OTHER || mStatusCode == 307) {
                        String redirectUrl = error.networkResponse.headers.get("Location");
                        // As in toggleNotification, the queue and dialog are closed before the
                        // recursive call opens new ones.
                        queue.stop();
                        dialog.cancel();
                        unsubscribe(redirectUrl, position);
                        return;
                    }
                }
                super.deliverError(error);
            }

            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                String email = new com.b.a.a.a_2(activity).a("email", "");
                params.put("email", email);
                // Read when the request body is built, using the same captured position that
                // removeItem later uses.
                params.put("id", items.get(position).getId());
                params.put("token", new TokenHelper().getTimeToken(activity));
                params.put("sign", new TokenHelper().signRequest(new TokenHelper().getTimeToken(activity), activity));
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(15 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // With no network, nothing is sent, the list stays unchanged and a connection-error
        // snackbar is shown.
        if (isNetworkAvailable()) {
            queue.add(request);
        } else {
            dialog.cancel();
            TSnackbar snackbar = TSnackbar.make(anchorView, "خطا در اتصال اینترنت !", TSnackbar.LENGTH_SHORT);
            snackbar.getView().setBackgroundColor(Color.parseColor("#FFD4C24F"));
            TextView tvMsg = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            tvMsg.setTextColor(Color.parseColor("#ff484638"));
            tvMsg.setTypeface(typeface);
            snackbar.show();
        }

    }

    public SubscriptionViewHolder inflateHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so RecyclerView attaches the card itself, while the parent still
        // supplies the layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_row_subscription, parent, false);
        return new SubscriptionViewHolder(v);
    }


    /**
     * Looks up the three row views once, when the holder is created, so binding only sets values.
     */
    static class SubscriptionViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        Switch activeSwitch;
        ImageView deleteButton;

        SubscriptionViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.textView_title);
            activeSwitch = (Switch) itemView.findViewById(R.id.switch_isActive);
            deleteButton = (ImageView) itemView.findViewById(R.id.imageView_delete);
        }
    }
}
