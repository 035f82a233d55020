// Stand-in alias of AppCompatActivity under its shrunk name, as the licence screen calls it.
package android.support.v7.app;

public class c_2 extends AppCompatActivity {
}
