// Stand-in for the support library SparseArrayCompat: the platform SparseArray.
package android.support.v4.util;

import android.util.SparseArray;

public class SparseArrayCompat<E> extends SparseArray<E> {
}
