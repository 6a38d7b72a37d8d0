package net.norrelia.app.receiver;

import android.content.BroadcastReceiver;

/**
 * Answers android.intent.action.SIM_STATE_CHANGED, whose extra "ss" holds the new state (e.g.
 * "LOADED", "ABSENT"); each screen that registers one says what a change means to it.
 */
public abstract class SimCardChangeReceiver extends BroadcastReceiver {
}
