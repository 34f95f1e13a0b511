/*
 * Advertises this device over DNS-SD, discovers peers of the same service type and reports each
 * resolved peer to an MDNSCallBackInterface as an ApConnectedDevice, with the host IP and the
 * service name as label. run() drives the whole cycle on the calling thread. It creates the
 * listeners, registers a service on a free port, starts discovery, blocks for 100 seconds and then
 * stops discovery. The discovery listener filters found services by type and name and passes
 * matches to the resolve listener. The registration listener keeps serviceName equal to the name
 * actually registered, which both filters compare against.
 */
package com.mivino.applibrary.MDNS;

import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.util.Log;

import com.mivino.applibrary.Model.ApConnectedDevice;
import com.mivino.applibrary.util.AirLog;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.LinkedList;

public class NsdHelperManager implements Runnable{
	private static final String TAG = "NsdHelperManager";
    /**
     * Name this device registers under. It is replaced by the registered name once registration is
     * confirmed, and a peer's name must contain it to be resolved.
     */
    private String serviceName = "MiviNo";
    private NsdManager.DiscoveryListener discoveryListener;
    private static final String SERVICE_TYPE = "_apple-mobdev2._tcp";
    /** The type discovery looks for: SERVICE_TYPE, or the one the intent gives. */
    private String discoveryServiceType = SERVICE_TYPE;
    /**
     * Static, so every instance adds to the same list. Writes lock on the class, but getList hands
     * out the live list without that lock.
     */
    private static LinkedList<String> discoveredServices = new LinkedList<String>();
    /**
     * Last resolved peer; cleared when a service with the same name is lost.
     */
    private NsdServiceInfo chosenServiceInfo;
    private NsdManager nsdManager;
    private Context context;
    private MDNSCallBackInterface callback;
    private Intent intent;
    private NsdManager.ResolveListener resolveListener;
    private NsdManager.RegistrationListener registrationListener;
    
    public NsdHelperManager(Context context,Intent intent,MDNSCallBackInterface callback) {
        this.context = context;
        this.intent = intent;
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.callback=callback;
    }

