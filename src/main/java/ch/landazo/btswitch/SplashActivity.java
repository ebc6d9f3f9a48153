/*
 * Shows the splash layout and starts a background task that runs pending data migrations, then
 * waits until at least SPLASH_TIME_OUT milliseconds have passed since the task began. When the
 * task completes, it opens the main screen if first boot was recorded in shared preferences, or
 * the walkthrough otherwise, and then finishes the splash.
 */
package ch.landazo.btswitch;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import ch.landazo.btswitch.controllers.walkthrough.WalkthroughActivity;
import ch.landazo.btswitch.models.migration.MigrationManager;

public class SplashActivity extends Activity {
    enum Phase {
        Initializing,
        Generic,
        Devices,
        Migrations,
        Ready,
        Starting
    }

    public static final String TAG = "SplashActivity";
    /**
     * Minimum time, in milliseconds, that the background work plus waiting takes before the next
     * screen opens.
     */
    private static final long SPLASH_TIME_OUT = 500; // 0.5s

    private long bootedAt;
    private boolean initializationStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on the first resume only; a resume while the task still runs starts no second one.
        // The task calls finish when it is done.
        if (!initializationStarted) {
            initializationStarted = true;
            new InitializationTask().execute();
        }
    }

    private class InitializationTask extends AsyncTask<Void, SplashActivity.Phase, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The start time is taken when the background work begins, so the minimum duration
            // counts from there, not from onCreate.
            long bootedAt = System.currentTimeMillis();
            publishProgress(Phase.Initializing);

            publishProgress(Phase.Migrations);
            MigrationManager.MigrationSettings migrationSettings = new MigrationManager.FileMigrationSettings(SplashActivity.this);
            Log.i(TAG, "Migrations current / target = " + migrationSettings.getCurrentVersion() + " / " + migrationSettings.getTargetVersion());
            MigrationManager migrationManager = new MigrationManager(SplashActivity.this, migrationSettings);
            // Migrations run only when the settings report a need. They run on the background
            // thread, so the splash layout stays drawn meanwhile.
            if (migrationManager.shouldMigrate()) {
                migrationManager.run();
            }

            publishProgress(Phase.Ready);
            long diff = System.currentTimeMillis() - bootedAt;
            // Pads the elapsed time up to SPLASH_TIME_OUT: migrations taking 120 ms leave a 380 ms
            // sleep, while 700 ms gives -200 and no sleep at all.
            long timeout = SPLASH_TIME_OUT - diff;
            if (timeout > 0) {
                try {
                    Log.v(TAG, "yet to timeout: " + timeout);
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Phase... values) {
            Phase latestPhase = values[0];
            switch (latestPhase) {
                case Initializing:
                    break;
                case Generic:
                    break;
                case Devices:
                    break;
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Intent i;
            // Runs on the UI thread after the wait. A missing PREF_FIRST_BOOT_DONE counts as false
            // and sends the user to the walkthrough.
            if (MyApp.getSharedPreferences().getBoolean(MyApp.PREF_FIRST_BOOT_DONE, false)) {
                i = new Intent(SplashActivity.this, MainActivity.class);
            } else {
                i = new Intent(SplashActivity.this, WalkthroughActivity.class);
            }
            startActivity(i);
            // Finishing removes the splash from the back stack, so leaving the next screen does
            // not return here.
            finish();
        }
    }
}
