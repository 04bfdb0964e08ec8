package com.nearme.game.sdk.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nearme.game.sdk.callback.ApiCallback;

/**
 * Takes the game-centre app's pay broadcast for one pay request: answers the game's callback once (a
 * failure through the request's own callback, which applies its carrier-pay rule), then unregisters.
 */
public class PayResultReceiver extends BroadcastReceiver {
    private final String mPayData;
    private final ApiCallback mCallback;
    private final ApiCallback mRequestCallback;
    private boolean mAnswered;

    public PayResultReceiver(String payData, ApiCallback callback, ApiCallback requestCallback) {
        mPayData = payData;
        mCallback = callback;
        mRequestCallback = requestCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mAnswered) {
            return;
        }
        mAnswered = true;
        context.unregisterReceiver(this);
        // A broadcast without a code is no payment.
        int code = intent.getIntExtra("code", -1);
        if (code != 0) {
            mRequestCallback.onFailure(intent.getStringExtra("msg"), code);
        } else if (mCallback != null) {
            mCallback.onSuccess(mPayData);
        }
    }
}
