/*
 * Backs up the Realm database to a timestamped JSON file in the public downloads directory, and
 * restores from a single JSON file chosen with an external file picker. ViewHolder wires two
 * buttons to actionBackup and actionRestore. Backup runs in BackupTask: it shows a loading toast,
 * serializes and writes off the UI thread, and returns a Result whose message becomes a success
 * toast or an error dialog. Restore returns through onActivityResult, which reads the picked file,
 * parses it with Backup.fromJson, runs a begin, restore and commit transaction (cancelling it on
 * failure) and then refreshes the app widgets.
 */
package ch.landazo.btswitch.controllers.backup;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import ch.landazo.btswitch.MyApp;
import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.json.Backup;

import io.realm.Realm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;

import net.steamcrafted.loadtoast.LoadToast;

import ru.bartwell.exfilepicker.ExFilePickerActivity;
import ru.bartwell.exfilepicker.ExFilePickerParcelObject;

/**
 * <p>The activity which show controls to start backup and restore.</p>
 *
 * @see android.support.v7.app.ActionBarActivity
 */
public class BackupRestoreActivity extends ActionBarActivity {

    final private static String TAG = "BackupRestoreActivity";

    /**
     * Request code that onActivityResult checks to recognise the file picker's reply.
     */
    final private static int EX_FILE_PICKER_RESULT = 333;
    /**
     * Built in onCreate after setContentView, because its constructor looks up the buttons inside
     * the content view.
     */
    private ViewHolder mView;

