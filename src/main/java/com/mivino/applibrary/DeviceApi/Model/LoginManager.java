/*
 * Holds login credentials, the session token and the current mesh id in a lazily created shared
 * instance. loginOperation copies name and password into the string parameters and sets the method
 * to login, and the base class reads this instance's map_result for login errors.
 */
package com.mivino.applibrary.DeviceApi.Model;

import java.util.LinkedHashMap;

/**
 * Manager class for login requests.
 */

public class LoginManager extends DeviceApiRequestModel {
    private static LoginManager instance;
    public String name;
    public String password;
    private String token;
    // for checking if changing meshes and if new mesh was set
    public String currentlyMeshId = "";

    public LoginManager(){
        super();
        name = "";
        password = "";
        token = null;
        boolParams = new LinkedHashMap<>();
        intParams = new LinkedHashMap<>();
        stringParams = new LinkedHashMap<>();
        metodName = null;
    }

    /**
     * Creates the instance on first call; the public constructor still allows separate instances.
     */
    public static LoginManager getInstance(){
        if(instance == null ) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void loginOperation() {
        cleanOperation();
        stringParams.put("username",name);
        stringParams.put("password",password);
        metodName = "login";
    }
    public void setName(String name) {
        this.name = name;
    }
    public void  setPassword(String pass){
        password = pass;
    }
    public String getToken(){
        return this.token;
    }
    public void setToken(String _token) {
        token = _token;
    }
    /**
     * Sets name, password and mesh id to null rather than the constructor's empty strings, so a
     * loginOperation right after reset puts null values into the parameters.
     */
    public void reset() {
        token = null;
        name = null;
        password = null;
        currentlyMeshId = null;
    }

    @Override
    public void setMetodName(String _metodName) {
        metodName = _metodName;
    }
}
