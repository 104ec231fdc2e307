package com.lorbetix.mobilecarriers;

import android.telephony.TelephonyManager;

public class PhoneStateListener extends android.telephony.PhoneStateListener {

    private PhoneCallListener mPhoneCallListener;
    /**
     * Static like lastState. It remembers whether the current call started by ringing, so that
     * IDLE can report incoming versus outgoing.
     */
    private static boolean isIncoming = false;
    /**
     * Static, so the last state is shared by every listener instance and survives re-creating the
     * listener. Repeated callbacks with the same state are dropped.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;

    public PhoneStateListener(PhoneCallListener listener) {
        mPhoneCallListener = listener;
    }

    public interface PhoneCallListener {

       void onIncomingCallStarted(String incomingNumber);
        void onOutgoingCallStarted(String outgoingNumber);
        void onIncomingCallEnded();
        void onOutgoingCallEnded();
        void onMissedCall();
        void onOffHookCall();
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        if(lastState == state){
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                mPhoneCallListener.onIncomingCallStarted(incomingNumber);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // OFFHOOK coming from RINGING means an answered call; coming from IDLE it means
                // dialling out.
                if(lastState == TelephonyManager.CALL_STATE_RINGING){
                    //Transition of ringing->offhook are pickups of incoming calls
                    mPhoneCallListener.onOffHookCall();
                } else if (lastState ==TelephonyManager.CALL_STATE_IDLE) {
                    //Dialing out
                    isIncoming = false;
                    mPhoneCallListener.onOutgoingCallStarted(incomingNumber);
                }

                break;
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                if(lastState == TelephonyManager.CALL_STATE_RINGING){
                    //Ring but no pickup-  a miss
                    mPhoneCallListener.onMissedCall();
                } else {
                    if(isIncoming) {
                        mPhoneCallListener.onIncomingCallEnded();
                    }
                    else {
                        mPhoneCallListener.onOutgoingCallEnded();
                    }
                }

                break;
        }
        // Updated after dispatch so each branch above sees the previous state.
        lastState = state;
    }
}
