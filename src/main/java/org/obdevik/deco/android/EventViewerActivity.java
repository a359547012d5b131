/*
 * Shows one stored observation full screen as a highlighted bitmap. The caller passes the file
 * path in the "path" extra, and initialize, run at the end of onCreate, starts LoadEventData, whose
 * onPreExecute shows the indeterminate progress dialog. On a background thread the task reads the
 * record with DataUtil.read and has DataUtil.highlightImageData build a bitmap sized from the
 * display metrics. On the UI thread it then sets that bitmap on the ImageView and dismisses the
 * dialog. The task is started last in onCreate, once displayMetrics and imageView are filled in;
 * the background work reads displayMetrics and the result handler uses imageView.
 */
package org.obdevik.deco.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zaltador.logging.Log;

import org.obdevik.deco.android.model.DataUtil;
import org.obdevik.deco.android.model.ObservationData;

public final class EventViewerActivity extends Activity {

    private static final String LOGTAG = EventViewerActivity.class.getSimpleName();

    private static final boolean DEBUG = true;

    protected static final int INDETERMINATE_DIALOG_KEY = 0;

    private ProgressDialog progressDialog;

    private ImageView imageView;

    /**
     * The single load of this activity; onDestroy cancels it, so its result never reaches a
     * destroyed activity (e.g. rotated), whose managed dialogs are gone.
     */
    private LoadEventData task;

    /**
     * Created here so the field is never null; onCreate replaces it with metrics filled from the
     * default display, and the background task reads the width, height and density from it.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();

    private Context context;

    private boolean isVisible;

    public EventViewerActivity() {
        context = this;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        if (DEBUG) {
            Log.d(LOGTAG, "onCreate");
        }

        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView, so the title bar is removed
        // here and the layout is set only afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Display display = getWindowManager().getDefaultDisplay();
        displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // The full-screen flag hides the status bar, so the image can use the full display size
        // measured above.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set the layout of the activity.
        setContentView(R.layout.event_view);

        imageView = (ImageView) findViewById(R.id.event_image);

        initialize();
    }

    private void initialize() {
        if (DEBUG) {
            Log.d(LOGTAG, "initialize(): *** STARTING");
        }

        // This is null if the activity was started without the extra; the task passes the value on
        // to DataUtil.read unchecked.
        String path = getIntent().getStringExtra("path");
        if (DEBUG) {
            Log.d(LOGTAG, "path=" + path);
        }

        // An AsyncTask instance can be executed only once, so a new one is made here; since this
        // runs only from onCreate, each activity instance loads its image exactly once.
        task = new LoadEventData();
        task.execute(path);

        if (DEBUG) {
            Log.d(LOGTAG, "initialize(): *** COMPLETED");
        }
    }

    @Override
    public void onRestart() {
        if (DEBUG) {
            Log.d(LOGTAG, "onRestart");
        }

        super.onRestart();
    }

    @Override
    protected void onResume() {
        if (DEBUG) {
            Log.d(LOGTAG, "onResume");
        }

        super.onResume();

        // Unlike the list screen, nothing is reloaded on resume; the image from the single load in
        // initialize stays on screen.
        isVisible = true;
    }

    @Override
    public void onPause() {
        if (DEBUG) {
            Log.d(LOGTAG, "onPause");
        }

        super.onPause();

        isVisible = false;
    }

    @Override
    protected void onStop() {
        if (DEBUG) {
            Log.d(LOGTAG, "onStop");
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (DEBUG) {
            Log.d(LOGTAG, "onDestroy");
        }

        super.onDestroy();

        task.cancel(false);
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        if (DEBUG) {
            Log.d(LOGTAG, "onRestoreInstanceState()");
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        if (DEBUG) {
            Log.d(LOGTAG, "onSaveInstanceState()");
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.sub_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Both items only start another activity; false is returned in every case.
        switch (item.getItemId()) {
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;

            case R.id.menu_help:
                startActivity(new Intent(this, HelpActivity.class));
                break;

            default:
        }

        return false;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (DEBUG) {
            Log.d(LOGTAG, "onCreateDialog" + ".threadId=" + Thread.currentThread().getId());
        }

        Dialog dialog = null;
        switch (id) {
            case INDETERMINATE_DIALOG_KEY: {
                dialog = new ProgressDialog(this);

                progressDialog = (ProgressDialog) dialog;

                break;
            }
            default:
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        if (DEBUG) {
            Log.d(LOGTAG, "onPrepareDialog" + ".threadId=" + Thread.currentThread().getId());
            Log.d(LOGTAG, "onPrepareDialog" + ".id=" + id);
            Log.d(LOGTAG, "onPrepareDialog" + ".dialog=" + dialog);
        }

        // Applied before every display, so the reused dialog always gets the please-wait message
        // and is indeterminate and cancelable.
        if (dialog instanceof ProgressDialog) {
            ((ProgressDialog)dialog).setMessage(getResources().getText(R.string.please_wait));
            ((ProgressDialog)dialog).setIndeterminate(true);
            ((ProgressDialog)dialog).setCancelable(true);
        }
    }

    private void showIndeterminateProgress() {
        showDialog(INDETERMINATE_DIALOG_KEY);
    }

    private void cancelDialog() {
        if (DEBUG) {
            Log.d(LOGTAG, "cancelDialog" + ".threadId=" + Thread.currentThread().getId());
        }

        dismissDialog(INDETERMINATE_DIALOG_KEY);
    }

    /**
     * Takes the file path as its single parameter and yields the full record, with the bitmap
     * built for this screen attached.
     */
    private class LoadEventData extends AsyncTask<String, Void, ObservationData> {

        private final String LOGTAG = LoadEventData.class.getSimpleName();

        private final boolean DEBUG = true;

        protected void onPreExecute() {
            showIndeterminateProgress();
        }

        @Override
        protected ObservationData doInBackground(final String... strings) {
            if (DEBUG) {
                Log.d(LOGTAG, "**** doInBackground() STARTING");
                Log.d(LOGTAG, "strings.length=" + strings.length);
                Log.d(LOGTAG, "displayMetrics.widthPixels=" + displayMetrics.widthPixels);
                Log.d(LOGTAG, "displayMetrics.heightPixels=" + displayMetrics.heightPixels);
                Log.d(LOGTAG, "displayMetrics.densityDpi=" + displayMetrics.densityDpi);
            }

            ObservationData observationData = null;
            // Only the first parameter is used; initialize always calls execute with exactly one
            // path.
            String path = strings[0];

            try {
                observationData = DataUtil.read(path);
                // The bitmap is built for the screen's pixel width, height and density, so it
                // matches the full-screen ImageView.
                Bitmap bitmap = DataUtil.highlightImageData(observationData,
                                                            displayMetrics.widthPixels,
                                                            displayMetrics.heightPixels,
                                                            displayMetrics.densityDpi);
                observationData.setBitmap(bitmap);
            }
            catch (final Throwable throwable) {
                // Any failure is logged, and the method still returns what it got: null if reading
                // failed, or a record on which setBitmap was never called if highlighting failed.
                Log.e(LOGTAG, throwable);
                throwable.printStackTrace();
            }
            finally {
                if (DEBUG) {
                    Log.d(LOGTAG, "**** doInBackground() ENDING");
                }
            }

            return observationData;
        }

        @Override
        protected void onPostExecute(final ObservationData data) {
            // A null result leaves the ImageView unchanged, but the dialog is dismissed either
            // way.
            if (data != null) {
                imageView.setImageBitmap(data.getBitmap());
            }
            cancelDialog();
        }
    }
}
