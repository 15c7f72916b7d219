/*
 * Holds device, app, locale and network details in public fields that callers fill directly, and
 * toJsonString() turns them into one flat JSON object whose keys are the field names.
 */
package com.linecorp.common.android.growthy;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Device Status properties of local device & os.
 */
public class GrowthyClientInfo {

    /**
     * Values meant for platformType; nothing in this class checks that the field holds one of
     * them.
     */
    public final static int PLATFORM_TYPE_IOS = 1;
    public final static int PLATFORM_TYPE_ANDROID = 2;
    public final static int PLATFORM_TYPE_WINDOWSPHONE = 3;

    /**
     * Values meant for networkStatus; like the platform codes, they are not enforced here.
     */
    public final static int NETWORK_STATUS_OFFLINE = 0;
    public final static int NETWORK_STATUS_WLAN = 1;
    public final static int NETWORK_STATUS_WIFI = 2;

    public String     sdkVersion;         //SDK version
    
    public String   applicationIdentifier;  //Application Package Name
    public String         applicationVersion;  //Application Version
    
    public int      platformType;            // one of PLATFORM_TYPE_*
    public String   platformVersion;         // Android OS Version
    
    public String   terminalIdentifier;
    public String   deviceName;
    
    public String   countryCode;
    public String   languageCode;
    public int      networkStatus;      //NETWORK_STATUS_OFFLINE, NETWORK_STATUS_WLAN, NETWORK_STATUS_WIFI

    public int      loginType;

    public String providerKey;
    public String mobileCountryCode; //SIM Country Code
    public String mobileNetworkCode; //SIM Network Code
    public String marketCode;

    /**
     * Kept as a String and written to JSON unchanged, so its format is whatever the caller sets.
     */
    public String clientTimestamp;

    /**
     * Every field goes into the map under its own name, with ints boxed as numbers, so renaming a
     * key here changes the output seen by whatever parses it.
     */
    public String toJsonString() {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("sdkVersion", sdkVersion);

        properties.put("applicationIdentifier", applicationIdentifier);
        properties.put("applicationVersion", applicationVersion);

        properties.put("platformType", platformType);
        properties.put("platformVersion", platformVersion);

        properties.put("terminalIdentifier", terminalIdentifier);
        properties.put("deviceName", deviceName);

        properties.put("countryCode", countryCode);
        properties.put("languageCode", languageCode);
        properties.put("networkStatus", networkStatus);

        properties.put("loginType", loginType);

        properties.put("providerKey", providerKey);
        properties.put("mobileCountryCode", mobileCountryCode);
        properties.put("mobileNetworkCode", mobileNetworkCode);
        properties.put("marketCode", marketCode);

        properties.put("clientTimestamp", clientTimestamp);

        // HashMap gives no fixed key order, so the key order inside the returned string can vary
        // between calls.
        return new JSONObject(properties).toString();
    }

}
