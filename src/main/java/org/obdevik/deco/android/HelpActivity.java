/*
 * Shows the help text from R.layout.help.
 */
package org.obdevik.deco.android;

import android.app.Activity;
import android.os.Bundle;

import com.zaltador.logging.Log;

public final class HelpActivity extends Activity {

    private static final String LOGTAG = HelpActivity.class.getSimpleName();

    private static final boolean DEBUG = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        if (DEBUG) {
            Log.d(LOGTAG, "onCreate");
        }

        super.onCreate(savedInstanceState);

        // Set the layout of the activity.
        setContentView(R.layout.help);
    }
}
