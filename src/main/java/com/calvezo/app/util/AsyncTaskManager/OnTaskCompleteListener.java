package com.calvezo.app.util.AsyncTaskManager;

public interface OnTaskCompleteListener {
    /**
     * Called on the UI thread once the task's command has run.
     */
    void onTaskComplete(Task task);
}
