/*
 * Runs the search screen. Typed queries, picks from a saved-history popup and picks from a
 * server-supplied hot-keyword popup all go through saveSearch. saveSearch records the query in a
 * static field, swaps in the result fragment and updates a JSON history list in default shared
 * preferences. A toggle switches the search target between media and subtitles. Each view creation
 * also starts background Volley POSTs that store a local-minus-server clock offset and compare a
 * version string for an update dialog. Every request gets its own queue, stopped in its callbacks,
 * and follows 301, 302, 303 and 307 redirects by calling its own method again with the Location
 * header.
 */
package ir.beldebex.popcorn.about;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.androidadvance.topsnackbar.TSnackbar;

import ir.beldebex.popcorn.R;
import ir.beldebex.popcorn.model.SearchQuery;
import ir.beldebex.popcorn.model.enums.SearchType;
import ir.beldebex.popcorn.fragment.SearchResultFragment;
import ir.beldebex.popcorn.fragment.SubscriptionFragment;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {

    Toolbar toolbar;
    LinearLayout subscriptionLayout;
    LinearLayout hotLayout;
    TextView searchButton;
    ImageView typeIcon;
    LinearLayout typeLayout;
    LinearLayout historyLayout;
    EditText searchEditText;
    b.a.a.a.a_2 hotPopup;
    /**
     * Filled from the latest hot-keyword response; positions in the hot popup's list index
     * straight into it.
     */
    ArrayList<String> hotKeywords;
    /**
     * Set to Media on every view creation; only the type toggle changes it, and saveSearch copies
     * it into each query.
     */
    SearchType searchType;
    /**
     * Both this and progressBar come from the most recent hot-keyword popup layout and are
     * replaced on each loadHotKeywords call.
     */
    ListView listView;
    ProgressBar progressBar;
    /**
     * Static, so it outlives this fragment instance; saveSearch sets it to the latest keyword and
     * type before the result fragment is committed.
     */
    public static SearchQuery currentRequest = null;

    public SearchFragment() {
    }

    /**
     * Called once per view creation; fetchOffset schedules its own retries on failure, so the
     * stored offset is written whenever a later attempt succeeds.
     */
    private void loadOffset() {
        fetchOffset("https://api.moviehub.example/offset.php");
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so reaching
     * the assignment after it means the package exists.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        // Returning true consumes every touch that reaches the root layout, so touches on its
        // empty areas are not passed on to views beneath it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                return true;
            }
        });
        // Started before the views are looked up; its callback only writes preferences, so its
        // timing relative to the rest of setup does not matter.
        loadOffset();

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        hotLayout = (LinearLayout) toolbar.findViewById(R.id.linearLayoutHot);
        subscriptionLayout = (LinearLayout) toolbar.findViewById(R.id.linearLayoutSubscription);
        searchEditText = (EditText) rootView.findViewById(R.id.editTextSearch);
        searchButton = (TextView) rootView.findViewById(R.id.textViewSearch);
        typeLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_searchType);
        historyLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_searchHistory);
        typeIcon = (ImageView) rootView.findViewById(R.id.imageView_searchType);
        // Every new view starts in media mode, even if the toggle was on subtitles when the
        // previous view was destroyed.
        searchType = SearchType.Media;

        // Loaded once here and captured by the type toggle listener for its snackbar text.
        final Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/iran_sans_mobile.ttf");

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty box does nothing; any non-empty text, even a single space, is searched.
                if (searchEditText.getText().toString().length() > 0) {
                    saveSearch(searchEditText.getText().toString());
                }
            }
        });

        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter submits; returning false for an empty box or for
                // other keys lets the EditText handle them normally.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (searchEditText.getText().toString().length() > 0) {
                        saveSearch(searchEditText.getText().toString());
                        return true;
                    }
                }
                return false;
            }
        });

        typeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = "";
                // Flips between the two targets and swaps the icon; any other SearchType value
                // returns before a snackbar is built.
                if (searchType == SearchType.Media) {
                    typeIcon.setImageResource(R.drawable.subtitle);
                    searchType = SearchType.Subtitle;
                    message = "جستجو در دیتابیس زیرنویس انجام خواهد شد";
                } else if (searchType == SearchType.Subtitle) {
                    typeIcon.setImageResource(R.drawable.movie);
                    searchType = SearchType.Media;
                    message = "جستجو در دیتابیس فیلم و سریال انجام خواهد شد";

                } else {
                    return;
                }
                // Announces the new target in a green snackbar with white, centered text in the
                // app font.
                TSnackbar snackbar = TSnackbar.make(view, message, TSnackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(Color.parseColor("#FF69955A"));
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.parseColor("#ffffffff"));
                textView.setTypeface(typeface);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                snackbar.show();
            }
        });

        historyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                LayoutInflater inflater = getActivity().getLayoutInflater();
                RelativeLayout popoverView = (RelativeLayout) inflater.inflate(R.layout.quick_action_search, null);
                final b.a.a.a.a_2 popup = new b.a.a.a.a_2(getActivity(), R.style.PopupAnimation, popoverView, popoverView);
                // History is a JSON array string, newest first; a missing or empty value gives an
                // empty list, and a parse error is only logged.
                String savedData = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("search_history", "");
                final ArrayList<String> historyItems = new ArrayList<>();
                if (savedData.length() > 0) {
                    try {
                        JSONArray array = new JSONArray(savedData);
                        for (int i = 0; i < array.length(); i++) {
                            historyItems.add(array.getString(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                ListView listView = (ListView) popoverView.findViewById(R.id.listView);
                // Rows keep the stored order, so position i in the click handler maps straight to
                // historyItems.get(i).
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.row_quick_listview, historyItems);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        popup.a();
                        // Choosing an entry runs saveSearch again, which moves that entry to the
                        // front of the stored history.
                        saveSearch(historyItems.get(i));
                    }
                });

                popup.a(historyLayout);
            }
        });

        hotLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap rebuilds the hot-keyword popup and fetches the list again; nothing is
                // kept between taps.
                loadHotKeywords("https://api.moviehub.example/search-top.php");
            }
        });

        subscriptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SubscriptionFragment subscriptionFragment = new SubscriptionFragment();
                // Added to the back stack so Back returns to this search screen.
                getFragmentManager().beginTransaction()
                        .replace(R.id.search_rootLayout, subscriptionFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()
                .getApplicationContext());
        // runTime counts view creations up to 2. The first creation reads 0 and stores 1; the
        // second reads 1, shows this dialog and stores 2. Later ones read 2, so with no other
        // writer to runTime the dialog appears once.
        if (prefs.getInt("runTime", 0) == 1) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_join_chanel);
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            LinearLayout backLayout = (LinearLayout) dialog.findViewById(R.id.linearLayout_back);
            LinearLayout joinLayout = (LinearLayout) dialog.findViewById(R.id.linearLayout_join);
            backLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            joinLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the messenger package is installed the intent is pinned to it;
                    // otherwise the same link goes to whatever app the system picks.
                    if (isAppInstalled(getActivity().getApplicationContext(), "org.telegram.messenger")) {
                        Intent telegramIntent = new Intent(Intent.ACTION_VIEW);
                        telegramIntent.setData(Uri.parse("https://telegram.me/example_channel"));
                        telegramIntent.setPackage("org.telegram.messenger");
                        getActivity().startActivity(telegramIntent);
                    } else {
                        Intent telegramIntent = new Intent(Intent.ACTION_VIEW);
                        telegramIntent.setData(Uri.parse("https://telegram.me/example_channel"));
                        startActivity(telegramIntent);
                    }
                    dialog.cancel();
                }
            });
            dialog.show();
        }
        // The counter stops at 2, so this preference write happens only during the first two
        // creations.
        int run = prefs.getInt("runTime", 0);
        if (run < 2) {
            prefs.edit().putInt("runTime", run + 1).apply();
        }
        // Runs on every view creation, independently of any search.
        checkUpdate("https://api.moviehub.example/latest.php");

        Bundle args = getArguments();
        if (args != null) {
            // A keyword passed in the arguments is searched at once only when longer than two
            // characters: abc is searched, ab is ignored.
            String keyword = args.getString("keyword", "");
            if (keyword.length() > 2)
                saveSearch(keyword);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.exit(0);
    }

    /**
     * Common end point of every search path: publishes the query, shows the result fragment, then
     * rewrites history. The history step reads the stored array, drops an equal entry, puts the
     * keyword first and trims to ten. A repeated search therefore moves to the top instead of
     * being stored twice.
     */
    private void saveSearch(String keyword) {
        currentRequest = new SearchQuery(keyword, searchType);
        SearchResultFragment searchResultFragment = new SearchResultFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.search_rootLayout, searchResultFragment)
                .addToBackStack(null)
                .commit();

        ArrayList<String> searchHistory = new ArrayList<>();
        SharedPreferences shr = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = shr.edit();
        String savedData = shr.getString("search_history", "");
        if (savedData.length() > 0) {
            try {
                JSONArray array = new JSONArray(savedData);
                for (int i = 0; i < array.length(); i++) {
                    searchHistory.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Matching uses exact string equality, so keywords that differ only in case or spacing
        // stay as separate entries.
        for (int i = 0; i < searchHistory.size(); i++) {
            if (searchHistory.get(i).equals(keyword)) {
                searchHistory.remove(i);
            }
        }
        // Most recent search first, at most ten entries kept
        searchHistory.add(0, keyword);
        // Example: with ten stored entries and a new keyword the list grows to 11, and index 10,
        // the oldest, is dropped. If the keyword was already stored, the removal above leaves 9,
        // the insert makes 10 and nothing is trimmed.
        if (searchHistory.size() > 10) {
            searchHistory.remove(10);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next history read in this process already sees the new list.
        editor.putString("search_history", new JSONArray(searchHistory).toString());
        editor.apply();
    }


    /**
     * Shows the popup with its progress bar, then POSTs to url with no parameters and expects a
     * JSON array of objects that each carry a keyword string. On success the progress bar gives
     * way to the list, and a tap on a row runs saveSearch with that keyword. On failure a snackbar
     * reports that the server could not be reached.
     */
    void loadHotKeywords(final String url) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        RelativeLayout popoverView = (RelativeLayout) inflater.inflate(R.layout.quick_action_hot, null);
        hotPopup = new b.a.a.a.a_2(getActivity(), R.style.PopupAnimation, popoverView, popoverView);
        hotKeywords = new ArrayList<>();
        listView = (ListView) popoverView.findViewById(R.id.listView);
        progressBar = (ProgressBar) popoverView.findViewById(R.id.progressBar);
        hotPopup.a(hotLayout);

        // A queue made for this single request; each callback stops it so its dispatcher threads
        // do not linger.
        final RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Stopped before parsing, so the queue is finished even if parsing throws.
                        requestQueue.stop();
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // An element without keyword throws here, ending the loop before
                                // the adapter is attached; the catch below only logs it.
                                hotKeywords.add(jsonObject.getString("keyword"));
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                                    R.layout.row_quick_listview, hotKeywords);
                            listView.setAdapter(adapter);
                            progressBar.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    hotPopup.a();
                                    saveSearch(hotKeywords.get(i));
                                }
                            });
                        } catch (JSONException e) {
                            Log.e("JSONException", "Error: " + e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                requestQueue.stop();
                hotPopup.a();
                TSnackbar.make(hotLayout, "عدم ارتباط با سرور !", TSnackbar.LENGTH_SHORT).show();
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
                        // The Location value restarts this method, which rebuilds the popup and
                        // the queue. Any other failure falls through to super, which ends in
                        // onErrorResponse.
                        String newUrl = volleyError.networkResponse.headers.get("Location");
                        requestQueue.stop();
                        loadHotKeywords(newUrl);
                        return;
                    }
                }
                super.deliverError(volleyError);
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * POSTs to url and expects a Base64 body whose decoded text is a whole number of seconds for
     * the server clock. It stores local seconds minus that number as a string under offset.
     * Example: local 1000 and server 940 store 60, and a server ahead of the local clock gives a
     * negative value. Each failed request schedules the same call again 30 seconds later, for as
     * long as requests keep failing.
     */
    void fetchOffset(final String url) {
        final RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        requestQueue.stop();
                        // An empty body is ignored and leaves any earlier stored offset in place.
                        if (response.length() > 0) {
                            try {
                                byte[] data = Base64.decode(response, Base64.DEFAULT);
                                String serverTime = null;
                                try {
                                    serverTime = new String(data, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                // Difference in seconds between the local clock and the server clock
                                int currentTime = (int) ((new Date().getTime()) * Math.pow(10, -3));
                                // A malformed Base64 body and a non-numeric decoded text both land
                                // in the catch below, because NumberFormatException is an
                                // IllegalArgumentException. A null serverTime also throws
                                // NumberFormatException here.
                                int offset = currentTime - Integer.valueOf(serverTime);

                                SharedPreferences shr = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                SharedPreferences.Editor editor = shr.edit();
                                editor.putString("offset", String.valueOf(offset));
                                editor.apply();
                            } catch (IllegalArgumentException e) { // not the base64 of a number
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                requestQueue.stop();
                // ask again a little later, not at once
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetchOffset(url);
                    }
                }, 30000);
            }
        }) {
            @Override
            public void deliverError(VolleyError volleyError) {
                if (volleyError.networkResponse != null) {
                    int statusCode = volleyError.networkResponse.statusCode;
                    if (HttpURLConnection.HTTP_MOVED_PERM == statusCode ||
                            statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                            statusCode == HttpURLConnection.HTTP_SEE_OTHER ||
                            statusCode == 307) {
                        // After a redirect, any later timed retries also use the redirected URL,
                        // since each call captures its own url.
                        String newUrl = volleyError.networkResponse.headers.get("Location");
                        requestQueue.stop();
                        fetchOffset(newUrl);
                        return;
                    }
                }
                super.deliverError(volleyError);
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * POSTs os=android and expects a JSON object with version, message and url. Any version text
     * other than 2.3, older or newer, opens a dialog showing message, and its update button opens
     * url with ACTION_VIEW. An unparseable body or a missing version is only logged, and request
     * errors stop the queue with no retry.
     */
    void checkUpdate(final String url) {
        final RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        requestQueue.stop();
                        if (response.length() > 0) {
                            try {
                                final JSONObject jsonObject = new JSONObject(response);
                                // A plain string comparison, so texts such as 2.30 or 2.3.0 also
                                // count as different and show the dialog.
                                if (!jsonObject.getString("version").equals("2.3")) {
                                    final Dialog dialog = new Dialog(getActivity());
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.dialog_update);
                                    dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                                    LinearLayout cancel = (LinearLayout) dialog.findViewById(R.id.linearLayout_cancel);
                                    LinearLayout update = (LinearLayout) dialog.findViewById(R.id.linearLayout_update);
                                    TextView message = (TextView) dialog.findViewById(R.id.textView_msg);

                                    // A missing message throws into the outer catch before the
                                    // dialog is shown.
                                    message.setText(jsonObject.getString("message"));

                                    cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.cancel();
                                        }
                                    });

                                    update.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                Intent telegramIntent = new Intent(Intent.ACTION_VIEW);
                                                // url is read only when the button is tapped, so a
                                                // missing url leaves the dialog open and only logs
                                                // the error.
                                                telegramIntent.setData(Uri.parse(jsonObject.getString("url")));
                                                SearchFragment.this.startActivity(telegramIntent);
                                                dialog.cancel();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    dialog.show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                requestQueue.stop();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> postData = new HashMap<>();
                postData.put("os", "android");
                return postData;
            }

            @Override
            public void deliverError(VolleyError volleyError) {
                if (volleyError.networkResponse != null) {
                    int statusCode = volleyError.networkResponse.statusCode;
                    if (HttpURLConnection.HTTP_MOVED_PERM == statusCode ||
                            statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                            statusCode == HttpURLConnection.HTTP_SEE_OTHER ||
                            statusCode == 307) {
                        String newUrl = volleyError.networkResponse.headers.get("Location");
                        requestQueue.stop();
                        checkUpdate(newUrl);
                        return;
                    }
                }
                super.deliverError(volleyError);
            }
        };
        requestQueue.add(stringRequest);
    }
}
