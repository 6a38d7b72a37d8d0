package net.norrelia.app.receiver;

import android.content.BroadcastReceiver;

/**
 * Answers connectivity changes; a screen that registers one says what a change means to it.
 */
public abstract class ConnectivityReceiver extends BroadcastReceiver {
}
