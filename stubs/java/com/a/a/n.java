// Stand-in for Volley's RequestQueue under its shrunk name: a(request) adds, b() stops.
package com.a.a;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public class n extends RequestQueue {
    public n(Context context) {
        super(new DiskBasedCache(new File(context.getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
    }

    public <T> Request<T> a(Request<T> request) {
        return add(request);
    }

    public void b() {
        stop();
    }
}
