/*
 * Builds get_guest_network and update_guest_network requests and parses guest settings from a
 * response. The five private fields change only through parseInput, so an update sends the values
 * last read from the device, or the defaults of empty strings, false and 0 if nothing was parsed.
 */
package com.mivino.applibrary.DeviceApi.Model;

import org.json.JSONException;

import org.json.JSONObject;

/**
 * for updateing guest info.
 */

public class GuestNetwork extends DeviceApiRequestModelWithToken {

    private String guestName = "";
    private String guestPassword = "";
    private Boolean enabled = false;
    private Boolean timeoutEnabled = false;
    private int timeoutDuration = 0;

    public GuestNetwork(String token) {
        super(token);
        metodName = null;
    }


    /**
     * Rebuilds all parameters from the current fields: type, name and password as strings, the two
     * flags as booleans, timeout_duration as an integer. The method becomes update only when unset
     * or the get name.
     */
    public void initUpdateOperation () {
        cleanOperation();
        stringParams.put("type","companion");
        stringParams.put("name",guestName);
        stringParams.put("password",guestPassword);
        boolParams.put("is_enabled",enabled);
        boolParams.put("is_timeout_enabled",timeoutEnabled);
        intParams.put("timeout_duration",timeoutDuration);

        if(metodName == null || metodName.equals("get_guest_network"))
            metodName = "update_guest_network";
    }

    public void initGetOperation() {
        cleanOperation();
        stringParams.put("type","companion");
        if(metodName == null || metodName.equals("update_guest_network"))
            metodName = "get_guest_network";

    }

    /**
     * Reads from the nested data object when present, else from the top level; each absent key
     * leaves its field as it was.
     */
    public void parseInput(JSONObject jsonObject) throws JSONException {
        JSONObject jsonData = null;
        if(jsonObject.has("data"))
             jsonData = jsonObject.getJSONObject("data");
        if(jsonData != null)
            jsonObject = jsonData;
        if(jsonObject.has("name"))
            this.guestName = jsonObject.getString("name");

        if(jsonObject.has("password"))
            this.guestPassword = jsonObject.getString("password");

        if(jsonObject.has("is_enabled"))
            this.enabled = jsonObject.getBoolean("is_enabled");

        if(jsonObject.has("timeout_duration"))
            this.timeoutDuration = jsonObject.getInt("timeout_duration");

        if(jsonObject.has("is_timeout_enabled"))
            this.timeoutEnabled = jsonObject.getBoolean("is_timeout_enabled");

    }


    @Override
    public void setMetodName(String _metodName) {
        metodName = _metodName;
    }

}
