package com.evtevia.thermostatpt32wifi.activity;

import android.content.DialogInterface;

final class BaseActivityLambda8 implements DialogInterface.OnClickListener {
    private final BaseActivity activity;

    BaseActivityLambda8(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.activity._lambda$showSyncDialog$7(dialogInterface, which);
    }
}
