package com.evtevia.thermostatpt32wifi.activity;

import android.widget.CompoundButton;

final class BaseActivityLambda6 implements CompoundButton.OnCheckedChangeListener {
    private final BaseActivity activity;

    BaseActivityLambda6(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        this.activity._lambda$setupLayout$5(compoundButton, isChecked);
    }
}
