/*
 * Sends every stored timer to the Bluetooth device in one command when automatic timer sync is on
 * in the settings, and reports the outcome without a progress dialog. The static request method
 * checks that setting. It refuses with a toast if any timer's module is a learn-code module with
 * learn index "16". Otherwise it builds the command from the learn-code password, all timers and
 * the current time, and hands it to a SendTask with a fresh instance of this class as handler.
 * SendTask then calls onFinish, which vibrates and toasts on success, or puts the failure reason
 * into an error dialog.
 */
package ch.landazo.btswitch.controllers.timers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Vibrator;
import android.widget.Toast;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.models.timer.Timer;
import ch.landazo.btswitch.services.bt.BTGateway;
import ch.landazo.btswitch.services.bt.Command;
import ch.landazo.btswitch.services.bt.SendTask;

import io.realm.Realm;

import java.util.Calendar;

/**
 * A helper class to encapsulate the execution of sending all timers.
 * The timers will be directly synchronized without displaying any progress
 * dialog; only errors are shown in a dialog.
 */
public class AutoSyncTask implements SendTask.SendTaskInteractionHandler {
	
	private Context mContext;
	
	private AutoSyncTask(Context context) {
		mContext = context;
	}

	@Override
	public void onPreExecute(SendTask task) {
	}

	@Override
	public void onProgress(SendTask task, SendTask.Progress progress) {
	}

	@Override
	public void onFinish(SendTask task, boolean isSuccess,
			BTGateway.BTGatewayException result) {
		
		if (isSuccess) {
			// A Realm is opened here only to read the vibrate setting and is closed before the
			// toast; vibrate takes milliseconds, so this buzzes for 250 ms.
			Realm realm = Realm.getDefaultInstance();
			if (Settings.getInstance(realm).isVibrateOnSend()) {
				Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(250);
			}
			realm.close();
			Toast.makeText(mContext, R.string.timers_synchronized, Toast.LENGTH_SHORT).show();
		}
		else {
			// A null result, or any exception type not listed below, falls through to the
			// unknown-error message.
			int errorId;
			if (result instanceof BTGateway.BluetoothNotEnabledException)
				errorId = R.string.bluetooth_error_not_enabled;
			else if (result instanceof BTGateway.NoConnectionException)
				errorId = R.string.bluetooth_error_no_connection;
			else if (result instanceof BTGateway.BTDeviceNotPairedException)
				errorId = R.string.bluetooth_error_not_paired;
			else
				errorId = R.string.error_message_unknown;
			String message = mContext.getResources().getString(R.string.autosync_error);
			// The autosync_error text carries a ":message" placeholder that is replaced by the
			// chosen reason string.
			message = message.replace(":message", mContext.getResources().getString(errorId));
			// Any exception while building or showing the dialog is discarded.
			// TimerDetailsActivity.pressedSave finishes its activity right after calling request,
			// so the context may no longer be able to show a window when the send completes.
			try {
				AlertDialog alertDialog = new AlertDialog.Builder(mContext).setTitle(R.string.error_title)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, null)
						.create();
				alertDialog.show();
			}
			catch (Exception e) {};
		}
	}
	
	/**
	 * Start the synchronization on all timers, if
	 * autosync function is activated in settings.
	 */
	public static void request(Activity context) {
		Realm realm = Realm.getDefaultInstance();
		Settings settings = Settings.getInstance(realm);
		if (settings.isAutoSyncTimersEnabled()) {
			Calendar now = Calendar.getInstance();
			Timer[] allTimers = realm.allObjects(Timer.class).toArray(new Timer[]{});
			
			// check if module with index 16 is assigned
			// if yes, cancel synchronization
			for (Timer timer : allTimers) {
				Module module = timer.getModule();
				if (module.getCodeType() == Module.TYPE_LEARNCODE && module.getLearnIndex().equals("16")) {
					Toast.makeText(context, R.string.timer_has_16_module, Toast.LENGTH_LONG).show();
					// The Realm has to be closed on this early return too, because the close at
					// the end is skipped.
					realm.close();
					return;
				}
			}
			
			// The command is built while the Realm is still open because it reads the managed
			// timers; only the resulting string outlives the close.
			String command = Command.commandSetTimers(settings.getLearncodePassword(), allTimers, now);
			SendTask sendTask = new SendTask()
					.setCommand(command)
					.setSendTaskInteractionHandler(new AutoSyncTask(context));
			sendTask.executeAfterValidation();
		}
		realm.close();
	}

}
