package com.evtevia.thermostatpt32wifi.activity;

import android.widget.CompoundButton;

final class BaseActivityLambda3 implements CompoundButton.OnCheckedChangeListener {
    private final BaseActivity activity;

    BaseActivityLambda3(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        this.activity._lambda$setupLayout$2(compoundButton, isChecked);
    }
}
