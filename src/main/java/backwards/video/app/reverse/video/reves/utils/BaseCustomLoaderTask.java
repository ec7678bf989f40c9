/*
 * Base AsyncTask that shows an indeterminate progress dialog while it runs and reports the outcome
 * to one of two listeners. Subclasses do their work in doInBackground and call a
 * notifyErrorOcurred variant when it fails. onPostExecute then dismisses the dialog and passes
 * either the error text or the success message and result to the matching listener. A cancelled
 * task only dismisses the dialog, and neither listener is called.
 */
package backwards.video.app.reverse.video.reves.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public abstract class BaseCustomLoaderTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result> {

    private String TAG = "BaseCustomLoaderTask";
    protected Context context;
    protected String dialogMessage;
    protected String operationPerformedMessage;
    protected Integer errorMsg;
    /**
     * Either listener may be left unset; onPostExecute checks each for null before calling it.
     */
    protected OnOperationPerformedListener<Result> onOperationPerformedListener;
    protected OnLoaderErrorListener onLoaderErrorListener;
    protected ProgressDialog progressDialog;
    /**
     * Set by notifyErrorOcurred, usually from doInBackground, and read in onPostExecute on the
     * main thread.
     */
    private boolean errorOcurred;

    /**
     * Resolves the resource id at once; operationPerformedMessage stays null, so the success
     * listener receives a null message.
     */
    public BaseCustomLoaderTask(Context context, Integer dialogMessageRes) {
        super();
        this.context = context;
        this.dialogMessage = this.context.getString(dialogMessageRes);
        this.errorMsg = null;
        this.errorOcurred = false;
    }

    public BaseCustomLoaderTask(Context context, Integer dialogMessageRes, Integer operationPerformed) {
        super();
        this.context = context;
        dialogMessage = this.context.getString(dialogMessageRes);
        // A null id leaves the success message null instead of failing in getString.
        if (operationPerformed != null) {
            operationPerformedMessage = this.context.getString(operationPerformed);
        }
        this.errorMsg = null;
        this.errorOcurred = false;
    }

    /**
     * Takes the dialog text directly, with no resource lookup.
     */
    public BaseCustomLoaderTask(Context context, String dialogMessage) {
        super();
        this.context = context;
        this.dialogMessage = dialogMessage;
        this.errorMsg = null;
        this.errorOcurred = false;
    }

    public void setOnLoaderErrorListener(OnLoaderErrorListener onLoaderErrorListener) {
        this.onLoaderErrorListener = onLoaderErrorListener;
    }

    public void setOnOperationPerformedListener(OnOperationPerformedListener<Result> l) {
        this.onOperationPerformedListener = l;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is skipped if the task was cancelled before execute; otherwise it is shown
        // with no title and an indeterminate spinner.
        if (!isCancelled()) {
            this.progressDialog =
                    ProgressDialog.show(context, null, dialogMessage, true);
        }
    }

    @Override
    protected void onCancelled() {
        cancelProgressDialog();
    }

    @Override
    protected void onPostExecute(Result result) {
        cancelProgressDialog();

        // The no-argument notifyErrorOcurred leaves errorMsg unchanged, which is null unless an
        // id was set earlier; the error listener then receives a null message.
        if (errorOcurred) {
            if (this.onLoaderErrorListener != null) {
                this.onLoaderErrorListener.onLoaderError(errorMsg != null ? this.context.getString(errorMsg) : null);
            }
        } else {
            if (this.onOperationPerformedListener != null) {
                this.onOperationPerformedListener.onOperationPerformed(operationPerformedMessage, result);
            }
        }
    }

    /**
     * Any exception from dismiss is logged and swallowed, so onPostExecute still goes on to notify
     * the listeners.
     */
    private void cancelProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "Error on cancelProgressDialog", e);
            }
        }
    }

    /**
     * Keeps the resource id rather than the text; getString resolves it only in onPostExecute.
     * With log true, e must be non-null for toString.
     */
    protected void notifyErrorOcurred(int errorMsgRes, Exception e, boolean log, String tag) {
        if (log) {
            Log.e(tag, e.toString());
        }

        this.errorOcurred = true;
        this.errorMsg = errorMsgRes;
    }

    protected void notifyErrorOcurred(int errorMsgRes) {
        this.errorOcurred = true;
        this.errorMsg = errorMsgRes;
    }

    protected void notifyErrorOcurred() {
        this.errorOcurred = true;
    }

    public interface OnLoaderErrorListener {
        void onLoaderError(String errorMsg);
    }

    public interface OnOperationPerformedListener<Result> {
        void onOperationPerformed(String operationMessage, Result result);
    }

}
