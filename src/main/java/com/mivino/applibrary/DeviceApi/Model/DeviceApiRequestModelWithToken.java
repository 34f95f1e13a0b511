/*
 * Adds an optional token to the base request: both constructors allocate the parameter maps, and
 * prepareParameter appends a token entry after the base parameters only when token is non-null.
 */
package com.mivino.applibrary.DeviceApi.Model;

import java.util.LinkedHashMap;

import org.json.JSONException;

/**
 * Base class for all application requests that need a token.
 */

abstract public class DeviceApiRequestModelWithToken extends DeviceApiRequestModel {

    public String token;

    @Override
    public Parameter prepareParameter() throws JSONException {
        Parameter param  = super.prepareParameter();
        if(token != null)
            param.add("token", this.token);
        return  param;
    }

    /**
     * Allocating the maps here lets subclasses built through either constructor call
     * cleanOperation at once.
     */
    public DeviceApiRequestModelWithToken(String _token) {
        this.token = _token;
        boolParams = new LinkedHashMap<>();
        intParams = new LinkedHashMap<>();
        stringParams = new LinkedHashMap<>();
    }
    public DeviceApiRequestModelWithToken() {
        this.token = null;
        boolParams = new LinkedHashMap<>();
        intParams = new LinkedHashMap<>();
        stringParams = new LinkedHashMap<>();
    }
}
