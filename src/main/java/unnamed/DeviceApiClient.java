/*
 * Client for a device's JSON-RPC API: each load or update method prepares a request model,
 * sometimes overrides its method name, and passes it to execute. execute sends the request
 * synchronously and stores the parsed reply in the model's map_result, so callers read results
 * from the model they passed in. The version that loadVersion learns is sent with every later
 * request, so it should run first. IO failures do not throw here; they reach parseResponse as an
 * error JSON.
 */
package unnamed;

import com.mivino.applibrary.DeviceApi.Model.ApSystem;
import com.mivino.applibrary.DeviceApi.Model.ConfigurationModel;
import com.mivino.applibrary.DeviceApi.Model.DeviceApiRequestModel;
import com.mivino.applibrary.DeviceApi.Model.EnergySaving;
import com.mivino.applibrary.DeviceApi.Model.EnergySavingParamManager;
import com.mivino.applibrary.DeviceApi.Model.GuestNetwork;
import com.mivino.applibrary.DeviceApi.Model.LoginManager;
import com.mivino.applibrary.DeviceApi.Model.MyNetwork;
import com.mivino.applibrary.DeviceApi.Model.StatsModel;
import com.mivino.applibrary.DeviceApi.Model.UpdateLogin;
import com.mivino.applibrary.DeviceApi.Model.Version;

import java.util.Random;

import org.json.JSONException;

public class DeviceApiClient {

    /**
     * Sent as the request's version field; loadVersion replaces it.
     */
    private String apiVersion;
    public String ipAddress;
    public String meshId;
    public String token = null;

    public DeviceApiClient() {
        this.apiVersion = "1.0.0";
        this.ipAddress = "0.0.0.0";
        this.meshId = "";
        this.token = null;
    }

    public DeviceApiClient(String version, String ip, String meshId){
        this.apiVersion = version;
        this.ipAddress = ip;
        this.meshId = meshId;
    }

    public void setToken(String token){
        this.token = token;
    }


    /**
     * Picks a random id in 0..999999 for each call, so ids are not guaranteed unique. No callback
     * is passed because the task runs inline and blocks until it has a reply or an error JSON.
     */
    public void execute(DeviceApiRequestModel request) throws JSONException {

        Integer _id = (new Random()).nextInt(1000000);

        JsonRpcTask requestOperation = new JsonRpcTask(_id, apiVersion, request.getMetodName(), request, ipAddress, null);

        String response = requestOperation.execute();
        // parseResponse receives either the device reply or the ApiError JSON built by
        // JsonRpcTask.execute.
        request.map_result = request.parseResponse(response);

    }

    public void loadVersion(Version version) throws JSONException {

        version.initGetOperation();
        execute(version);
        // Only a reply with a version key changes apiVersion; otherwise the previous value stays.
        if (version.map_result.containsKey("version")) {
            apiVersion = version.map_result.get("version").toString();
        }
    }

    public void loadMyNetwork(MyNetwork myNetwork) throws JSONException {
        myNetwork.initGetOperation();
        execute(myNetwork);
    }

    public void loadGuestNetwork(GuestNetwork guestNetwork) throws JSONException {
        guestNetwork.initGetOperation();
        execute(guestNetwork);
    }

    public void loadSystem(ApSystem system) throws JSONException {
        system.initGetOperation();
        execute(system);
    }

    public void loadEnergySaving(EnergySaving energySaving) throws JSONException {
        energySaving.initGetOperation();
        execute(energySaving);
    }

    public void loadStats(StatsModel statsModel) throws JSONException {
        statsModel.initGetOperation();
        execute(statsModel);
    }

    public void loadConfiguration(ConfigurationModel configurationModel) throws JSONException {
        configurationModel.initGetOperation();
        // Set after initGetOperation, so this name is the one sent rather than any name init set;
        // the update methods below use the same order.
        configurationModel.setMetodName("get_configuration");
        execute(configurationModel);
    }

    /**
     * Works on the shared LoginManager instance, so the prepared login request and its result
     * outlive this call.
     */
    public void login() throws JSONException {
        LoginManager.getInstance().loginOperation();
        execute(LoginManager.getInstance());
    }

    public void updateMyNetwork (MyNetwork myNetwork) throws JSONException {
        myNetwork.initUpdateOperation();
        myNetwork.setMetodName("update_my_network");
        execute(myNetwork);
    }

    public void updateGuestNetwork (GuestNetwork guestNetwork) throws JSONException {
        guestNetwork.initUpdateOperation();
        guestNetwork.setMetodName("update_guest_network");
        execute(guestNetwork);
    }

    public void updateSystem (ApSystem system) throws JSONException {
        system.initUpdateOperation();
        system.setMetodName("update_system");
        execute(system);
    }


    public void updateEnergySaving (EnergySaving energySaving, EnergySavingParamManager energySavingParamManager ) throws Exception
    {
        // Unlike the other updates, the payload comes from the parameter manager, and any
        // exception from it propagates because this method throws Exception.
        energySaving.initUpdateOperation(energySavingParamManager.getParameter());
        energySaving.setMetodName("update_energy_saving");
        execute(energySaving);

    }

    public void updateStats(StatsModel statsModel) throws JSONException {
        statsModel.initUpdateOperation();
        statsModel.setMetodName("update_stats");
        execute(statsModel);
    }

    public void updateLogin(UpdateLogin updateLogin) throws JSONException {
        updateLogin.initUpdateOperation();
        updateLogin.setMetodName("update_login_password");
        execute(updateLogin);
    }

}
