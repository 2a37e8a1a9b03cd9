package com.calvezo.app.util.AsyncTaskManager.Command;

/**
 * A piece of work run off the UI thread by AsyncTaskManager; run() returns its result.
 */
public interface ICommand {
    Object run();
}
