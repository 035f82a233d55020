// Stand-in for a secure preferences library (com.shared.prefs.store): one private SharedPreferences file, "secure_prefs".
package com.shared.prefs.store;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    protected final SharedPreferences prefs;

    public PrefsStore(Context context) {
        prefs = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public Editor edit() {
        return new Editor(prefs.edit());
    }

    public static class Editor {
        private final SharedPreferences.Editor editor;

        protected Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor putString(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        public boolean commit() {
            return editor.commit();
        }

        public void apply() {
            editor.apply();
        }
    }
}
