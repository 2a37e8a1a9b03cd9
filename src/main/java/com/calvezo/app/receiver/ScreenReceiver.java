/*
 * Receives screen broadcasts and relays lock changes to registered listeners: screen off counts as
 * locked, user present as unlocked, and other actions are ignored. The last state is kept for
 * getCurrentState, which reads false until the first relevant broadcast arrives.
 */
package com.calvezo.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvezo.app.api.util.Log;

import java.util.ArrayList;

public class ScreenReceiver extends BroadcastReceiver {

    private boolean mCurrentState;
    /**
     * Each listener is held once, since setScreenLockListener skips one already present; null
     * entries are skipped when notifying.
     */
    private ArrayList<ScreenLockListener> mListeners = new ArrayList<ScreenLockListener>();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {

            String action = intent.getAction();

            // Screen on alone does not unlock; only USER_PRESENT, sent once the keyguard is
            // dismissed, reports false.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                screenLockChanged(true);
            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                screenLockChanged(false);
            }
        }
    }

    private void screenLockChanged(boolean state) {
        mCurrentState = state;
        if (mListeners.size() > 0) {
            for (ScreenLockListener listener : mListeners) {
                if (listener != null) {
                    listener.onScreenLockChanged(state);
                }
            }
        }
    }

    public boolean getCurrentState() {
        return mCurrentState;
    }

    public void setScreenLockListener(ScreenLockListener listener) {
        if (!mListeners.contains(listener)) {
            try {
                mListeners.add(listener);
            } catch (Exception e) {
                Log.d(e.getMessage());
            }
        }
    }

    public void removeScreenLockListener(ScreenLockListener listener) {
        try {
            mListeners.remove(listener);
        } catch (Exception e) {
            Log.d(e.getMessage());
        }
    }

    public interface ScreenLockListener {
        void onScreenLockChanged(boolean locked);
    }

}
