package com.calvezo.app.util.AsyncTaskManager;

import com.calvezo.app.util.AsyncTaskManager.Command.ICommand;

/**
 * A command, the message shown while it runs, and its result once done.
 */
public class Task {

    private ICommand mCommand;
    private String mMessage;
    private Object mResult;

    public Task(ICommand command) {
        mCommand = command;
    }

    public ICommand getCommand() {
        return mCommand;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public Object getResult() {
        return mResult;
    }

    void setResult(Object result) {
        mResult = result;
    }
}
