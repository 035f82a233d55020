// Stand-in for Picasso's RequestCreator under a shrunk name: a() = fit(), a(view) = into(view).
package com.c.a;

import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;

public class x {
    private final RequestCreator creator;

    x(RequestCreator creator) {
        this.creator = creator;
    }

    public x a() {
        creator.fit();
        return this;
    }

    public void a(ImageView target) {
        creator.into(target);
    }
}
