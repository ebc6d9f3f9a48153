/*
 * Shows a developer screen that displays the Bluetooth gateway's message log, turns that log on or
 * off, and sends a version query, a factory reset or a typed command. onResume rebuilds the log
 * text from the gateway's stored log and registers a receiver that appends each received-message
 * broadcast, and onPause unregisters it. Each command goes through a SendTask whose finish
 * callback vibrates on success when the setting asks for it, or shows an error dialog chosen by
 * the exception type.
 */
package ch.landazo.btswitch.controllers.developer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.services.bt.BTGateway;
import ch.landazo.btswitch.services.bt.Command;
import ch.landazo.btswitch.services.bt.SendTask;

import io.realm.Realm;

import java.util.List;

public class DeveloperActivity extends AppCompatActivity {

    public static final String TAG = "DevelopverActivity";

    private ViewHolder mViewHolder;
    /**
     * Text currently shown in the log view. It is replaced from the gateway's stored log on every
     * resume and grows by one line for each broadcast received while resumed.
     */
    private String mLogText;


    /**
     * Registered only between onResume and onPause, so mLogText and mViewHolder are already set
     * whenever this runs.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ch.landazo.btswitch.BTGateway.RECEIVED_MESSAGE")) {
                // Each message is added after a newline. With an empty stored log, mLogText starts
                // as "", so the first message "A" gives "\nA".
                mLogText = mLogText + "\n" + intent.getStringExtra("ch.landazo.btswitch.BTGateway.EXTRA_MESSAGE");
                mViewHolder.log.setText(mLogText);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer);

        // Looks the views up under the content root, so it must come after setContentView.
        mViewHolder = new ViewHolder(findViewById(android.R.id.content));

        mViewHolder.logEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes the switch state straight to the gateway singleton. The setChecked call
                // in onResume also fires this and writes back the value just read.
                BTGateway.getInstance().setLogEnabled(isChecked);
            }
        });

        mViewHolder.btnVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(Command.commandVersion());
            }
        });

        mViewHolder.btnFactoryReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(Command.commandFactoryReset());
            }
        });

        mViewHolder.btnCustomSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the field's text exactly as typed, with no trimming.
                sendCommand(mViewHolder.customSendText.getText().toString());
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        List<String> log = BTGateway.getInstance().getLog();
        // Joins the stored lines with newlines, for example ["a", "b"] becomes "a\nb". This drops
        // anything the receiver appended during the previous resume.
        mLogText = TextUtils.join("\n", log);
        mViewHolder.log.setText(mLogText);
        mViewHolder.logEnabledSwitch.setChecked(BTGateway.getInstance().isLogEnabled());

        IntentFilter filter = new IntentFilter();
        filter.addAction("ch.landazo.btswitch.BTGateway.RECEIVED_MESSAGE");
        // Paired with the unregister in onPause. Unregistering a receiver that was never
        // registered would throw, so these two calls must stay balanced.
        registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBroadcastReceiver);
    }


    /**
     * Wraps the command in a SendTask and runs it. The pre-execute and progress callbacks are
     * empty, so the user gets feedback only when the task finishes.
     */
    protected void sendCommand(String command) {
        SendTask sendTask = new SendTask()
                .setCommand(command)
                .setSendTaskInteractionHandler(new SendTask.SendTaskInteractionHandler() {
                    @Override
                    public void onPreExecute(final SendTask sc) {
                    }

                    @Override
                    public void onProgress(final SendTask sendTask, SendTask.Progress progress) {
                    }

                    @Override
                    public void onFinish(SendTask sc, boolean success, BTGateway.BTGatewayException result) {
                        // A Realm instance is opened just to read the vibrate setting. It is
                        // closed at the end of the callback on both the success and failure paths.
                        Realm realm = Realm.getDefaultInstance();

                        if (success) {
                            // indicate success
                            boolean vibrate = Settings.getInstance(realm).isVibrateOnSend();
                            if (vibrate) {
                                Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                                // Vibrates for 250 milliseconds.
                                vibrator.vibrate(250);
                            }

                        } else {
                            // Falls back to the unknown-error text for a null result or any
                            // exception type other than the three checked below.
                            int messageRes = R.string.error_message_unknown;
                            if (result instanceof BTGateway.BluetoothNotEnabledException) {
                                messageRes = R.string.bluetooth_error_not_enabled;
                            } else if (result instanceof BTGateway.NoConnectionException) {
                                messageRes = R.string.bluetooth_error_no_connection;
                            } else if (result instanceof BTGateway.BTDeviceNotPairedException) {
                                messageRes = R.string.bluetooth_error_not_paired;
                            }
                            // Built with the activity as context, because a dialog needs a
                            // window-bearing context rather than the application context.
                            AlertDialog alertDialog = new AlertDialog.Builder(DeveloperActivity.this)
                                    .setTitle(R.string.error_title)
                                    .setMessage(messageRes)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .create();
                            // not on a screen that was left before the send ended
                            if (!isFinishing()) {
                                alertDialog.show();
                            }
                        }

                        realm.close();
                    }
                });

        sendTask.executeAfterValidation();
    }


    /**
     * Holds the screen's views, looked up once in onCreate.
     */
    class ViewHolder {
        View root;
        Switch logEnabledSwitch;
        TextView log;
        Button btnVersion;
        Button btnFactoryReset;
        EditText customSendText;
        Button btnCustomSend;


        public ViewHolder(View root) {
            this.root = root;
            logEnabledSwitch = (Switch) root.findViewById(R.id.logEnabled);
            log = (TextView) root.findViewById(R.id.log);
            btnVersion = (Button) root.findViewById(R.id.btnVersion);
            btnFactoryReset = (Button) root.findViewById(R.id.btnFactoryReset);
            // The free-text command field has the layout id editText.
            customSendText = (EditText) root.findViewById(R.id.editText);
            btnCustomSend = (Button) root.findViewById(R.id.btnCustomSend);
        }
    }
}
