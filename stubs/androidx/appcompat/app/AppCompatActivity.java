// Stand-in for androidx's AppCompatActivity (stubs/, see README): the platform Activity is enough
// for what this app calls.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {}
