/*
 * Lists the trailers stored as a JSON array in the default shared preferences under "trailer_list"
 * in a staggered grid, or shows a no-result layout when nothing is parsed. onCreateView inflates
 * the layout, turns each stored entry into a TrailerItem, and sends both the toolbar's
 * notSavedLayout click and the hardware back key to goBackAndReload. That helper pops this
 * fragment through the activity's back handling and then asks the static mainController to reload
 * the trailer list, so mainController has to be assigned before either path can fire.
 */
package ir.beldebex.popcorn.fragment;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.etsy.android.grid.StaggeredGridView;

import ir.beldebex.popcorn.R;
import ir.beldebex.popcorn.adapter.TrailerAdapter;
import ir.beldebex.popcorn.about.TrailerFragment;
import ir.beldebex.popcorn.model.TrailerItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedTrailerFragment extends Fragment {
    /* Controller */
    public static TrailerFragment mainController;
    /* View Vars */
    StaggeredGridView gridView;
    LinearLayout notSavedLayout;
    Toolbar toolbar;
    TrailerAdapter adapter;
    LinearLayout noResultLayout;

    /**
     * Leaves this screen first, then reloads the list in the controller that becomes visible
     * again.
     */
    private void goBackAndReload() {
        getActivity().onBackPressed();
        mainController.loadTrailers("https://handle.streamhub.example/trailers-list.php");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_saved_trailer, container, false);
        /*Disable Background Touch*/
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        /*GridView*/
        gridView = (StaggeredGridView) view.findViewById(R.id.grid_view);
        /*Toolbar*/
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        notSavedLayout = (LinearLayout) toolbar.findViewById(R.id.linearLayout_notSavedTrailer);
        /*No Result*/
        noResultLayout = (LinearLayout) view.findViewById(R.id.linearLayout_noResult);
        /*Shared Preferences*/
        String trailerJson = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("trailer_list", "");
        // Set Trailer Data
        ArrayList<TrailerItem> trailerList = new ArrayList<>();
        // A JSONException at any entry ends the whole loop; entries added before it stay in the
        // list and are still shown.
        try {
            JSONArray trailers = new JSONArray(trailerJson);
            for (int i = 0; i < trailers.length(); i++) {
                JSONObject trailerObj = trailers.getJSONObject(i);
                // Stored as height divided by width, e.g. height "300" and width "200" give 1.5.
                double resolution = Double.parseDouble(trailerObj.getString("height")) / Double.parseDouble(trailerObj.getString("width"));
                // The entry's full JSON text is passed along with the parsed fields.
                trailerList.add(new TrailerItem(trailerObj.getString("title"), trailerObj.getString("target"), trailerObj.getString("imageURL"), resolution, trailerObj.toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With no items the adapter is never created, so the grid stays empty behind the no-result
        // layout.
        if (trailerList.size() < 1) {
            noResultLayout.setVisibility(View.VISIBLE);
        } else {
            noResultLayout.setVisibility(View.GONE);
            adapter = new TrailerAdapter(getActivity().getApplicationContext(), android.R.layout.simple_list_item_1, trailerList, view, getActivity());
            gridView.setAdapter(adapter);
        }
        /*Back Button*/
        notSavedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackAndReload();
            }
        });
        /*Handle Back Key*/
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_UP runs the handler once per press, and returning true
                // stops the default back handling, which goBackAndReload already triggers itself.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    goBackAndReload();
                    return true;
                }
                return false;
            }
        });
        return view;
    }
}
