package com.evtevia.thermostatpt32wifi.activity;

import android.content.DialogInterface;

final class BaseActivityLambda7 implements DialogInterface.OnClickListener {
    private final BaseActivity activity;

    BaseActivityLambda7(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.activity._lambda$showSyncDialog$6(dialogInterface, which);
    }
}
