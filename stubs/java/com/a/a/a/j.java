// Stand-in for Volley's toolbox.Volley under its shrunk name: a(context) makes and starts a request queue.
package com.a.a.a;

import android.content.Context;

import com.a.a.n;

public class j {
    public static n a(Context context) {
        n queue = new n(context);
        queue.start();
        return queue;
    }
}
