/*
 * Turns an SMS Retriever broadcast into a callback: once init has set the listener, onReceive
 * checks the action and the status, then either passes the first standalone six-digit number of
 * the message text to onOTPReceived or reports a time-out to onOTPTimeOut; any other status is
 * ignored.
 */
package com.synerix.king.Interfaces;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS Retriever broadcast and hands the message's 6-digit code, or the time-out, to
 * its listener.
 */
public class SMS_Detector extends BroadcastReceiver {

    public interface OTPReceiveListener {
        void onOTPReceived(String otp);

        void onOTPTimeOut();
    }

    OTPReceiveListener listener;

    /**
     * Must run before the broadcast arrives; until then onReceive drops every intent.
     */
    public void init(OTPReceiveListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (listener == null || extras == null || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status == null) return;
        if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
            // Word boundaries stop the match inside longer digit runs: in "Your OTP is
            // 482913\nAbCd123" it finds 482913, and in "1234567" it finds nothing; a missing
            // message becomes the text "null", which matches nothing.
            Matcher code = Pattern.compile("\\b\\d{6}\\b").matcher(String.valueOf(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE)));
            if (code.find()) listener.onOTPReceived(code.group());
        } else if (status.getStatusCode() == CommonStatusCodes.TIMEOUT) {
            listener.onOTPTimeOut();
        }
    }
}
