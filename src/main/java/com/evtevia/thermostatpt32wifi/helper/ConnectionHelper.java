/*
 * Wires the shared connection helper to the app database, a given PT32 connection thread and
 * ElektrobockService. It adds one request: asking that service for temperature statistics by
 * starting it with an action intent.
 */
package com.evtevia.thermostatpt32wifi.helper;

import android.content.Context;
import android.content.Intent;

import com.evtevia.elektrobockprotocol.service.ElektrobockService;
import com.evtevia.thermostatpt32wifi.ThermostatPT32WiFi;
import com.evtevia.thermostatpt32wifi.service.ThermostatPT32ConnectionThread;

/** helper class to start elektrobock connection
 */
public class ConnectionHelper extends com.evtevia.elektrobockprotocol.helper.ConnectionHelper<ElektrobockService> {

    private static final String TAG = "com.evtevia.thermostatpt32wifi.helper.ConnectionHelper";

    private Context mContext;

    public ConnectionHelper(Context context, ThermostatPT32ConnectionThread connectionThread) {

        super(context, ThermostatPT32WiFi.getDatabase(), connectionThread, ElektrobockService.class);

        mContext = context;
    }

    public void getTemperatureStatistics() {

        // The intent names ElektrobockService.class, so only that component receives the action.
        // The call returns once the service is started and yields no result here.
        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.ACTION_GET_TEMPERATURE_STATISTICS", null,
                mContext, ElektrobockService.class);

        mContext.startService(intent);
    }
}
