/*
 * Builds get_system and update_system requests for the device's system name and reads the name
 * back from a response. Callers pick initGetOperation or initUpdateOperation, which reset the
 * parameter maps and set the method name, before prepareParameter runs.
 */
package com.mivino.applibrary.DeviceApi.Model;

import java.util.LinkedHashMap;

import org.json.JSONException;

import org.json.JSONObject;

/**
 * for updateing AP names
 */

public class ApSystem extends DeviceApiRequestModelWithToken {


    private String systemName = "";

    public ApSystem() {
        super();
        boolParams = new LinkedHashMap<>();
        intParams = new LinkedHashMap<>();
        stringParams = new LinkedHashMap<>();
        metodName = null;
    }

    public ApSystem(String _token) {
        super(_token);

    }

    public ApSystem(String _token, String name) {
        super(_token);
        this.systemName = name;
    }

    public void initUpdateOperation() {
        cleanOperation();

        stringParams.put("name", systemName);

        // Switches the method only when it is unset or holds the get name, so a name given through
        // setMetodName survives this call.
        if (metodName == null || metodName.equals("get_system"))
            metodName = "update_system";
    }

    public void initGetOperation() {
        cleanOperation();

        if (metodName == null || metodName.equals("update_system"))
            metodName = "get_system";

    }

    /**
     * Reads from the nested data object when one is present, otherwise from the object itself; a
     * missing name leaves systemName unchanged.
     */
    public void parseInput(JSONObject jsonObject) throws JSONException {

        JSONObject jsonData = null;
        if (jsonObject.has("data"))
            jsonData = jsonObject.getJSONObject("data");
        if (jsonData != null)
            jsonObject = jsonData;
        if (jsonObject.has("name"))
            this.systemName = jsonObject.getString("name");
    }

    @Override
    public void setMetodName(String _metodName) {
        metodName = _metodName;
    }
}
