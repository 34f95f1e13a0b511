/*
 * Deprecated interface for setting a tracker's identity (tracking id, app name, version and id)
 * and its dispatch interval in seconds.
 */
package unnamed;

@Deprecated
public interface TrackerSettings {

    @Deprecated
    void setTrackingId(String trackingId);

    @Deprecated
    void setAppName(String appName);

    @Deprecated
    void setAppVersion(String appVersion);

    @Deprecated
    void setAppId(String appId);

    @Deprecated
    void setDispatchInterval(int dispatchIntervalInSeconds);

    @Deprecated
    int getDispatchInterval();
}
