package com.mivino.applibrary.DeviceApi.Model;

import java.util.LinkedHashMap;

/**
 * Companion configuration request. It extends the plain model, so no token is added.
 */
public class ConfigurationModel extends DeviceApiRequestModel {

 //put results from server side here or list spesfic fields globaly if more fiels later should be added.
    public boolean is_box_managable = false;
    public String min_app_version = null;


    public ConfigurationModel() {
        super();
        boolParams = new LinkedHashMap<>();
        intParams = new LinkedHashMap<>();
        stringParams = new LinkedHashMap<>();
        metodName = null;
    }

    public void initGetOperation() {
        cleanOperation();
        stringParams.put("type", "companion");
        // Always overwrites the method name, unlike the get/update models, which keep a custom
        // one.
        setMetodName("get_configuration");
    }


    @Override
    public void setMetodName(String _metodName) {
        metodName = _metodName;
    }


}
