// Stand-in for Volley's StringRequest under its shrunk name: a(d) retry policy, n() = getParams, b(t) = deliverError.
package com.a.a.a;

import com.a.a.d;
import com.a.a.o;
import com.a.a.t;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public class i extends StringRequest {
    public i(int method, String url, o.b_2<String> listener, o.a_2 errorListener) {
        super(method, url, listener, errorListener);
    }

    public void a(d retryPolicy) {
        setRetryPolicy(retryPolicy);
    }

    protected Map<String, String> n() {
        return null;
    }

    @Override
    protected Map<String, String> getParams() {
        return n();
    }

    public void b(t error) {
        super.deliverError(error);
    }

    @Override
    public void deliverError(VolleyError error) {
        b(t.of(error));
    }
}