    /**
     * Must run before registerService and discoverServices, which pass these listeners to
     * NsdManager. The resolve listener is also used from inside discovery callbacks.
     */
    private void initListeners(){
        initResolveListener();
        initDiscoveryListener();
        initRegistrationListener();
    }
    private void initDiscoveryListener(){
        try {
            discoveryListener= new NsdManager.DiscoveryListener() {
            
                @Override
                public void onDiscoveryStarted(String regType) {

                    Log.d(TAG, "Service discovery started");
                }

                @Override
                public void onServiceFound(NsdServiceInfo service) {
                    AirLog.Log_i("Service discovery success "+service,1);
                    synchronized (NsdHelperManager.class) {
                        discoveredServices.add(service.toString());
                    }
                    // Only services of the discovered type go on to resolution; the system may
                    // report the type with a trailing dot. This device's own registered name is
                    // skipped, and others are resolved only if their name contains serviceName.
                    if (!service.getServiceType().replaceAll("\\.$", "").equals(discoveryServiceType)) {
                        AirLog.Log_i("Unknown Service Type: " + service.getServiceType(),1);
                    } else if (service.getServiceName().equals(serviceName)) {
                        AirLog.Log_i("Same machine: " + serviceName,1);
                    } else if (service.getServiceName().contains(serviceName)) {
                        // With serviceName "MiviNo", a peer named "MiviNo (2)" is resolved and a
                        // peer named "Printer" is ignored.
                        nsdManager.resolveService(service, resolveListener);
                    }
                }
            
                @Override
                public void onServiceLost(NsdServiceInfo service) {
                	AirLog.Log_i("Serive lost" + service,1);
                    Log.e(TAG, "service lost" + service);
                    // The lost service is a new object, so it is matched by name.
                    if (chosenServiceInfo != null && chosenServiceInfo.getServiceName().equals(service.getServiceName())) {
                        chosenServiceInfo = null;
                    }
                }
                @Override
                public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                    AirLog.Log_e("Discovery failed: Error code:" + errorCode,0);
                    nsdManager.stopServiceDiscovery(this);
                }

                @Override
                public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                    AirLog.Log_e("Discovery failed: Error code:" + errorCode,0);
                    try {
                        nsdManager.stopServiceDiscovery(this);
                    } catch (IllegalArgumentException notRegistered) {
                        // a listener whose start failed is no longer registered: nothing to stop
                    }
                }

                @Override
                public void onDiscoveryStopped(String serviceType) {
                }
            };
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initResolveListener() {

        resolveListener = new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                AirLog.Log_e("Resolve failed " + errorCode,0);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
            	AirLog.Log_e("Resolve Succeeded. " + serviceInfo,0);

                // The name check is repeated after resolution, against serviceName as it is at
                // that moment.
                if (serviceInfo.getServiceName().equals(serviceName)) {
                	AirLog.Log_d("Same Ip", 2);
                	return;
                }
                chosenServiceInfo = serviceInfo;
                // The caller is told of each resolved peer.
                ApConnectedDevice device = new ApConnectedDevice();
                // getHost() gives the resolved InetAddress, and its text address becomes the
                // device IP. All other ApConnectedDevice fields keep their constructor defaults.
                device.ip = serviceInfo.getHost().getHostAddress();
                device.label = serviceInfo.getServiceName();
                callback.onMdnsResponse(device);
            }
        };
    }
    

    private void initRegistrationListener(){
        registrationListener = new NsdManager.RegistrationListener() {

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                // NsdManager may rename the service to avoid a conflict on the network. Keeping
                // the confirmed name lets the same-machine checks match this device.
                serviceName = serviceInfo.getServiceName();
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {}

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {}

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {}

        };
    }
    
    /**
     * A null type falls back to SERVICE_TYPE, the same fallback discoverServices uses, so
     * registration and discovery share a type.
     */
    private void registerService(int port ,String serviceType){
        NsdServiceInfo serviceInfo  = new NsdServiceInfo();
        serviceInfo.setPort(port);
        serviceInfo.setServiceName(serviceName);
        if(serviceType != null)
        {
        	serviceInfo.setServiceType(serviceType);
        }
        else
        {
        	serviceInfo.setServiceType(SERVICE_TYPE);
        }
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
    }


     /**
      * Only an explicit type updates discoveryServiceType; with null it stays SERVICE_TYPE, which
      * onServiceFound compares against. Exceptions from starting discovery are printed and
      * swallowed, so run still goes on to its wait.
      */
     private void discoverServices(String serviceType){
         try {
        	 if(serviceType == null)
        	 {
        		 nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        	 }
        	 else
        	 {
        		 discoveryServiceType = serviceType;
        		 nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        	 }
             
         }catch (Exception e){
             e.printStackTrace();
         }
    }

    /**
     * Keeps the registration and empties the shared list in place, so anyone holding the list from
     * getList sees it emptied.
     */
    private void stopDiscovery() {
        try {
            nsdManager.stopServiceDiscovery(discoveryListener);
        } catch (IllegalArgumentException notRegistered) {
            // discovery failed to start: nothing to stop
        }
        synchronized (NsdHelperManager.class) {
            discoveredServices.clear();
        }
    }
    public NsdServiceInfo getChosenServiceInfo() {
        return chosenServiceInfo;
    }
    /**
     * Unregisters the service and stops discovery. NsdManager throws IllegalArgumentException for
     * a listener it no longer holds, and nothing here catches it. The shared list is replaced
     * rather than cleared, so a list obtained earlier from getList keeps its entries.
     */
    public void tearDown() {
        nsdManager.unregisterService(registrationListener);
        nsdManager.stopServiceDiscovery(discoveryListener);
        synchronized (NsdHelperManager.class) {
            discoveredServices = new LinkedList<String>();
        }
    }

    public LinkedList<String> getList(){
        return discoveredServices;
    }
	@Override
	public void run() {
		 // Port 0 lets the system pick a free port. The socket stays open until the end of run, so
		 // the advertised port stays taken.
		 ServerSocket serverSocket = null;
		try {
			serverSocket = new ServerSocket(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The service type comes from the intent extra under key "0"; with no extras, registration
		// and discovery both use SERVICE_TYPE.
		Bundle bundle = intent.getExtras();
		initListeners();
        if(bundle != null)
        {
        	String serviceType = (String) bundle.get("0");
        	this.registerService(serverSocket.getLocalPort(),serviceType);
	        discoverServices(serviceType);
        }
        else
        {
        	this.registerService(serverSocket.getLocalPort(),null);
	        discoverServices(null);
        }
        try {
			// Blocks this thread for 100 s while discovery callbacks arrive. An interrupt ends the
			// wait early, and stopDiscovery still runs.
			Thread.sleep(100000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        stopDiscovery();
        // The socket only served to pick the advertised port, and is released with the run.
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
}