    public BackupRestoreActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_restore);
        mView = new ViewHolder(getWindow().getDecorView().findViewById(android.R.id.content));
    }

    /**
     * Only the MEDIA_MOUNTED state counts as writable; a read-only mount returns false.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            return true;
        }
        return false;
    }

    /**
     * Accepts both read-write and read-only mounts, so it holds in every state where
     * isExternalStorageWritable does and in one more.
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can at least read the media
            return true;
        }
        return false;
    }

    /**
     * Returns the directory type constant, not a path; getSystemDirectory resolves it to the
     * shared downloads folder on external storage.
     */
    public static String getUserDirectory() {
        return Environment.DIRECTORY_DOWNLOADS;
    }

    public static File getSystemDirectory() {
        return Environment.getExternalStoragePublicDirectory(getUserDirectory());
    }

    public void actionBackup() {
        new BackupTask(this).execute();
    }

    public void actionRestore() {
        Intent intent = new Intent(getApplicationContext(), ExFilePickerActivity.class);
        // The picker is asked for one item, with json as its listed filter, starting in the same
        // downloads directory that BackupTask writes into.
        intent.putExtra("OnlyOneItem", true);
        intent.putExtra("FilterListed", new String[]{"json"});
        intent.putExtra("StartDirectory", Environment.getExternalStoragePublicDirectory(getUserDirectory()).getAbsolutePath());
        startActivityForResult(intent, EX_FILE_PICKER_RESULT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, and replies that carry no data, are ignored.
        if (requestCode == EX_FILE_PICKER_RESULT && data != null) {
            ExFilePickerParcelObject object = data.getParcelableExtra(ExFilePickerParcelObject.class.getCanonicalName());
            // Zero selected items means nothing to restore; otherwise only the first name is used,
            // appended directly to the picker's path.
            if (object.count > 0) {
                String fname = object.path + object.names.get(0);
                File file = new File(fname);
                if (!file.exists()) {
                    Toast.makeText(this, R.string.error_file_not_found, Toast.LENGTH_SHORT).show();
                } else {
                    // If reading fails, json stays null, and the parse step below rejects it and
                    // returns, so nothing is restored.
                    String json = null;
                    try {
                        json = readFile(file);
                    } catch (IOException e) {
                        Toast.makeText(this, R.string.error_file_not_read, Toast.LENGTH_SHORT).show();
                    }
                    Backup backup;
                    try {
                        // Gson returns null instead of throwing for null, empty or blank text.
                        backup = Backup.fromJson(json);
                        // A null result is turned into an exception so that it shares the
                        // parse-failure toast and the early return.
                        if (backup == null) {
                            throw new IllegalArgumentException("no JSON object");
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, R.string.error_json_parsing_failed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // This instance is opened here and closed below, once the transaction's
                    // try/catch completes.
                    Realm realm = Realm.getDefaultInstance();
                    Backup.RestoreTransaction transaction = backup.newRestoreTransaction(realm, this);
                    try {
                        // The chained calls run in order; an exception from any of them, commit
                        // included, lands in the catch, which calls cancel on the transaction.
                        transaction.begin().restore().commit();
                        Toast.makeText(this, R.string.restore_success, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        transaction.cancel();
                        Toast.makeText(this, R.string.restore_error, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    realm.close();
                    // Widgets are refreshed after both outcomes, since this runs after the catch.
                    MyApp.updateAllWidgets();
                }
            }
        }
    }

    /**
     * Reads the file line by line and appends the platform line separator after every line, the
     * last one included. An empty file gives an empty string. The finally closes the reader even
     * when readLine throws.
     */
    private String readFile(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            StringBuilder stringBuilder = new StringBuilder();
            String ls = System.getProperty("line.separator");
            String line = null;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(ls);
            }
            return stringBuilder.toString();
        } finally {
            reader.close();
        }
    }


    /**
     * <p>Holds instances of the layout's widgets</p>
     *
     * @see android.view.View
     */
    class ViewHolder {

        // Root view
        View root;

        Button btnBackup;
        Button btnRestore;

        /**
         * Buttons are looked up under the given root, so it must be the content view after
         * setContentView; a missing id would leave a null button and make setOnClickListener
         * throw.
         */
        public ViewHolder(View rootView) {
            root = rootView;
            btnBackup = (Button) rootView.findViewById(R.id.action_backup);
            btnRestore = (Button) rootView.findViewById(R.id.action_restore);
            btnBackup.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 actionBackup();
                                             }
                                         }
            );
            btnRestore.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  actionRestore();
                                              }
                                          }
            );
        }

    }


    /**
     * Async task to enable us to do IO off the UI thread.
     *
     * @see android.os.AsyncTask
     */
    protected class BackupTask extends AsyncTask<Void, Void, BackupTask.Result> {

        /**
         * Used for strings, the load toast and the error dialog; actionBackup passes the activity
         * itself.
         */
        private Context mContext;
        /**
         * Created in onPreExecute on the UI thread, then switched to its success or error state in
         * onPostExecute.
         */
        private LoadToast mLoadToast;

        /**
         * Keep the context used for resources and messages
         */
        BackupTask(Context context) {
            super();
            // Save the context
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // This runs on the UI thread before doInBackground, so the loading toast is visible
            // while the file is produced; it is offset vertically by 100.
            super.onPreExecute();
            // Show a message while calculating
            mLoadToast = new LoadToast(mContext)
                    .setTranslationY(100)
                    .setText(mContext.getString(R.string.backup_generating))
                    .show();
        }


        /**
         * Thread to run in background.
         *
         * @return The result with its message and, on failure, the error.
         */
        @Override
        protected Result doInBackground(Void... params) {
            // Wait for the toast
            try {
                // Half-second pause before any work; an interruption is only logged and the backup
                // continues.
                Thread.sleep(500, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // File
            Calendar c = Calendar.getInstance();
            // The resource is a format pattern that receives year, month, day, hour and minute in
            // that order. Calendar months start at zero with JANUARY equal to 0, so March gives 2
            // + 0 + 1 = 3.
            String fname = mContext.getResources().getString(R.string.backup_filename);
            fname = String.format(fname,
                    c.get(Calendar.YEAR), (c.get(Calendar.MONTH) + Calendar.JANUARY + 1), c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
            Log.v(TAG, "save fname = " + fname);
            // The file goes under the public downloads directory, where the restore picker also
            // starts.
            File file = new File(getSystemDirectory(), fname);


            // mkdirs returns false both when creation fails and when the directory already exists,
            // so the NOT created log is normal on later backups and does not stop the write.
            if (file.getParentFile().mkdirs()) {
                Log.v(TAG, "Directory " + file.getParent() + " created");
            } else {
                Log.v(TAG, "Directory " + file.getParent() + " NOT created");
            }
            FileOutputStream fileOutputStream;
            try {
                // The return value is ignored, so an existing file with the same name (two backups
                // in the same minute) is reused, and the stream opened next truncates it.
                file.createNewFile();
                fileOutputStream = new FileOutputStream(file);
            } catch (IOException e) {
                e.printStackTrace();
                // Delete the file
                file.delete();

                // A failure to create or open the file removes it and returns the error with its
                // exception, which makes onPostExecute show the dialog.
                return new Result(R.string.error_file_not_created, e);
            }

            // Data
            Realm realm = null;
            String content;
            try {
                // The database is serialized completely before anything is written, so a failure
                // here leaves no partial JSON; the finally closes this background-thread Realm
                // instance on both paths.
                realm = Realm.getDefaultInstance();
                content = Backup.toJson(realm);
            } catch (Exception e) {
                // no backup was written: close and delete the empty file
                try {
                    fileOutputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                file.delete();
                return new Result(R.string.error_message_unknown, e);
            } finally {
                if (realm != null) realm.close();
            }

            try {
                // getBytes uses the platform default charset. The finally closes the stream
                // whether or not the write succeeds; the stream is always assigned here, because
                // the only path that leaves it unassigned has already returned.
                fileOutputStream.write(content.getBytes());
            } catch (IOException e) {
                return new Result(R.string.error_file_not_written, e);
            } finally {
                if (fileOutputStream != null) try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Display a success message
            String toast = getResources().getString(R.string.saved_backup_file);
            // This uses the outer activity's resources, while the other strings come from
            // mContext; both are the same activity when the task is started from actionBackup. The
            // placeholders are replaced as plain text with the file's name and its parent path.
            toast = toast.replace(":filename", file.getName());
            toast = toast.replace(":directory", file.getParent());
            // The one-argument constructor leaves mError null, which is exactly what success()
            // tests.
            return new Result(toast);
        }

        @Override
        protected void onPostExecute(Result result) {
            // Success is decided only by the absence of an exception, not by the message.
            if (result.success()) {
                // Show the success state on the load toast
                mLoadToast.success();

                // Display a success message
                Toast.makeText(mContext, result.message(), Toast.LENGTH_LONG).show();

            } else {
                // On this branch mError is non-null, because success() is false exactly when it is
                // set.
                if (result.mError != null) result.mError.printStackTrace();

                // Show the error state on the load toast
                mLoadToast.error();

                // Prepare the complete dialog box
                AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                        .setMessage(result.message())
                                // Set some positive button
                        .setPositiveButton(R.string.action_ok, null)
                        .create();
                // Show the dialog
                alertDialog.show();

            }

            super.onPostExecute(result);
        }

        /**
         * <p>Wrap the error message and the complete exception.</p>
         *
         * @see java.lang.Exception
         */
        class Result {

            /**
             * Resource messages are resolved to text when the Result is built on the background
             * thread, so onPostExecute only reads a string.
             */
            String mMessage;
            Exception mError = null;

            /**
             * Success constructor
             */
            Result(String message) {
                mMessage = message;
            }

            /**
             * Constructor with a message and an error
             */
            Result(String message, Exception error) {
                // With a null error this form also counts as success, since success() checks only
                // mError.
                mMessage = message;
                mError = error;
            }

            /**
             * Error constructor
             */
            Result(int resource, Exception error) {
                // Result is an inner class of BackupTask, so it resolves the resource through the
                // task's mContext.
                mMessage = mContext.getString(resource);
                mError = error;
            }

            /**
             * Is it a success?
             *
             * @return True if no error, false otherwise
             */
            public boolean success() {
                return mError == null;
            }

            /**
             * Get the message.
             *
             * @return The message
             */
            public String message() {
                return mMessage;
            }


        }
    }

}
