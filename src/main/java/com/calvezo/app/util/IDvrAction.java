package com.calvezo.app.util;

/**
 * Receives the outcome of a DvrLoader action (DvrLoader.ACTION_REMOVE) on the UI thread.
 */
public interface IDvrAction {
    void updateDvr(boolean result, int action);
}
