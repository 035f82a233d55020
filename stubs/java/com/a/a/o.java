// Stand-in for Volley's Response listeners under their shrunk names: o.b_2 (success), o.a_2 (error, given a t).
package com.a.a;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class o {
    public interface b_2<T> extends Response.Listener<T> {
        void a(T response);

        @Override
        default void onResponse(T response) {
            a(response);
        }
    }

    public interface a_2 extends Response.ErrorListener {
        void a(t error);

        @Override
        default void onErrorResponse(VolleyError error) {
            a(t.of(error));
        }
    }
}
