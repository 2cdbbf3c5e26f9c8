package com.amazon.dcp.sso;

import com.amazon.dcp.sso.IAmazonAccountPropertyResponse;

interface IAmazonAccountProperty {
    void setProperty(IAmazonAccountPropertyResponse callback, String accountType, String accountName,
            String key, String value);
    void setDeviceName(String newDeviceName, IAmazonAccountPropertyResponse callback);
    String getDeviceName();
    void setDeviceEmail(String deviceEmail);
    String getDeviceEmail();
}
