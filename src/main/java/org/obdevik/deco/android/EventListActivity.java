/*
 * Lists stored observation records and opens one in a viewer when the user taps it. Each time the
 * activity resumes, a LoadEventData task shows an indeterminate progress dialog. It then scans the
 * configured data store directory on a background thread for files ending in ".ser" and reads each
 * one with DataUtil.read, dropping its image data and recording its full path. Back on the UI
 * thread, the task hands the list to the EventListAdapter and dismisses the dialog. A tap reads
 * the clicked ObservationData back from the adapter and passes its path to EventViewerActivity as
 * the "path" extra.
 */
package org.obdevik.deco.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltador.logging.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import org.obdevik.deco.android.model.DataUtil;
import org.obdevik.deco.android.model.ObservationData;

public final class EventListActivity extends Activity {

    private static final String LOGTAG = EventListActivity.class.getSimpleName();

    private static final boolean DEBUG = true;

    /**
     * Key used by both showDialog and dismissDialog; onCreateDialog builds a ProgressDialog only
     * for this key and returns null for any other.
     */
    protected static final int INDETERMINATE_DIALOG_KEY = 0;

    /**
     * Holds this activity so the anonymous click listener below can use it as the Context when it
     * starts the viewer.
     */
    private Context context;

    private boolean isVisible;

    private ListView listView;

    private EventListAdapter listAdapter;

    /**
     * Set when onCreateDialog builds the dialog; showing and dismissing go through the activity's
     * managed-dialog calls with INDETERMINATE_DIALOG_KEY, not through this field.
     */
    private ProgressDialog progressDialog;

    /**
     * The load started by the last onResume; onPause cancels it, so its result never reaches a
     * paused or destroyed activity (whose managed dialogs are gone), and onResume loads anew.
     */
    private LoadEventData task;

    public EventListActivity() {
        context = this;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        if (DEBUG) {
            Log.d(LOGTAG, "onCreate");
        }

        super.onCreate(savedInstanceState);

        initialize();

        // Set the layout of the activity.
        setContentView(R.layout.event_list);

        listView = (ListView) findViewById(R.id.list_view);

        // The adapter starts with no list, so getCount reports zero and no rows are drawn until
        // the task started in onResume delivers data.
        listAdapter = new EventListAdapter(this);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView,
                                    final View view,
                                    final int position,
                                    final long id) {
                if (DEBUG) {
                    Log.d(LOGTAG, "onItemClick(): adapterView=" + adapterView.getClass().getSimpleName());
                    Log.d(LOGTAG, "onItemClick(): view=" + view.getClass().getSimpleName());
                }

                // The item is an ObservationData built by LoadEventData, so its path is the full
                // path joined there, e.g. the store path, then "/", then "a.ser".
                ObservationData observationData = (ObservationData)listAdapter.getItem(position);
                String path = observationData.getPath();
                if (DEBUG) {
                    Log.d(LOGTAG, "path=" + path);
                }
                // The viewer reads the "path" extra and loads the full record from disk again,
                // because the copies in this list had their image data set to null.
                Intent intent = new Intent(context, EventViewerActivity.class);
                intent.putExtra("path", path);
                context.startActivity(intent);
            }
        });
    }

    private void initialize() {
        if (DEBUG) {
            Log.d(LOGTAG, "initialize(): *** STARTING");
        }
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

        // ***EXECUTE TASKS*** //
        task = new LoadEventData();
        task.execute();

        isVisible = true;
    }

    @Override
    public void onPause() {
        if (DEBUG) {
            Log.d(LOGTAG, "onPause");
        }

        super.onPause();

        task.cancel(false);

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
        // Both items only start another activity; false is returned in every case, including after
        // handling one.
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

        // Runs before every display, so the message and the indeterminate and cancelable settings
        // are applied to the cached dialog as well as to a new one.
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
     * Loads record summaries off the UI thread; onPreExecute and onPostExecute run on the UI
     * thread, so the dialog and the adapter are touched only there.
     */
    private class LoadEventData extends AsyncTask<Void, Void, ArrayList<ObservationData>> {

        private final String LOGTAG = LoadEventData.class.getSimpleName();

        private final boolean DEBUG = true;

        protected void onPreExecute() {
            showIndeterminateProgress();
        }

        @Override
        protected ArrayList<ObservationData> doInBackground(final Void... params) {
            if (DEBUG) {
                Log.d(LOGTAG, "**** doInBackground() STARTING");
            }

            String srcpath = ConfigManager.getAbsoluteDataStorePath();
            ArrayList<ObservationData> list = new ArrayList<ObservationData>();

            try {
                File srcdir = new File(srcpath);
                boolean isdir = srcdir.isDirectory();
                // A missing store or a path that is not a directory gives an empty list, which
                // still reaches onPostExecute, clearing the adapter and dismissing the dialog.
                if (isdir == false) {
                    if (DEBUG) {
                        Log.e(LOGTAG, "srcdir is NOT directory!");
                    }

                    return list;
                }

                // Accepts only names ending in ".ser"; for example "x.ser" passes, while
                // "x.ser.tmp" and "x.txt" do not.
                FilenameFilter filter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".ser")) {
                            return true;
                        }
                        else {
                            return false;
                        }
                    }
                };

                String[] files = srcdir.list(filter);
                // File.list returns null when the directory can't be listed, and that case is
                // counted as zero files.
                int fileCount = (files == null) ? 0 : files.length;
                if (DEBUG) {
                    Log.d(LOGTAG, "fileCount=" + fileCount);
                }

                if (fileCount == 0) {
                    return list;
                }

                // The names from list are relative, so each one is joined to the store path with
                // "/" to make the path that is later passed to the viewer.
                for (String path : files) {
                    StringBuilder sb = new StringBuilder(srcpath);
                    sb.append("/");
                    sb.append(path);
                    path = sb.toString();

                    if (DEBUG) {
                        Log.d(LOGTAG, "path=" + path);
                    }

                    ObservationData observationData = DataUtil.read(path);
                    // Files for which DataUtil.read returns null are skipped, so the list can hold
                    // fewer entries than fileCount.
                    if (observationData != null) {
                        // Drop the image data before keeping the entry in the list
                        observationData.setData(null);
                        observationData.setPath(path);
                        list.add(observationData);
                    }
                }
            }
            catch (final Throwable ex) {
                // Reached on any failure while scanning or reading; the loop stops, and the
                // entries gathered up to that point are still returned below.
                Log.e(LOGTAG, ex);
                ex.printStackTrace();
            }

            if (DEBUG) {
                Log.d(LOGTAG, "**** doInBackground() ENDING");
            }

            return list;
        }

        @Override
        protected void onPostExecute(final ArrayList<ObservationData> list) {
            // setList calls notifyDataSetChanged so the ListView redraws; the dialog is dismissed
            // afterwards, on the UI thread.
            listAdapter.setList(list);
            cancelDialog();
        }
    }
}
