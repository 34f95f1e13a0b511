/*
 * Exercises the DataBase singleton when the activity is created. It sets the IPv4 system property,
 * takes a reference-counted multicast lock and deletes the database file. It then saves two
 * networks, reads them back, changes one network's mac and updates it, and saves a connected
 * device. The file is deleted again before the device lookup, and the lock is released at the end
 * of onCreate.
 */
package com.mivino.applibrary.Test;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import com.mivino.applibrary.Database.DataBase;
import com.mivino.applibrary.Database.DatabaseHelper;
import com.mivino.applibrary.Model.ApConnectedDevice;
import com.mivino.applibrary.Model.WirelessNetwork;
import com.mivino.applibrary.R;

import java.sql.Date;
import java.text.ParseException;
import java.util.Properties;

public class TestDatabseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The property is set on the process-wide system properties, so it is not limited to this
		// activity.
		Properties props = System.getProperties();
		props.setProperty("java.net.preferIPv4Stack" , "true");
		System.setProperties(props);


		super.onCreate(savedInstanceState);

		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiManager.MulticastLock multicastLock = wm.createMulticastLock("multicastLock");
		multicastLock.setReferenceCounted(true);
		// With reference counting, this acquire is balanced by the single release at the end of
		// onCreate.
		multicastLock.acquire();

		setContentView(R.layout.activity_main);

		// Deletes the database file before the saves below.
		deleteDatabase(DatabaseHelper.DATABASE_NAME);

		DataBase dataBase=DataBase.getInstance();
		// The instance is initialized with this activity before any save or get call below uses
		// it.
		dataBase.initializeInstance(this);

		ApConnectedDevice apConnectedDevice;
		WirelessNetwork wirelessNetwork1,wirelessNetwork2;
		wirelessNetwork1=new WirelessNetwork(666, "2","3", 0);
		wirelessNetwork2=new WirelessNetwork(4, "5","6",0);
		dataBase.saveNetwork(wirelessNetwork1);
		dataBase.saveNetwork(wirelessNetwork2);
		WirelessNetwork wNet=dataBase.getNetwork(wirelessNetwork1.ssid);
		dataBase.getNetwork(wirelessNetwork2.ssid);

		// Only mac changes before updateNetwork, so the two reads after it show whether the update
		// reached the stored record.
		wNet.mac="33333";

		dataBase.updateNetwork(wNet);
		dataBase.getNetwork(wirelessNetwork1.ssid);
		dataBase.getNetwork(wirelessNetwork2.ssid);


		apConnectedDevice=new ApConnectedDevice();
		apConnectedDevice.deviceId=1;
		apConnectedDevice.lastSeenDate=new Date(100);
		apConnectedDevice.apId=1;
		apConnectedDevice.apMac="a:b:c:d";
		apConnectedDevice.band=10;
		apConnectedDevice.connectionType="sta";
		apConnectedDevice.label="";
		apConnectedDevice.mac="1:2:3:4";
		dataBase.saveApConnectedDevice(apConnectedDevice);



		// The file is deleted between the save above and this lookup.
		deleteDatabase(DatabaseHelper.DATABASE_NAME);
		try{
			dataBase.getApConnectedDeviceInfo(apConnectedDevice.mac);
		}catch(ParseException e){
			e.printStackTrace();
		}
		Log.e("dasd","sdasdas");
		multicastLock.release();
	}
}
