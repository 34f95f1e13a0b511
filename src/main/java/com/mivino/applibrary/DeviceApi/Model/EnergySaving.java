/*
 * Builds get and update requests for the energy-saving plan. initUpdateOperation stores a plan
 * Parameter, such as one returned by EnergySavingParamManager.getParameter, and prepareParameter
 * rebuilds the whole parameter set itself instead of calling the parent version.
 */
package com.mivino.applibrary.DeviceApi.Model;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;

public class EnergySaving extends DeviceApiRequestModelWithToken {
    private Parameter repeatParameter = null;

    public EnergySaving(String token) {
    super(token);
        metodName = null;
    }

    public void initUpdateOperation(Parameter repeatParam) throws Exception {
        cleanOperation();
        stringParams.put("type", "companion");

       repeatParameter = repeatParam;

        // As in the other request models, a name given through setMetodName is kept; only an unset
        // or get name becomes the update name.
        if (metodName == null || metodName.equals("get_energy_saving"))
            metodName = "update_energy_saving";
    }

    public void initGetOperation() {
        cleanOperation();
        // Clearing the stored plan keeps a get request from carrying update data.
        repeatParameter = null;
        stringParams.put("type", "companion");
        if (metodName == null || metodName.equals("update_energy_saving"))
            metodName = "get_energy_saving";
    }


    @Override
    public void setMetodName(String _metodName) {
        metodName = _metodName;
    }

    /**
     * Puts strings, booleans and integers in insertion order, then the plan's JSON object, then
     * token; unlike the parent, token is added even when null.
     */
    @Override
    public Parameter prepareParameter() throws JSONException {
        Parameter localParam = new Parameter();

        Set<String> stringKeys = stringParams.keySet();
        Set<String> boolKeys = boolParams.keySet();
        Set<String> intKeys = intParams.keySet();

        Iterator<String> stringItr = stringKeys.iterator();
        Iterator<String> boolItr = boolKeys.iterator();
        Iterator<String> intItr = intKeys.iterator();

        while (stringItr.hasNext()) {
            String key = stringItr.next();
            localParam.add(key, stringParams.get(key));
        }
        while (boolItr.hasNext()) {
            String key = boolItr.next();
            localParam.add(key, boolParams.get(key));
        }
        while (intItr.hasNext()) {
            String key = intItr.next();
            localParam.add(key, intParams.get(key));
        }
        if (repeatParameter != null){
            localParam.add(repeatParameter.getJSONObject());
        }

        localParam.add("token", token);
        return localParam;
    }
}
