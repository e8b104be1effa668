/*
 * Stand-in for the host app's (Syncthing-Fork) SyncthingService: a foreground service whose
 * current state the module reads through getCurrentState.
 */
package com.nutomic.syncthingandroid.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncthingService extends Service {

    public enum State { INIT, STARTING, ACTIVE, DISABLED, ERROR }

    private State mCurrentState = State.INIT;

    public State getCurrentState() {
        return mCurrentState;
    }

    public void setCurrentState(final State state) {
        mCurrentState = state;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
