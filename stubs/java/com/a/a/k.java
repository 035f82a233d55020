// Stand-in for Volley's NetworkResponse under a shrunk name: a = status code, c = headers.
package com.a.a;

import com.android.volley.NetworkResponse;

import java.util.Map;

public class k extends NetworkResponse {
    public final int a;
    public final Map<String, String> c;

    public k(NetworkResponse response) {
        super(response.statusCode, response.data, response.headers, response.notModified, response.networkTimeMs);
        a = statusCode;
        c = headers;
    }
}
