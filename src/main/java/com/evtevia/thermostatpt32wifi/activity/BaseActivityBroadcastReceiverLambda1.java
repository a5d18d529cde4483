package com.evtevia.thermostatpt32wifi.activity;

import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.service.ElektrobockService;

final class BaseActivityBroadcastReceiverLambda1 implements Runnable {
    private final BaseActivity.BroadcastReceiver broadcastReceiver;
    private final ElektrobockService.Error error;
    private final Parcelable parcelable;

    BaseActivityBroadcastReceiverLambda1(BaseActivity.BroadcastReceiver broadcastReceiver, ElektrobockService.Error error, Parcelable parcelable) {
        this.broadcastReceiver = broadcastReceiver;
        this.error = error;
        this.parcelable = parcelable;
    }

    @Override
    public void run() {
        this.broadcastReceiver._lambda$onReceive$0(this.error, this.parcelable);
    }
}
