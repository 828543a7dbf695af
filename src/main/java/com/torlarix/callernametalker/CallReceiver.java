/*
 * Switches the TTS service on the phone-state broadcast: a ringing state starts TTSService and an
 * idle state stops it, using the same explicit intent for both.
 */
package com.torlarix.callernametalker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Starts TTSService when the phone rings and stops it when the call ends, so each call gets a
 * service, and a speech engine, of its own.
 */
public class CallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        Intent service = new Intent(context, TTSService.class);
        // Off-hook and a missing state match neither branch, so answering a call neither starts
        // nor stops the service here.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            context.startService(service);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            context.stopService(service);
        }
    }
}
