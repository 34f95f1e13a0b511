/*
 * Base for device API requests: subclasses fill three typed parameter maps and a method name, and
 * prepareParameter turns the maps into one Parameter. parseResponse flattens a JSON reply into a
 * map, and the static createErrorResponse overloads build maps in the same error shape, a
 * top-level error key holding code, message and data.
 */
package com.mivino.applibrary.DeviceApi.Model;

import com.mivino.applibrary.util.ConfigurationFile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

import org.json.JSONObject;

/**
 * Base class of all application requests.
 */

public abstract class DeviceApiRequestModel {

    /**
     * Left null here; subclass constructors allocate all three maps, and cleanOperation and
     * prepareParameter depend on that.
     */
    LinkedHashMap<String, Boolean> boolParams;
    LinkedHashMap<String, Integer> intParams;
    LinkedHashMap<String, String> stringParams;

    String metodName;

    public Map<Object, Object> map_result = null;



    public String getMetodName() {
        return metodName;
    }

    /**
     * Called first by each init method so parameters from an earlier operation do not carry into
     * the next request.
     */
    public void cleanOperation() {

        boolParams.clear();
        stringParams.clear();
        intParams.clear();
    }

    /**
     * Adds all string entries, then booleans, then integers, each in insertion order because the
     * maps are LinkedHashMaps.
     */
    public Parameter prepareParameter() throws JSONException {

        Parameter param = new Parameter();
        Set<String> stringKeys = stringParams.keySet();
        Set<String> boolKeys = boolParams.keySet();
        Set<String> intKeys = intParams.keySet();

        Iterator<String> stringItr = stringKeys.iterator();
        Iterator<String> boolItr = boolKeys.iterator();
        Iterator<String> intItr = intKeys.iterator();

        while (stringItr.hasNext()) {
            String key = stringItr.next();
            param.add(key, stringParams.get(key));
        }
        while (boolItr.hasNext()) {
            String key = boolItr.next();
            param.add(key, boolParams.get(key));
        }
        while (intItr.hasNext()) {
            String key = intItr.next();
            param.add(key, intParams.get(key));
        }
        return param;
    }

    /**
     * The result value is re-parsed as an object and its keys copied into the map. The error check
     * then runs on whatever jsonObject now holds: the result object if there was one, otherwise
     * the top level. Error keys are copied and the map is wrapped under error, so
     * {"error":{"code":5,"message":"m"}} becomes {error={code=5, message=m}}.
     */
    public Map<Object, Object> parseResponse(String response) throws JSONException {
Map<Object, Object> map = new HashMap<>();

        JSONObject jsonObject = new JSONObject(response);
        //string if ok, or error json string

        if (response.equals("")){
            map.put("","");
        }

        if(jsonObject.has("result")){

            String result = jsonObject.get("result").toString();
            jsonObject = new JSONObject(result);

            Iterator<String> itr = jsonObject.keys();
            while(itr.hasNext()) {
                String key = itr.next();
                map.put(key,jsonObject.get(key));

            }

        }
        if(jsonObject.has("error")){
            String result = jsonObject.get("error").toString();

            jsonObject = new JSONObject(result);

            Iterator<String> itr = jsonObject.keys();
            while(itr.hasNext()) {
                String key = itr.next();
                map.put(key,jsonObject.get(key));

            }
            Map<Object, Object> wrapped = new HashMap<>();
            wrapped.put("error",map);
            map = wrapped;
        }

        return map;
    }

    /*
    used to create json format error response
     */
    public static Map<Object,Object> createErrorResponse(int err){
        Map<Object, Object> map = new ConcurrentHashMap<>();
        Map<Object, Object> map_error = new ConcurrentHashMap<>();
        map_error.put("code",err);
        map_error.put("message","");
        map_error.put("data","");
        map.put("error",map_error);
        return map;
    }
    /**
     * Same shape as the single-argument form with caller-supplied message and data;
     * ConcurrentHashMap rejects null values, so a null message or data throws
     * NullPointerException.
     */
    public static Map<Object,Object> createErrorResponse(int code, String message, String data){
        Map<Object, Object> map = new ConcurrentHashMap<>();
        Map<Object, Object> map_error = new ConcurrentHashMap<>();
        map_error.put("code",code);
        map_error.put("message",message);
        map_error.put("data",data);
        map.put("error",map_error);
        return map;
    }

    /*
    used to create json format error response
     */
    public static Map<Object,Object> createErrorResponse(ConfigurationFile.ErrorState err){
        Map<Object, Object> map = new ConcurrentHashMap<>();
        Map<Object, Object> map_error = new ConcurrentHashMap<>();
        // Login errors return the shared LoginManager's map_result, which stays null until
        // something assigns it; both connection cases share the HTTP error code; any other state
        // returns an empty map.
        switch (err){
            case INVALID_LOGIN:
            case FAILED_TOKEN:
            case INVALID_TOKEN:
                //create login object
                map = LoginManager.getInstance().map_result;
                break;
            case NO_CONNECTED_GW_AP:
            case NO_MANAGABLE_DEVICE:
                map_error.put("code",ConfigurationFile.ERROR_HTTP_CONNECTION);
                map_error.put("message","An HTTP Error Occurred");
                map_error.put("data","");
                map.put("error",map_error);
                break;


            case INVALID_MESH_ID:
                map_error.put("code",ConfigurationFile.ERROR_INVALID_MESH_ID);
                map_error.put("message","Invalid Mesh Id");
                map_error.put("data","");
                map.put("error",map_error);
                break;
            default:
                break;
        }
        return map;
    }

    abstract public void setMetodName(String _metodName);

}
