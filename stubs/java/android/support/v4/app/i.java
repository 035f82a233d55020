// Stand-in for the support library Fragment under its obfuscated name: a thin alias of Fragment.
package android.support.v4.app;

public class i extends Fragment {
}
