/*
 * Sends a list of command strings through the BTGateway singleton one after another on a
 * background thread and reports each step to an optional handler. Callers configure the commands,
 * delay and handler through chainable setters, then call executeAfterValidation, which checks the
 * adapter, the enabled state and the connection and reports a failure through onFinish without
 * starting the task. doInBackground walks the commands with next(), publishing WillSend and
 * DidSend for each and sleeping between commands. A gateway exception ends the loop, is published
 * as HadError and is returned, so onPostExecute reports result false with that error.
 */
package ch.landazo.btswitch.services.bt;

import android.os.AsyncTask;
import android.util.Log;

public class SendTask extends AsyncTask<Void, SendTask.Progress, BTGateway.BTGatewayException>{
    // Default delay between commands to send.
    public static final long DEFAULT_SEND_DELAY = 1500; // ms

    //----------------------------------------------
    // Cycles
    //

    public static enum Phase {
        None,
        // around send
        WillSend, DidSend, DidDeliver,
        // errors
        HadError,
    }

    private static final String TAG = "SendTask";

    /**
     * A position in mCommands plus the phase reached there; as an inner class it reads the
     * enclosing task's command array.
     */
    public class Progress {
        public int commandIndex;
        public String command;
        public Phase phase = Phase.None;

        protected Progress() { } // only for first
        /**
         * Copies index and command from the shared cursor, so each published snapshot stays fixed
         * while next() moves the cursor in place before the UI thread delivers it.
         */
        protected Progress(Progress progress, Phase phase) {
            this.set(progress.commandIndex);
            this.phase = phase;
        }
        protected Progress set(int commandIndex) {
            this.commandIndex = commandIndex;
            // mCommands must hold at least one entry, because next() always starts at index 0.
            this.command = mCommands[commandIndex];
            return this;
        }
        //----------------------------------------------
        // Errors
        //
        public BTGateway.BTGatewayException getError() {
            return error;
        }
        private BTGateway.BTGatewayException error;
    }

    public interface SendTaskInteractionHandler {
        void onPreExecute(SendTask sendTask);
        void onProgress(SendTask sendTask, Progress progress);
        void onFinish(SendTask sendTask, boolean result, BTGateway.BTGatewayException error);
    }
    //----------------------------------------------
    //
    // Members
    //
    protected String[] mCommands;
    /**
     * Returns only the first command, which is the whole list after setCommand.
     */
    public String getCommand() { return mCommands[0]; }
    public String[] getCommands() { return mCommands; }

    protected long mSendDelay = DEFAULT_SEND_DELAY;

    //----------------------------------------------
    //
    // Configuration
    //

    public <T extends SendTask> T setCommand(String command) {
        this.mCommands = new String[] { command };
        return (T)this;
    }
    /**
     * Keeps the caller's array itself, so changes made to it before sending are seen by the task.
     */
    public <T extends SendTask> T setCommands(String[] commands) {
        this.mCommands = commands;
        return (T)this;
    }
    public <T extends SendTask> T setSendDelay(long sendDelay) {
        this.mSendDelay = sendDelay; return (T)this;
    }

    /**
     * With a single command the delay is applied only when this is true.
     */
    protected boolean mForceSendDelay = false;
    public <T extends SendTask> T setForceSendDelay(boolean value) {
        this.mForceSendDelay = value; return (T)this;
    }

    //----------------------------------------------
    //
    // Processing / Tasking
    //
    protected SendTaskInteractionHandler mSendTaskInteractionHandler = null;
    public <T extends SendTask> T setSendTaskInteractionHandler(SendTaskInteractionHandler sendTaskInteractionHandler) {
        this.mSendTaskInteractionHandler = sendTaskInteractionHandler;
        return (T) this;
    }

    /**
     * null starts a new cursor at 0, the last index ends the walk with null, and otherwise the
     * same object is advanced, so three commands give 0, 1, 2, then null.
     */
    protected Progress next(Progress current) {
        int lastCommandIndex = mCommands.length - 1;
        return current == null ?
            new Progress().set(0) : current.commandIndex == lastCommandIndex ? null :
                current.set(current.commandIndex + 1);
    }

    /**
     * Validation failures call onFinish directly on the calling thread, without onPreExecute; an
     * AsyncTask instance can be executed only once, so a task that has run needs replacing before
     * sending again.
     */
    public void executeAfterValidation() {
        if (mCommands == null) {
            throw new RuntimeException("You seriously forgot to set a command!");
        }
        // XXX Mixing validation and processing.... should separate into validation and UI dependencies some way.
        // Pre-Conditions
        if (!BTGateway.getInstance().hasBluetoothAdapter()) {
            if (mSendTaskInteractionHandler != null) mSendTaskInteractionHandler.onFinish(SendTask.this, false, new BTGateway.NoBluetoothAdapterException());
            return;
        }
        if (!BTGateway.getInstance().isBluetoothEnabled()) {
            if (mSendTaskInteractionHandler != null) mSendTaskInteractionHandler.onFinish(SendTask.this, false, new BTGateway.BluetoothNotEnabledException());
            return;
        }
        if (!BTGateway.getInstance().isConnected()) {
            if (mSendTaskInteractionHandler != null) mSendTaskInteractionHandler.onFinish(SendTask.this, false, new BTGateway.NoConnectionException());
            return;
        }
        this.execute();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mSendTaskInteractionHandler != null)
            mSendTaskInteractionHandler.onPreExecute(SendTask.this);
    }

    @Override
    protected BTGateway.BTGatewayException doInBackground(Void... args)  {
        BTGateway.BTGatewayException ret = null;
        Progress progress = null;
        int commandCount = mCommands.length;
        try {
            while ((progress = next(progress)) != null) {
                publishProgress(new Progress(progress, Phase.WillSend));
                String command = progress.command;
                // A null entry is not sent but still gets WillSend, DidSend and the delay.
                if (command != null) {
                    Log.v(TAG, "sending command: "+command);
                    BTGateway.getInstance().send(command);
                }
                publishProgress(new Progress(progress, Phase.DidSend));
                // The delay also follows the last command, so three commands at the default 1500
                // ms spend about 4.5 s sleeping; an interrupt cuts the current sleep short and
                // sending continues.
                if (commandCount > 1 || mForceSendDelay) {
                    if (this.mSendDelay > 0) {
                        try { Thread.sleep(mSendDelay); } catch (InterruptedException e) { }
                    }
                }
            }
        } catch(BTGateway.BTGatewayException e) {
            ret = e;
            // progress still points at the failing command, so the error snapshot carries its
            // index and text.
            Progress errorProgress = new Progress(progress, Phase.HadError);
            errorProgress.error = e;
            publishProgress(errorProgress);
        }
        return ret;
    }

    @Override
    protected void onProgressUpdate(Progress... progresses) {
        super.onProgressUpdate(progresses);
        // Each publishProgress call passes a single Progress, so only the first element needs
        // forwarding.
        if (mSendTaskInteractionHandler != null)
            mSendTaskInteractionHandler.onProgress(SendTask.this, progresses[0]);
    }

    @Override
    protected void onPostExecute(BTGateway.BTGatewayException e) {
        // true only when doInBackground returned no exception.
        boolean result = e == null;
        if (mSendTaskInteractionHandler != null)
            mSendTaskInteractionHandler.onFinish(SendTask.this, result, e);
        super.onPostExecute(e);
    }
}
