/*
 * Wraps one JSON-RPC call to a device: the constructor puts version, method, id and params into a
 * Parameter object, and three entry points send it over plain HTTP to the /cgi-bin/jsonrpc path on
 * the given host. execute returns the reply or an ApiError JSON. executeSync, which call also
 * uses, lets exceptions propagate. run passes the reply or an error JSON to the callback.
 */
package unnamed;

import com.mivino.applibrary.DeviceApi.Model.DeviceApiRequestModel;
import com.mivino.applibrary.DeviceApi.Model.Parameter;
import com.mivino.applibrary.OkHttp.BaseOkHttpOperation;
import com.mivino.applibrary.util.ConfigurationFile;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRpcTask implements Runnable,Callable {

    private Parameter parameters;
    private final OkHttpClient httpClient = new OkHttpClient();
    private ResponseCallback callback;
    private String host;

    @Override
    public Object call() throws Exception {
        return executeSync();
    }


    public JsonRpcTask(Integer id, String _version, String _metod, DeviceApiRequestModel params, String ip, ResponseCallback callBack) throws JSONException {
        // params comes from the model's prepareParameter, so the model must be fully initialised
        // before the task is built.
        initParameters(id, _version, _metod);
        parameters.add("params", params.prepareParameter().getJSONObject());
        callback = callBack;
        host = ip;
    }

    private void initParameters(Integer id, String version, String metod){
        parameters = new Parameter();

        try {
            parameters.add("version", version);
            parameters.add("method", metod);
            parameters.add("id",id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return parameters.getJSONObject().toString();
    }


    public String execute(){

        String response;

        try {
            String apiPath = "http://" + this.host + "/cgi-bin/jsonrpc";
            // Locking on the task serialises concurrent sends through the same instance; separate
            // tasks do not block each other.
            synchronized (this) {
                response = BaseOkHttpOperation.getResponseFromJsonApi(apiPath, (parameters.getJSONObject().toString()));
            }
        }
        catch (IOException e) {
            response = null;
        }

        // Handles both an IOException and a null return from the HTTP helper, replacing either
        // with an error JSON that carries ConfigurationFile.ERROR_HTTP_CONNECTION.
        if (response == null){
            ApiError error = new ApiError(ConfigurationFile.ERROR_HTTP_CONNECTION, "An HTTP Error Occurred");
            JSONObject result = new JSONObject(error.toMap());
            response = result.toString();
        }

        return response;
    }


    public String executeSync() throws Exception {

        String apiPath = "http://" + this.host + "/cgi-bin/jsonrpc";

        synchronized (this) {

            String response = BaseOkHttpOperation.getResponseFromJsonApi(apiPath, (parameters.getJSONObject().toString()));

            return response;

        }


    }

    @Override
    public void run() {
        String response;
        try {
            String apiPath = "http://" + this.host + "/cgi-bin/jsonrpc";
            synchronized (this) {
                response = BaseOkHttpOperation.getResponseFromJsonApi(apiPath, (parameters.getJSONObject().toString()));
                // The callback runs while the lock is held. A connection failure instead reports
                // code -1 with a fixed message.
                callback.onResponse(response);
            }
        } catch (IOException e) {
            ApiError error = new ApiError(-1, "Could not connect to server");
            callback.onResponse(new JSONObject(error.toMap()).toString());
        }
    }
}
