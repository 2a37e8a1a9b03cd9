/*
 * Removes DVR entries through the API on a background pool and can report each outcome back on the
 * UI thread. A call to remove wraps the id in a Task, which a TaskLoader runs on the loader's
 * executor. The TaskLoader sets the Task's result from the API call. When both a context and a
 * callback were given, it then posts updateDvr with that result and the task's action.
 */
package com.calvezo.app.util;

import android.app.Activity;
import android.content.Context;

import com.calvezo.app.api.API;
import com.calvezo.app.api.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DvrLoader {

    private Context mContext;
    private IDvrAction mAction;
    private API mAPI;

    private ExecutorService mExecutorService;
    public static final int ACTION_REMOVE  = 1;

    public DvrLoader() {
        init();
    }

    public DvrLoader(Context context, IDvrAction action) {
        mContext = context;
        mAction = action;

        init();
    }

    private void init() {
        // Each DvrLoader owns a separate pool of up to 5 threads. An idle thread ends after a
        // second, so a loader that is no longer used leaves no threads behind.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 5, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        mExecutorService = executor;
        mAPI = API.getInstance();
    }

    /**
     * Returns at once, and the removal runs later on the pool. Several calls may run at the same
     * time on up to five threads, so results can arrive in any order.
     */
    public void remove(int dvrId) {

        // Init task
        Task task = new Task(dvrId);

        // Send task
        initTask(task);

    }

    private void initTask(Task task) {

        TaskLoader taskLoader = new TaskLoader(task);
        mExecutorService.submit(taskLoader);

    }

    private class TaskLoader implements Runnable {

        private Task mTask;

        TaskLoader(Task task) {
            mTask = task;
        }

        public void run() {
            try {
                // The API is initialised first when it is not available. Any exception here or
                // during the removal is only logged, leaving the task's result false.
                if (!API.isAvailable()) {
                    mAPI.init();
                }

                if (mTask.getAction() == ACTION_REMOVE) {
                    boolean result = mAPI.removeFromDvr(mTask.getDvrId());
                    mTask.setResult(result);
                }

            } catch (Exception e) {
                Log.d("DvrLoader: DvrLoad - " + e.getMessage());
            }

            // A loader built with the no-argument constructor has neither, so its removals run
            // without any report back.
            if (mContext != null && mAction != null) {
                complete();
            }
        }

        private void complete() {
            if (mContext != null) {
                // The context must be an Activity, since runOnUiThread is used to call the
                // callback on the UI thread.
                Activity activity = (Activity) mContext;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (mAction != null) {
                            mAction.updateDvr(mTask.getResult(), mTask.getAction());
                        }
                    }
                });
            }
        }

    }

    private class Task {

        private int mDvrId = 0;
        private boolean mResult = false;
        private int mAction = 0;

        public Task(int dvrId) {
            mDvrId = dvrId;
            // remove() is the only action, so every task carries ACTION_REMOVE.
            mAction = ACTION_REMOVE;
        }

        public int getDvrId() {
            return mDvrId;
        }

        public int getAction() {
            return mAction;
        }

        public boolean getResult() {
            return mResult;
        }

        public void setResult(boolean result) {
            mResult = result;
        }

    }

}
