// Stand-in for VolleyError under its shrunk name: field a is the network response (a status, c headers) or null.
package com.a.a;

import com.android.volley.VolleyError;

public class t extends VolleyError {
    public final k a;

    public t(VolleyError error) {
        super(error.networkResponse);
        initCause(error);
        a = error.networkResponse == null ? null : new k(error.networkResponse);
    }

    public static t of(VolleyError error) {
        return error instanceof t ? (t) error : new t(error);
    }
}
