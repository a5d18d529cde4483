package com.evtevia.thermostatpt32wifi.activity;

import android.widget.CompoundButton;

final class BaseActivityLambda5 implements CompoundButton.OnCheckedChangeListener {
    private final BaseActivity activity;

    BaseActivityLambda5(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        this.activity._lambda$setupLayout$4(compoundButton, isChecked);
    }
}
