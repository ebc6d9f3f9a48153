/*
 * Sends a batch of command strings to a Bluetooth gateway device chosen by name and reports
 * progress and the outcome with toasts. The caller configures it through chained setters and then
 * executes it. onPreExecute starts the gateway if it is not running; doInBackground checks the
 * adapter, connects to the target and sends; onPostExecute receives the exception that stopped the
 * work, or null. On success it may vibrate and shows the post toast. On failure it maps the
 * exception type to a message and, when Bluetooth is off, asks the system to enable it.
 */
package ch.landazo.btswitch.addons;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.services.bt.BTGateway;

import io.realm.Realm;

public class AddonSendTask extends AsyncTask<Void, Integer, Exception> {
    public static final String TAG = "AddonSendTask";

    /**
     * Progress codes passed to onProgressUpdate; doInBackground publishes TRYING_TO_CONNECT,
     * CONNECTION_SUCCEEDED and PRE_COMMAND, which are the codes that show a toast.
     */
    private static final int NO_BT_ADAPTER = 0;
    private static final int BT_DISABLED = 1;
    private static final int TRYING_TO_CONNECT = 2;
    private static final int CONNECTION_SUCCEEDED = 3;
    private static final int CONNECTION_FAILED = 4;
    private static final int PRE_COMMAND = 5;
    private static final int POST_COMMAND = 6;

    private Context mContext;
    private String[] mCommands = null;
    private String mTarget = null;
    private String mPreToast = null;
    private String mPostToast = null;

    private boolean mBTGatewayWasRunning;

    /**
     * The setters return this so a caller can chain them before execute. The context is needed by
     * onPreExecute and by every toast, and switchName is compared with the connected device's name
     * and substituted into the connection toast.
     */
    public AddonSendTask context(Context context) {
        mContext = context;
        return this;
    }

    public AddonSendTask commands(String[] cmd) {
        mCommands = cmd;
        return this;
    }

    public AddonSendTask switchName(String target) {
        mTarget = target;
        return this;
    }

    public AddonSendTask preToast(String preToast) {
        mPreToast = preToast;
        return this;
    }

    public AddonSendTask postToast(String postToast) {
        mPostToast = postToast;
        return this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground, so the gateway is started before the
        // background checks query it.
        if (!BTGateway.getInstance().isRunning()) {
            BTGateway.getInstance().start(mContext);
        }
    }

    @Override
    protected Exception doInBackground(Void... params) {
        Exception error = null;
        // Checks run in the order adapter, enabled, connection. The first failure becomes the
        // result and skips sending.
        if (!BTGateway.getInstance().hasBluetoothAdapter()) {
            error = new BTGateway.NoBluetoothAdapterException();
        } else if (!BTGateway.getInstance().isBluetoothEnabled()) {
            error = new BTGateway.BluetoothNotEnabledException();
        } else {
            // A connection to another device is dropped so the next block connects to the target.
            // For example, when connected to "Gateway A" with target "Gateway B", it disconnects,
            // publishes TRYING_TO_CONNECT and calls reconnectWithDeviceNamed("Gateway B").
            if (BTGateway.getInstance().isConnected() && !BTGateway.getInstance().getConnectedGateway().getDevice().getName().equals(mTarget)) {
                BTGateway.getInstance().disconnect();
            }
            if (!BTGateway.getInstance().isConnected()) {
                publishProgress(TRYING_TO_CONNECT);
                boolean connected = BTGateway.getInstance().reconnectWithDeviceNamed(mTarget);
                if (!connected) {
                    error = new BTGateway.ConnectionFail();
                } else {
                    publishProgress(CONNECTION_SUCCEEDED);
                }
            }

            if (error == null) {
                publishProgress(PRE_COMMAND);
                try {
                    // Any exception from sending becomes the task's result instead of escaping the
                    // background thread.
                    BTGateway.sendMessages(mCommands, 1_500L);
                } catch (Exception e) {
                    error = e;
                }
            }


        }
        return error;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        Log.v("addonSendTask", "onProgressUpdate " + values.toString());
        switch (values[0]) {
            case TRYING_TO_CONNECT:
                // The string resource contains the placeholder :deviceName, which is replaced by
                // the target name.
                String msg = mContext.getString(R.string.bluetooth_connection_attempt).replace(":deviceName", mTarget);
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                break;
            case CONNECTION_SUCCEEDED:
                Toast.makeText(mContext, R.string.bluetooth_connection_attempt_success, Toast.LENGTH_SHORT).show();
                break;
            case PRE_COMMAND:
                if (mPreToast != null) {
                    Toast.makeText(mContext, mPreToast, Toast.LENGTH_SHORT).show();
                }
                break;
            default: break;
        }
    }

    @Override
    protected void onPostExecute(Exception error) {
        super.onPostExecute(error);

        Log.v(TAG, "post " + error);


        // A null result means success. Realm is opened only to read the vibrate setting and is
        // closed right after.
        if (error == null) {
            Realm realm = Realm.getDefaultInstance();
            if (Settings.getInstance(realm).isVibrateOnSend()) {
                ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(250);
            }
            realm.close();
            if (mPostToast != null) {
                Toast.makeText(mContext, mPostToast, Toast.LENGTH_SHORT).show();
            }
        } else {
            int errorMessage;
            if (error instanceof BTGateway.NoBluetoothAdapterException) {
                errorMessage = R.string.no_bluetooth_adapter;
            } else if (error instanceof BTGateway.BluetoothNotEnabledException) {
                errorMessage = R.string.widget_bluetooth_error_not_enabled;
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // FLAG_ACTIVITY_NEW_TASK lets the enable request start from a context that is not
                // an Activity.
                enableBTIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(enableBTIntent);
            } else if (error instanceof BTGateway.ConnectionFail) {
                errorMessage = R.string.bluetooth_connection_attempt_failure;
            } else {
                errorMessage = R.string.error_message_unknown;
            }

            Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
        }

    }
}
