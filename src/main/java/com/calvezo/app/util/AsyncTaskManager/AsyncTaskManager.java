package com.calvezo.app.util.AsyncTaskManager;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs a Task's command off the UI thread with a progress dialog showing its message, then
 * hands the finished task to the listener.
 */
public class AsyncTaskManager {

    private Context mContext;
    private OnTaskCompleteListener mListener;

    public AsyncTaskManager(Context context, OnTaskCompleteListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void setupTask(final Task task) {
        final ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setMessage(task.getMessage());
        dialog.setCancelable(false);
        dialog.show();

        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                return task.getCommand().run();
            }

            @Override
            protected void onPostExecute(Object result) {
                task.setResult(result);
                dialog.dismiss();
                if (mListener != null) {
                    mListener.onTaskComplete(task);
                }
            }
        }.execute();
    }
}
