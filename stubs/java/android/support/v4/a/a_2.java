// Stand-in for the support library ContextCompat (obfuscated name): colours through the platform Context.
package android.support.v4.a;

import android.content.Context;

public class a_2 {

    public static int c(Context context, int id) { return context.getColor(id); }
}
