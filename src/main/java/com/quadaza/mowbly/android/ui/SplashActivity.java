/*
 * Shows a centred text view with the installation task's progress and starts the task in the
 * background as soon as it is created. When the task ends, it returns RESULT_OK or RESULT_CANCELED
 * with the restart flag as an extra, then finishes. The base task's operation always succeeds;
 * subclasses supply another task through createInstallationTask.
 */
package com.quadaza.mowbly.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Runs the installation task while showing its progress, then returns its outcome to the page
 * activity: RESULT_OK on success, with "restart" telling whether the app should start anew.
 */
public class SplashActivity extends Activity {

    public static final String EXTRA_RESTART = "restart";

    private TextView progressView;
    private boolean shouldRestart = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressView = new TextView(this);
        progressView.setGravity(Gravity.CENTER);
        setContentView(progressView);
        createInstallationTask().execute();
    }

    protected InstallationTask createInstallationTask() {
        return new InstallationTask();
    }

    /**
     * The flag is read only when the task finishes, so it must be set before then.
     */
    public void setShouldRestart(boolean shouldRestart) {
        this.shouldRestart = shouldRestart;
    }

    protected class InstallationTask extends AsyncTask<Void, String, Boolean> {

        public InstallationTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return doOperation(params);
        }

        protected boolean doOperation(Void... params) {
            return true;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Shows only the first string of each progress update.
            progressView.setText(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Intent data = new Intent();
            // Read on the UI thread after the background work ends, so any value the work set is
            // included.
            data.putExtra(EXTRA_RESTART, shouldRestart);
            setResult(success ? RESULT_OK : RESULT_CANCELED, data);
            finish();
        }
    }
}
