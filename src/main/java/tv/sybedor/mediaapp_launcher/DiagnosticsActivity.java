/*
 * Shows the diagnostics screen: inflates the main layout, optionally tints its root frame with a
 * color passed in the launching intent, then replaces that frame's contents with a new
 * DiagnosticFragment.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

import tv.sybedor.mediaapp_launcher.about.ui.DiagnosticFragment;
import tv.dorlanex.R;

public class DiagnosticsActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tv_sybedor_mediaapp_launcher_main);

        int backgroundColor = Color.WHITE;
        Intent intent = getIntent();
        if (intent != null) {
            backgroundColor = intent.getIntExtra("background_color", Color.WHITE);
        }
        // White is both the default and a skip value, so an intent without the extra, or one
        // carrying white, leaves the layout's own background untouched.
        if (backgroundColor != Color.WHITE) {
            FrameLayout root = findViewById(R.id.Root);
            root.setBackgroundColor(backgroundColor);
        }

        DiagnosticFragment diagnosticFragment = new DiagnosticFragment();
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.Root, diagnosticFragment)
                .commit();
    }
}
