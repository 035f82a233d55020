// Stand-in alias of com.shared.prefs.store.PrefsStore under its shrunk name: a(key, def) reads, a() edits (a_3).
package com.b.a.a;

import android.content.Context;

import com.shared.prefs.store.PrefsStore;

public class a_2 extends PrefsStore {
    public a_2(Context context) {
        super(context);
    }

    public String a(String key, String defValue) {
        return getString(key, defValue);
    }

    public a_3 a() {
        return new a_3(prefs.edit());
    }

    public static class a_3 extends PrefsStore.Editor {
        a_3(android.content.SharedPreferences.Editor editor) {
            super(editor);
        }
    }
}
