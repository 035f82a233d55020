// Stand-in for the support library LinearLayoutManager: vertical rows, as the ListView-based RecyclerView lays them out.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) { }
}
