/*
 * Closes the whole app: exitApplication starts this activity in a cleared new task, and onCreate
 * finishes it at once and removes that task.
 */
package ir.beldebex.popcorn.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }

    // Leaves the app: clears its task and closes it
    public static void exitApplication(Context context) {
        Intent intent = new Intent(context, ExitActivity.class);
        // NEW_TASK lets a context that is not an activity start it, and CLEAR_TASK drops every
        // other activity of that task first.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }
}
