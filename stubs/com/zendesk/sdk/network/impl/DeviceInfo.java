/*
 * Stand-in for com.zendesk.sdk.network.impl.DeviceInfo of the Zendesk support SDK: the phone's
 * details, from android.os.Build, as ticket metadata.
 */
package com.zendesk.sdk.network.impl;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfo {
    /** The details come from android.os.Build, so the context is not needed for them. */
    public DeviceInfo(Context context) {
    }

    public Map<String, String> getDeviceInfoAsMapForMetaData() {
        Map<String, String> info = new HashMap<>();
        info.put("device_os", Build.VERSION.RELEASE);
        info.put("device_api", String.valueOf(Build.VERSION.SDK_INT));
        info.put("device_model", Build.MODEL);
        info.put("device_name", Build.DEVICE);
        info.put("device_manufacturer", Build.MANUFACTURER);
        return info;
    }
}
