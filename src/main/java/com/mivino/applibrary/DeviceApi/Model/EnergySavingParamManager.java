/*
 * Builds the plan parameter for energy-saving updates and can rebuild one from a device response.
 * Calls go createPlanItem, then addItemToPlan for each day range, repeated per item, then
 * getParameter; each new item and getParameter flush the pending item's day lists into its params
 * and append it to planArray. parseJSONString drives the same sequence from a JSON object and
 * returns this for chaining.
 */
package com.mivino.applibrary.DeviceApi.Model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnergySavingParamManager {
    private Parameter result;
    /**
     * Holds finished plan items; the item in currentItem joins only when the next item starts or
     * getParameter runs.
     */
    private JSONArray planArray = new JSONArray();

    private PlanItem currentItem = null;


    public EnergySavingParamManager(){
        result = new Parameter();
    }

    /**
     * Adds plan to result only when an item is pending, so a call before any createPlanItem
     * returns a Parameter without plan. For example, createPlanItem(true, r),
     * addItemToPlan("mon","08:00","10:00") and addItemToPlan("mon","12:00","13:00") give one plan
     * entry holding is_enabled true, repeat r and mon with both ranges.
     */
    public Parameter getParameter() throws JSONException {
        if(currentItem != null){
            flushDays();

            planArray.put(currentItem.params.getJSONObject());
            result.add("plan",planArray);
            currentItem = null;
        }
        return result;
    }
    public void createPlanItem(Boolean isEnable, String repeat) throws JSONException {
        if (currentItem != null) {
            flushDays();
            planArray.put(currentItem.params.getJSONObject());

        }
        currentItem = new PlanItem(isEnable, repeat);
    }
    /**
     * Needs a prior createPlanItem, since currentItem is dereferenced without a null check. Ranges
     * for the same day key append in call order.
     */
    public void addItemToPlan(String masterKey,String start,String end) throws Exception {
        validateEntry(masterKey, start, end);
        if (currentItem.days.containsKey(masterKey)) {
            currentItem.days.get(masterKey).add(new TimeRange(start, end));
        } else {
            ArrayList<TimeRange> list = new ArrayList<>();
            list.add(new TimeRange(start, end));
            currentItem.days.put(masterKey, list);
        }
    }
    /**
     * Accepts daily or one of the seven three-letter day keys, and only times that contain a
     * colon; the format is not checked further, so "8:" passes. Invalid input throws a plain
     * Exception.
     */
    private void validateEntry(String key,String start, String end) throws Exception {
        if (!key.equals("daily") &&
                !key.equals("mon") &&
                !key.equals("tue") &&
                !key.equals("wed") &&
                !key.equals("thu") &&
                !key.equals("fri") &&
                !key.equals("sun") &&
                !key.equals("sat")
                ) {
            throw new Exception("Invalid Tag  :" + key);
        }
        if (!start.contains(":") || !end.contains(":")) {
            throw new Exception("Invalid Repesantion  :" + start + " , " + end);
        }
    }
    /**
     * Writes each day key into params as an array of start and end objects, in the order the keys
     * were first added.
     */
    private void flushDays() throws JSONException{
        Set<String> keyList  = currentItem.days.keySet();
        Iterator<String> iterator = keyList.iterator();
        while(iterator.hasNext()){
            String key = iterator.next();
            ArrayList<TimeRange> valueList = currentItem.days.get(key);
            JSONArray jsonArray = new JSONArray();
            for(int i=0;i<valueList.size();i++){
                Parameter param = new Parameter();
                param.add("start",valueList.get(i).start);
                param.add("end",valueList.get(i).end);
                jsonArray.put(param.getJSONObject());
            }
            currentItem.params.add(key,jsonArray);
        }
    }

    public EnergySavingParamManager parseJSONString(JSONObject jsonObject) throws JSONException {

        if(jsonObject.has("plan")) {
            JSONArray inner_json_array = jsonObject.getJSONArray("plan");

            for (int i = 0; i < inner_json_array.length(); i++) {
                // Null array slots are skipped, and a missing is_enabled reads as false.
                if (!inner_json_array.isNull(i)){
                    String repeat;
                    boolean is_enabled;

                    JSONObject inner_jsonObject = inner_json_array.getJSONObject(i);
                    Iterator<String> itr = inner_jsonObject.keys();

                    if(inner_jsonObject.has("is_enabled")) {
                        is_enabled = inner_jsonObject.getBoolean("is_enabled");
                    } else {
                        is_enabled = false;
                    }

                    if(inner_jsonObject.has("repeat")) {
                       repeat = inner_jsonObject.getString("repeat");
                    } else {
                        // An item without repeat is passed on without one.
                        repeat = null;
                    }

                    createPlanItem(is_enabled, repeat);

                    // Every key other than repeat and is_enabled must hold an array of objects,
                    // else the JSONException ends the parse; a range missing start or end, or
                    // failing validateEntry, is printed and dropped while the rest of the item is
                    // kept.
                    while (itr.hasNext()) {
                        String key = itr.next();
                        if (key.equals("repeat") || key.equals("is_enabled")) {
                            continue;
                        } else {
                            JSONArray days = inner_jsonObject.getJSONArray(key);
                            for(int j = 0; j < days.length(); j++) {
                                JSONObject dayItem = days.getJSONObject(j);
                                try {
                                    addItemToPlan(key,dayItem.getString("start"),dayItem.getString("end"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }

            // The last parsed item is still pending, so it reaches the output only through
            // getParameter.
            return this;

    }


    /**
     * params is seeded with is_enabled and repeat at construction; the day arrays join it at flush
     * time.
     */
    class PlanItem {
        public String repeat;
        public  LinkedHashMap<String,ArrayList<TimeRange>> days;
        public  Parameter params;
        public Boolean enabled;

        public PlanItem(Boolean isEnable, String repeat) throws JSONException {
            days = new LinkedHashMap<>();
            this.repeat = repeat;
            enabled = isEnable;
            params = new Parameter();
            params.add("is_enabled", enabled);
            params.add("repeat", repeat);

        }

    }





    class TimeRange {
       public String start ;
       public String end;


        public TimeRange(String _start,String _end){
            this.start = _start;
            this.end = _end;
        }

    }



}
