package com.evtevia.thermostatpt32wifi.activity;

import android.content.DialogInterface;

final class BaseActivityLambda9 implements DialogInterface.OnCancelListener {
    private final BaseActivity activity;

    BaseActivityLambda9(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        this.activity._lambda$showSyncDialog$8(dialogInterface);
    }
}
