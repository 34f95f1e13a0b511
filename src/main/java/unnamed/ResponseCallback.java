/*
 * Single-method callback that receives the response text as one string.
 */
package unnamed;

/**
 * Receives the text a JsonRpcTask run gets back, or its connection error as JSON.
 */
public interface ResponseCallback {
    void onResponse(String response);
}
