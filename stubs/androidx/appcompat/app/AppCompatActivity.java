// Stand-in for androidx.appcompat (AppCompatActivity): the app's activity base, a FragmentActivity on the framework's own widgets and themes.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
