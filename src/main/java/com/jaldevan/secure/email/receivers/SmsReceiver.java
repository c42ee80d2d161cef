package com.jaldevan.secure.email.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

/**
 * Receiver used during automatic registration and receiving SMS from Jaldevan.
 * The code from the SMS is broadcast with {@link #SMS_RECEIVE_ACTION}.
 */
public class SmsReceiver extends BroadcastReceiver {
    public static final String RECEIVED_SMS_CODE = "RECEIVED_SMS_CODE";
    public static final String SMS_RECEIVE_ACTION = "SMS_RECEIVE_ACTION";
    private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;

        if (ACTION.equalsIgnoreCase(intent.getAction())) {
            Object[] pdus = (Object[]) (intent.getExtras()).get("pdus");

            SmsMessage[] sms = new SmsMessage[pdus.length];
            for (int i = 0; i < pdus.length; i++)
                sms[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

            String senderNum = sms[0].getDisplayOriginatingAddress();

            /* Read the sms data and extract the code if the message is from Jaldevan*/
            if (senderNum.equalsIgnoreCase("Jaldevan")) {
                StringBuilder smsBody = new StringBuilder();
                for (SmsMessage aSms : sms) {
                    smsBody.append(aSms.getMessageBody());
                }
                int start = smsBody.indexOf(": ") + 2;
                /* delete text from the beginning to first ": " = cert. code */

                smsBody = smsBody.delete(0, start);
                sendCode(context, smsBody.toString());
            }
        }
    }

    private void sendCode(Context context, String smsCode) {
        Intent intent = new Intent(SMS_RECEIVE_ACTION);
        intent.putExtra(RECEIVED_SMS_CODE, smsCode);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
