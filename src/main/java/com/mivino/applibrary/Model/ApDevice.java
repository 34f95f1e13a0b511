/*
 * Models one access point: who it is, where it is reachable, and the live link and client state it
 * reports over HTTP. Identity fields come from UPnP discovery, a database row or another ApDevice,
 * and the address set here is where topology.txt and friendly-info.txt are fetched from. A
 * scheduled executor runs three repeating operations, each built around this instance.
 * processTopology turns successive byte counters into per-link Mbps, registers clients with
 * MainActivity.topologyManager and pushes results to the JavaScript bridge. prepareObjectForBridge
 * sends a full map once and then only changed fields, diffing against a snapshot copy.
 * startMonitorTopology supplies the bridge and the shared client map, and processFriendlyNames and
 * updateConnectedStatusWithPing expect it to have run, since they call the bridge without a null
 * check.
 */
package com.mivino.applibrary.Model;

import com.mivino.applibrary.Database.DataBase;
import com.mivino.applibrary.DeviceApi.Model.ConfigurationModel;
import com.mivino.applibrary.MainActivity;
import com.mivino.applibrary.MyScheduledThreadPoolExecutor.MyScheduledThreadPoolExecutor;
import com.mivino.applibrary.Network.NetworkManager;
import com.mivino.applibrary.OkHttp.BaseOkHttpItem;
import com.mivino.applibrary.OkHttp.BaseOkHttpOperation;
import com.mivino.applibrary.Operations.ApFriendlyNamesOperation;
import com.mivino.applibrary.Operations.ApStatsOperation;
import com.mivino.applibrary.Operations.ApUpdateOperation;
import com.mivino.applibrary.WebviewJavaScriptBridge.WebViewJavascriptBridge;
import com.mivino.applibrary.util.AirLog;
import com.mivino.applibrary.util.ConfigurationFile;
import com.mivino.applibrary.util.HandlerNameEnum;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.ApManager;

public class ApDevice {
	public static int id = 0;
	/**
	 * Database id, filled by updateWithDBvalue; its int cast is stamped on every client this AP
	 * reports.
	 */
	public long apId = 0;
	public Integer networkId = 0;
	public String name = "";
	/**
	 * Sent to the bridge as "secondaryMac".
	 */
	public String mac1 = "";
	/**
	 * Sent to the bridge as "mac" and used with networkId as the database lookup key.
	 */
	public String mac2 = "";
	public String mac2G = "";
	public String ip = "";
	public String sn = "";
	public String mn = "";
	public String pUrl = "";
	public Integer source = 0;
	public String label = "";
	/**
	 * 1 when the AP answered recently, 0 otherwise; getTopologySync and
	 * updateConnectedStatusWithPing flip it.
	 */
	public Integer connected = 0;
	public String deviceModelNumber = "";
	public String deviceModelType = "";
	public String deviceIcon = "";
	public String meshId = "";
	public Boolean isConfigDefault = false;
	/**
	 * Boxed, so the diff in prepareObjectForBridge compares it with equals; set from each "config"
	 * stats row.
	 */
	private Integer channel = 0;
	private Integer channel2G = 0;
	public Integer gateway = 0;
	public Double uptime = 0.0;
	/**
	 * Previous ApStats sample per link MAC, the baseline that the next round's byte counters are
	 * subtracted from.
	 */
	private LinkedHashMap<String, ApStats> lastStatsByMac;
	/**
	 * Per client MAC, how many consecutive rounds the client has been held back from this AP's
	 * link results.
	 */
	private LinkedHashMap<String, Integer> missingRoundCounts;
	/**
	 * Replaced in startMonitorTopology by a map the caller passes in, so it is shared. It is also
	 * the lock guarding client lookups and the stats push.
	 */
	private LinkedHashMap<String, ApConnectedDevice> connectedDevices;

	/**
	 * Snapshot of what the bridge last received. It is null until the first prepareObjectForBridge
	 * call.
	 */
	private ApDevice lastSentDevice = null;
	public ArrayList<LinkStats> initialStats;
	public int x;
	public int y;
	/**
	 * 1 when the phone's current BSSID matches one of this AP's MACs; see checkCurrentlyConnected.
	 */
	private int currentlyConnected = 0;
	public String version = "";
	public int isSentToGasso = 0;
	public ConfigurationModel configurationModel = new ConfigurationModel();
	private WebViewJavascriptBridge bridge;
	/**
	 * Shut down by suspendThreads and destroy, and recreated by startThreads and
	 * startMonitorTopology, so the reference can change over the object's life.
	 */
	private ScheduledThreadPoolExecutor executor;

	/**
	 * Futures are kept so stopMonitorTopology can cancel each repeating task.
	 */
	private ScheduledFuture<?> apStatsFuture;
	private ScheduledFuture<?> apUpdateFuture;
	private ScheduledFuture<?> friendlyNameFuture;

	/**
	 * Consecutive non-200 topology fetches; reset to 0 on the first success.
	 */
	private int failedPollCount = 0;

	private Integer ipLock = 0;
	private Integer macLock = 0;
	
	private int pendingCount = 0;

	/**
	 * Sets up maps and the executor but starts no timers; startMonitorTopology or startThreads
	 * does that later.
	 */
	public ApDevice() {
		initialize();
	}

	/**
	 * Builds the comparison snapshot for prepareObjectForBridge. initialize is not called, so the
	 * copy has no maps or executor and serves only for field comparison. mac2 and mac2G must be
	 * non-null here because they are upper-cased, while mac1 and ip are copied as they are.
	 */
	private ApDevice(ApDevice aDevice) {
		name = aDevice.name;
		mac1 = aDevice.mac1;
		mac2 = aDevice.mac2.toUpperCase();
		mac2G = aDevice.mac2G.toUpperCase();
		ip = aDevice.ip;
		sn = aDevice.sn;
		mn = aDevice.mn;
		pUrl = aDevice.pUrl;
		source = aDevice.source;
		label = aDevice.label;
		x = aDevice.x;
		y = aDevice.y;
		connected = aDevice.connected;
		channel = aDevice.channel;
		channel2G = aDevice.channel2G;
		gateway = aDevice.gateway;
		currentlyConnected = aDevice.currentlyConnected;
		isConfigDefault = aDevice.isConfigDefault;
		isSentToGasso = aDevice.isSentToGasso;
		this.configurationModel = aDevice.configurationModel;
		this.uptime = aDevice.uptime;
		this.version = aDevice.version;
	}

	/**
	 * mac1 is the text after "uuid:" in the UDN, so "uuid:001122" gives "001122". If the prefix is
	 * absent, indexOf is -1 and substring(4) drops the first four characters. mac2 and mac2G start
	 * null, so updateWithAPDevice or a similar step must set them before they are upper-cased or
	 * compared.
	 */
	public ApDevice(UpnpDevice upnpDevice, Integer aNetworkId) {
		initialize();
		this.apId = 0;
		this.networkId = aNetworkId;
		this.name = upnpDevice.mFriendlyName;

		int index = upnpDevice.mUdn.indexOf("uuid:");
		this.mac1 = upnpDevice.mUdn.substring(index + 5);
		this.mac2 = null;
		this.mac2G = null;
		this.ip = upnpDevice.mAddress;
		this.sn = upnpDevice.mSerialNumber;
		this.mn = upnpDevice.mModelNumber;
		this.pUrl = upnpDevice.mPresentationURL;
		this.source = 1;
		this.label = upnpDevice.mFriendlyName;
		this.x = 0;
		this.y = 0;
		this.version = "1.0.0";

	}

	/**
	 * Starts all three timers at once, before any bridge exists. processTopology skips its bridge
	 * calls while bridge is null.
	 */
	public ApDevice(String _ip) {
		initialize();
		setIpAddress(_ip);
		startApStatsTimer();
		startApUpdateTimer();
		startFriendlyNameTimer();
	}

	/**
	 * A new device starts as connected (1); getTopologySync only turns it to 0 after repeated
	 * failures.
	 */
	private void initialize() {
		x = 0;
		y = 0;
		this.version = "1.0.0";
		this.uptime = 0.0;
		this.connected = 1;
		lastStatsByMac = new LinkedHashMap<String, ApStats>(8);
		missingRoundCounts = new LinkedHashMap<String, Integer>();
		connectedDevices = new LinkedHashMap<String, ApConnectedDevice>();
		executor = new MyScheduledThreadPoolExecutor(1);
	}

	/**
	 * Unlike the UPnP constructor, this stores the whole UDN as mac1, including any "uuid:"
	 * prefix. source is set to 1 as in that constructor.
	 */
	public void updateWithUpnpDevice(UpnpDevice aDevice) {
		this.name = aDevice.mFriendlyName;
		this.mac1 = aDevice.mUdn;
		this.ip = aDevice.mAddress;
		this.sn = aDevice.mSerialNumber;
		this.mn = aDevice.mModelNumber;
		this.pUrl = aDevice.mPresentationURL;
		this.source = 1;
	}

	/**
	 * Both mac2 and mac2G of the source must be non-null. Channels, gateway, uptime and apId are
	 * left as they were.
	 */
	public void updateWithAPDevice(ApDevice aDevice) {
		this.name = aDevice.name;
		this.mac1 = aDevice.mac1;
		this.mac2 = aDevice.mac2.toUpperCase();
		this.mac2G = aDevice.mac2G.toUpperCase();
		this.ip = aDevice.ip;
		this.sn = aDevice.sn;
		this.mn = aDevice.mn;
		this.pUrl = aDevice.pUrl;
		this.source = aDevice.source;
		this.label = aDevice.label;
		this.x = aDevice.x;
		this.y = aDevice.y;
		this.version = aDevice.version;
	}

	/**
	 * The row is looked up by networkId and mac2. When none is found, nothing changes. When a row
	 * is found, it supplies the name, serial, model, label, apId and version, while ip and MACs
	 * stay as discovered.
	 */
	public void updateWithDBvalue(DataBase dataBase) {
		ApDevice apDeviceDb = dataBase.getApDevice(networkId, this.mac2);
		if (apDeviceDb != null) {
			this.name = apDeviceDb.name;
			this.sn = apDeviceDb.sn;
			this.mn = apDeviceDb.mn;
			this.label = apDeviceDb.label;
			this.isSentToGasso = apDeviceDb.isSentToGasso;
			this.apId = apDeviceDb.apId;
			this.version = apDeviceDb.version;
		}
	}

	/**
	 * Stores the address used in the topology and friendly-info URLs.
	 */
	private void setIpAddress(String ip) {
		this.ip = ip;
		synchronized (ipLock) {
			ipLock = null;
		}
		synchronized (macLock) {
			macLock = null;
		}
	}

	/**
	 * The first run starts right away (initial delay 0). scheduleWithFixedDelay waits the
	 * configured seconds after each run ends, so a slow HTTP fetch delays the next run rather than
	 * overlapping it.
	 */
	private void startApStatsTimer() {

		long delayApStats = ConfigurationFile.APSTATS_OPERATION_TIMER_INTERVAL;
		apStatsFuture = executor.scheduleWithFixedDelay(new ApStatsOperation(
				this), 0, delayApStats, TimeUnit.SECONDS);
	}

	private void startApUpdateTimer() {
		long delayApStats = ConfigurationFile.APUPDATE_OPERATION_TIMER_INTERVAL;
		apUpdateFuture = executor.scheduleWithFixedDelay(
				new ApUpdateOperation(this), 0, delayApStats,
				TimeUnit.SECONDS);
	}

	private void startFriendlyNameTimer() {
		long delayApStats = ConfigurationFile.APFRIENDLYNAME_OPERATION_TIMER_INTERVAL;
		friendlyNameFuture = executor.scheduleWithFixedDelay(
				new ApFriendlyNamesOperation(this, null), 0, delayApStats,
				TimeUnit.SECONDS);
	}

	/**
	 * cancel(true) interrupts a run in progress. An exception here, such as a future that was
	 * never scheduled, is only logged, whereas the other two stop methods let it propagate.
	 */
	private void stopApStatsTimer() {
		try {
			apStatsFuture.cancel(true);
		} catch (Exception e) {

			AirLog.Log_i("timer result exception!!!!!!!", -12);
		}
	}

	private void stopApUpdateTimer() {

		apUpdateFuture.cancel(true);
	}

	private void stopFriendlyNameTimer() {

		friendlyNameFuture.cancel(true);
	}

	/**
	 * Blocks on the HTTP fetch in getTopologySync, which also updates the connected state. It does
	 * nothing further when the fetch fails.
	 */
	public void processTopology() {
		String topologyStr = getTopologySync();
		if (topologyStr != null
				&& (topologyStr.indexOf("ownaddr") < 20 || topologyStr
						.indexOf("ownaddr") > 0)) {

			ArrayList<LinkStats> sampleLinkStats = new ArrayList<LinkStats>();
			// Each parsed row has a type; "config" describes the AP itself, and "mesh", "sta" and
			// "eth" describe links.
			ArrayList<ApStats> sampleApStats = new ApStats()
					.parseTxt(topologyStr);
			LinkedHashMap<String, LinkStats> newDevicesThisRound = new LinkedHashMap<String, LinkStats>();

			// construct array of link stats
			for (ApStats iterApStat : sampleApStats) {
				// When the model, gateway or firmware fields differ, they are stored first so the
				// UPDATEDEVICES diff built just after carries the new values.
				if (iterApStat.type.equalsIgnoreCase("config")) {
					if (deviceModelNumber != iterApStat.deviceModelNumber
							|| deviceModelType != iterApStat.deviceModelType
							|| gateway != iterApStat.gateway
							|| mn != iterApStat.fwversion) {
						deviceModelNumber = iterApStat.deviceModelNumber;
						deviceModelType = iterApStat.deviceModelType;
						gateway = iterApStat.gateway;
						mn = iterApStat.fwversion;
						List<Map<Object, Object>> list = new ArrayList<Map<Object, Object>>();
						Map<Object, Object> response = new HashMap<Object, Object>();
						response.put("accessPoints", list);
						if (this.mac2 != null && bridge != null) {
							list.add(this.prepareObjectForBridge());
							bridge.callHandler(response,
									HandlerNameEnum.UPDATEDEVICES.toString(),
									null);
						}
					}

					// Channels and uptime are refreshed from every "config" row, whether or not
					// the fields above changed.
					channel = iterApStat.channel;
					channel2G = iterApStat.channel2g;
					uptime = iterApStat.uptime;
				}

				// Mesh links always get a rate; "sta" and "eth" links get one only when rxPr is
				// positive.
				if (iterApStat.type.equalsIgnoreCase("mesh")
						|| ((iterApStat.type.equalsIgnoreCase("sta") || iterApStat.type
								.equalsIgnoreCase("eth")) & (iterApStat.rxPr > 0))) {
					ApStats previousStat = lastStatsByMac
							.get(iterApStat.linkMac);
					if (previousStat != null) {
						// Worked example: at uptime 100 txBytes is 1,000,000, and at uptime 110 it
						// is 2,310,720. That gives 131,072 bytes/s, times 8 is 1,048,576 bit/s,
						// divided by 1024*1024 is 1.0 Mbps.
						double timeDifferanceInSeconds = iterApStat.uptime
								- previousStat.uptime;
						if (timeDifferanceInSeconds > 0) {
							double bitpersecond = (iterApStat.txBytes - previousStat.txBytes)
									/ timeDifferanceInSeconds;
							double txMbps = 8.0 * bitpersecond / (1024 * 1024);
							bitpersecond = (iterApStat.rxBytes - previousStat.rxBytes)
									/ timeDifferanceInSeconds;
							double rxMbps = 8.0 * bitpersecond / (1024 * 1024);
							LinkStats ls = new LinkStats(iterApStat, txMbps,
									rxMbps);
							sampleLinkStats.add(ls);
							lastStatsByMac.put(iterApStat.linkMac, iterApStat);
						} else if (timeDifferanceInSeconds == 0) {
							LinkStats ls = new LinkStats(iterApStat, 0, 0);
							sampleLinkStats.add(ls);
							lastStatsByMac.put(iterApStat.linkMac, iterApStat);
						} else {
							lastStatsByMac.put(iterApStat.linkMac, iterApStat);
						}
					} else {
						// On a link's first sighting only the baseline is stored, so a link
						// appears in results from its second round on.
						lastStatsByMac.put(iterApStat.linkMac, iterApStat);
					}
				}
				// Each client row is registered or refreshed. The lock order is connectedDevices,
				// then topologyManager, and any other code taking both should keep that order.
				if ((iterApStat.type.equalsIgnoreCase("sta")
						|| iterApStat.type.equalsIgnoreCase("eth"))
						& iterApStat.rxPr > 0) {
					LinkStats ls = new LinkStats(iterApStat, 0, 0);
					ApConnectedDevice connectedDevice = null;
					synchronized (connectedDevices) {
						// Lookups use toMac as the key, so the shared map must be keyed the same
						// way.
						if (connectedDevices.get(ls.toMac) == null) {
							connectedDevice = new ApConnectedDevice(ls);
							connectedDevice.apId = Integer.valueOf((int) apId);
							connectedDevice.lastSeenDate = new Date(
									System.currentTimeMillis());
							connectedDevice.apMac = mac2;
							synchronized (MainActivity.topologyManager) {
								MainActivity.topologyManager
										.addConnectedDevice(connectedDevice);
							}
						} else {
							connectedDevice = connectedDevices.get(ls.toMac);
							connectedDevice.apId = Integer.valueOf((int) apId);
							connectedDevice.lastSeenDate = new Date(
									System.currentTimeMillis());
							connectedDevice.apMac = mac2;
							synchronized (MainActivity.topologyManager) {
								MainActivity.topologyManager
										.updateConnectedDevice(connectedDevice);
							}
						}
					}

					// The condition tests for a nonzero apId other than this AP's. Counts 1 and 2
					// drop the client's link result and baseline and record it in
					// newDevicesThisRound. On the third consecutive round the client is claimed by
					// this AP and its count is cleared.
					if (connectedDevice.apId != 0
							&& connectedDevice.apId != apId) {
						Integer iCount = missingRoundCounts
								.get(connectedDevice.mac);
						if (iCount == null) {
							iCount = 1;
							missingRoundCounts.put(connectedDevice.mac, iCount);
						} else {

							iCount += 1;
							missingRoundCounts
									.put(connectedDevice.mac, iCount);
						}
						if (iCount <= 2) {
							for (LinkStats sls : sampleLinkStats) {
								if (sls.toMac.equals(ls.toMac)) {
									// Breaking right after the removal keeps the for-each loop
									// from touching the list again after it was modified.
									sampleLinkStats.remove(sls);
									break;
								}
							}
							lastStatsByMac.remove(iterApStat.linkMac);
							newDevicesThisRound
									.put(connectedDevice.mac, ls);
							continue;
						} else {
							connectedDevice.apId = Integer.valueOf((int) apId);
							missingRoundCounts.remove(connectedDevice.mac);
						}
					}
				}

			}

			// Counts survive only for MACs held back this round, so a round without the client
			// resets its count and the two-round hold needs consecutive rounds.
			Iterator<String> itr = missingRoundCounts.keySet().iterator();

			// remove count for devices disconnected from AP
			while (itr.hasNext()) {
				String macAdress = itr.next();
				if (newDevicesThisRound.get(macAdress) == null) {
					itr.remove();
				}

			}

			// remove new connected devices from the round calculation results
			itr = newDevicesThisRound.keySet().iterator();

			while (itr.hasNext()) {
				String macAdress = itr.next();
				sampleLinkStats.remove(newDevicesThisRound.get(macAdress));
			}
			AirLog.Log_i("Connected Device Size : " + connectedDevices.size(),
					-3);

			synchronized (connectedDevices) {

				// The stats message goes out only when at least one rate was computed. It is a
				// list with one map per link.
				if (sampleLinkStats.size() > 0) {
					List<Map<Object, Object>> list = new ArrayList<Map<Object, Object>>();
					for (int i = 0; i < sampleLinkStats.size(); i++) {
						list.add(sampleLinkStats.get(i)
								.prepareObjectForBridge());
					}
					if (bridge != null) {
						bridge.callHandler(list,
								HandlerNameEnum.UPDATEDEVICESTATS.toString(), null);
					}
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}
		}
	}

	
	/**
	 * Does the same work as processTopology, with the caller supplying the text and its parsed
	 * rows. Here the text is only tested, never parsed. A "config" row's change test leaves out
	 * firmware, and mn is not updated.
	 */
	public void processTopologyWithTopologyStr(String topologyStr,ArrayList<ApStats> sampleApStats) {
		if (topologyStr != null
				&& (topologyStr.indexOf("ownaddr") < 20 || topologyStr
						.indexOf("ownaddr") > 0)) {

			ArrayList<LinkStats> sampleLinkStats = new ArrayList<LinkStats>();
			
			LinkedHashMap<String, LinkStats> newDevicesThisRound = new LinkedHashMap<String, LinkStats>();

			// construct array of link stats
			for (ApStats iterApStat : sampleApStats) {
				if (iterApStat.type.equalsIgnoreCase("config")) {
					if (deviceModelNumber != iterApStat.deviceModelNumber
							|| deviceModelType != iterApStat.deviceModelType
							|| gateway != iterApStat.gateway
							) {
						deviceModelNumber = iterApStat.deviceModelNumber;
						deviceModelType = iterApStat.deviceModelType;
						gateway = iterApStat.gateway;
						List<Map<Object, Object>> list = new ArrayList<Map<Object, Object>>();
						Map<Object, Object> response = new HashMap<Object, Object>();
						response.put("accessPoints", list);
						if (this.mac2 != null && bridge != null) {
							list.add(this.prepareObjectForBridge());
							bridge.callHandler(response,
									HandlerNameEnum.UPDATEDEVICES.toString(),
									null);
						}
					}

					channel = iterApStat.channel;
					channel2G = iterApStat.channel2g;
					uptime = iterApStat.uptime;
				}

				// Same rate rules and baseline handling as in processTopology.
				if (iterApStat.type.equalsIgnoreCase("mesh")
						|| ((iterApStat.type.equalsIgnoreCase("sta") || iterApStat.type
								.equalsIgnoreCase("eth")) & (iterApStat.rxPr > 0))) {
					ApStats previousStat = lastStatsByMac
							.get(iterApStat.linkMac);
					if (previousStat != null) {
						double timeDifferanceInSeconds = iterApStat.uptime
								- previousStat.uptime;
						if (timeDifferanceInSeconds > 0) {
							double bitpersecond = (iterApStat.txBytes - previousStat.txBytes)
									/ timeDifferanceInSeconds;
							double txMbps = 8.0 * bitpersecond / (1024 * 1024);
							bitpersecond = (iterApStat.rxBytes - previousStat.rxBytes)
									/ timeDifferanceInSeconds;
							double rxMbps = 8.0 * bitpersecond / (1024 * 1024);
							LinkStats ls = new LinkStats(iterApStat, txMbps,
									rxMbps);
							sampleLinkStats.add(ls);
							lastStatsByMac.put(iterApStat.linkMac, iterApStat);
						} else if (timeDifferanceInSeconds == 0) {
							LinkStats ls = new LinkStats(iterApStat, 0, 0);
							sampleLinkStats.add(ls);
							lastStatsByMac.put(iterApStat.linkMac, iterApStat);
						} else {
							lastStatsByMac.put(iterApStat.linkMac, iterApStat);
						}
					} else {
						lastStatsByMac.put(iterApStat.linkMac, iterApStat);
					}
				}
				if ((iterApStat.type.equalsIgnoreCase("sta")
						|| iterApStat.type.equalsIgnoreCase("eth"))
						& iterApStat.rxPr > 0) {
					LinkStats ls = new LinkStats(iterApStat, 0, 0);
					ApConnectedDevice connectedDevice = null;
					synchronized (connectedDevices) {
						if (connectedDevices.get(ls.toMac) == null) {
							connectedDevice = new ApConnectedDevice(ls);
							connectedDevice.apId = Integer.valueOf((int) apId);
							connectedDevice.lastSeenDate = new Date(
									System.currentTimeMillis());
							connectedDevice.apMac = mac2;
							synchronized (MainActivity.topologyManager) {
								MainActivity.topologyManager
										.addConnectedDevice(connectedDevice);
							}
						} else {
							connectedDevice = connectedDevices.get(ls.toMac);
							connectedDevice.apId = Integer.valueOf((int) apId);
							connectedDevice.lastSeenDate = new Date(
									System.currentTimeMillis());
							connectedDevice.apMac = mac2;
							synchronized (MainActivity.topologyManager) {
								MainActivity.topologyManager
										.updateConnectedDevice(connectedDevice);
							}
						}
					}

					// Same two-round hold as in processTopology. It shares missingRoundCounts and
					// lastStatsByMac with that method, so mixing the two in one sequence still
					// counts consecutive rounds.
					if (connectedDevice.apId != 0
							&& connectedDevice.apId != apId) {
						Integer iCount = missingRoundCounts
								.get(connectedDevice.mac);
						if (iCount == null) {
							iCount = 1;
							missingRoundCounts.put(connectedDevice.mac, iCount);
						} else {

							iCount += 1;
							missingRoundCounts
									.put(connectedDevice.mac, iCount);
						}
						if (iCount <= 2) {
							for (LinkStats sls : sampleLinkStats) {
								if (sls.toMac.equals(ls.toMac)) {
									sampleLinkStats.remove(sls);
									break;
								}
							}
							lastStatsByMac.remove(iterApStat.linkMac);
							newDevicesThisRound
									.put(connectedDevice.mac, ls);
							continue;
						} else {
							connectedDevice.apId = Integer.valueOf((int) apId);
							missingRoundCounts.remove(connectedDevice.mac);
						}
					}
				}

			}

			Iterator<String> itr = missingRoundCounts.keySet().iterator();

			// remove count for devices disconnected from AP
			while (itr.hasNext()) {
				String macAdress = itr.next();
				if (newDevicesThisRound.get(macAdress) == null) {
					itr.remove();
				}

			}

			// remove new connected devices from the round calculation results
			itr = newDevicesThisRound.keySet().iterator();

			while (itr.hasNext()) {
				String macAdress = itr.next();
				sampleLinkStats.remove(newDevicesThisRound.get(macAdress));
			}
			AirLog.Log_i("Connected Device Size : " + connectedDevices.size(),
					-3);

			synchronized (connectedDevices) {

				if (sampleLinkStats.size() > 0) {
					List<Map<Object, Object>> list = new ArrayList<Map<Object, Object>>();
					for (int i = 0; i < sampleLinkStats.size(); i++) {
						list.add(sampleLinkStats.get(i)
								.prepareObjectForBridge());
					}
					if (bridge != null) {
						bridge.callHandler(list,
								HandlerNameEnum.UPDATEDEVICESTATS.toString(), null);
					}
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}
		}
	}
	/**
	 * Runs the system ping with one echo request and blocks until it exits. Exit code 0 counts as
	 * reachable, and an I/O failure or interrupt counts as not reachable.
	 */
	public boolean isAccessableWithPing() {

		Runtime runtime = Runtime.getRuntime();
		try {
			Process process = runtime.exec(new String[] { "ping", "-c", "1", String.valueOf(this.ip) });
			int exitValue = process.waitFor();
			if (exitValue == 0) {
				return true;
			} else {
				return false;
			}
		} catch (IOException ignore) {
			ignore.printStackTrace();
			return false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The new connected value reaches the bridge through the prepareObjectForBridge diff. Nothing
	 * is sent when mac2 is null.
	 */
	public void updateConnectedStatusWithPing() {

		boolean isAccessable = isAccessableWithPing();

		if (isAccessable) {
			connected = 1;
		} else {
			connected = 0;
		}

		List<Map<Object, Object>> list = new ArrayList<Map<Object, Object>>();
		Map<Object, Object> response = new HashMap<Object, Object>();
		response.put("accessPoints", list);
		if (this.mac2 != null) {
			list.add(this.prepareObjectForBridge());
			bridge.callHandler(response,
					HandlerNameEnum.UPDATEDEVICES.toString(), null);
		}
	}

	/**
	 * Matching looks up the upper-cased MAC from each friendly-info entry, so connectedDevices
	 * must be keyed in upper case for any entry to match.
	 */
	public void processFriendlyNames() {
		DataBase dataBase = DataBase.getInstance();
		String friendlyInfoText = fetchFriendlyInfoText();
		if (friendlyInfoText != null
				&& (friendlyInfoText.indexOf("ownaddr") < 20 || friendlyInfoText
						.indexOf("ownaddr") > 0)) {
			ArrayList<FriendlyInfo> friendlyInfos = new FriendlyInfo()
					.parseText(friendlyInfoText);
			Boolean changeDetected = false;
			List<Map<Object, Object>> toSendList = new ArrayList<Map<Object, Object>>();
			synchronized (connectedDevices) {
				for (int i = 0; i < friendlyInfos.size(); i++) {
					FriendlyInfo fInfo = friendlyInfos.get(i);
					ApConnectedDevice aDevice = connectedDevices.get(fInfo.mac
							.toUpperCase());
					// Entries are skipped when the device is unknown, already has this label, or
					// is flagged isChanged. A device with a different non-empty label keeps that
					// label but is still sent and saved.
					if (aDevice != null && !aDevice.label.equals(fInfo.friendlyName) && !aDevice.isChanged){
						if(aDevice.label.equals("") || aDevice.label == null){
							aDevice.label = fInfo.friendlyName;
						}
						toSendList.add(aDevice.prepareObjectForBridge());
						changeDetected = true;
						dataBase.updateApConnectedDevice(aDevice);
						
					}

				}
			}
			// All changes from one fetch go out in a single UPDATEDEVICES message under "hosts",
			// while AP updates use "accessPoints".
			if (changeDetected) {
				Map<Object, Object> response = new HashMap<Object, Object>();
				response.put("hosts", toSendList);
				bridge.callHandler(response,
						HandlerNameEnum.UPDATEDEVICES.toString(), null);

			}
		}
	}

	/**
	 * State is reported only on transitions. A 200 clears the failure count and, if the AP was
	 * disconnected, marks it connected and notifies the topology manager. Example: with
	 * TIMEOUT_COUNTER_LIMIT 3, the fourth consecutive failure marks it disconnected. Returns null
	 * on any failure.
	 */
	public String getTopologySync() {
		String urlString = "http://" + ip + "/topology.txt";
		BaseOkHttpItem response = BaseOkHttpOperation.getResponse(urlString, 0);
		if (response.responseStatus == 200) {
			failedPollCount = 0;
			if (connected == 0) {
				connected = 1;
				synchronized (MainActivity.topologyManager) {
					MainActivity.topologyManager
							.updateAccessPointStatus(this);
				}
			}
			return response.response;
		} else {
			failedPollCount++;
			if (failedPollCount > ConfigurationFile.TIMEOUT_COUNTER_LIMIT
					&& connected == 1) {
				connected = 0;
				synchronized (MainActivity.topologyManager) {
					MainActivity.topologyManager
							.updateAccessPointStatus(this);
				}
			}
		}

		return null;
	}

	/**
	 * The diff is built and the snapshot advanced before waiting, so the values sent are those of
	 * that moment. The bridge has to come from startMonitorTopology on another thread.
	 */
	public void updateDeviceInfo() {
		List<Map<Object, Object>> list = new ArrayList<Map<Object, Object>>();
		Map<Object, Object> response = new HashMap<Object, Object>();
		currentlyConnected = checkCurrentlyConnected();
		list.add(this.prepareObjectForBridge());
		response.put("accessPoints", list);
		// wait until monitoring has supplied a bridge
		while (bridge == null) {
		}
		bridge.callHandler(response, HandlerNameEnum.UPDATEDEVICES.toString(),
				null);
	}

	/**
	 * Unlike getTopologySync, a failure here is not counted toward the connected state.
	 */
	private String fetchFriendlyInfoText() {
		String urlString = "http://" + ip + "/friendly-info.txt";
		BaseOkHttpItem response = BaseOkHttpOperation.getResponse(urlString, 0);
		if (response.responseStatus == 200) {
			return response.response;
		}
		return null;
	}

	/**
	 * The caller's map becomes this AP's client map, so entries added or cleared here are seen by
	 * its other holders. Each call schedules a fresh set of timers and overwrites the stored
	 * futures, so calls should be paired with stopMonitorTopology.
	 */
	public void startMonitorTopology(WebViewJavascriptBridge bridge,
			LinkedHashMap<String, ApConnectedDevice> connectedDevices) {
		this.bridge = bridge;
		this.connectedDevices = connectedDevices;
		if (executor.isShutdown()) {
			executor = new MyScheduledThreadPoolExecutor(1);
		}
		startApStatsTimer();
		startApUpdateTimer();
		startFriendlyNameTimer();
	}

	/**
	 * Cancels the three repeating tasks but leaves the executor itself running; suspendThreads
	 * shuts it down instead.
	 */
	public void stopMonitorTopology() {
		stopApStatsTimer();
		stopApUpdateTimer();
		stopFriendlyNameTimer();
	}

	/**
	 * Compares the phone's BSSID, ignoring case, with mac1, then mac2, then mac2G. mac1 must be
	 * non-null, and the later MACs are read only when the earlier ones do not match.
	 */
	private int checkCurrentlyConnected() {
		NetworkManager networkManager = new NetworkManager();

		String bssid = networkManager.getBSSID(ApManager.getInstance(null).getContext());
		AirLog.Log_i("bssid : " + bssid + " mac1 : " + mac1 + " mac2g : "
				+ mac2G, -4);
		if (mac1.equalsIgnoreCase(bssid) || mac2.equalsIgnoreCase(bssid)
				|| mac2G.equalsIgnoreCase(bssid)) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * The first call returns the full map. Later calls return only fields that changed since the
	 * snapshot, plus uptime, mac, secondaryMac, version and deviceModel on every call. Example: if
	 * only x moved from 0 to 40, the map holds x=40 and those five keys. The snapshot is replaced
	 * after each diff.
	 */
	public Map<Object, Object> prepareObjectForBridge() {
		currentlyConnected = checkCurrentlyConnected();
		Map<Object, Object> object;
		if (lastSentDevice == null) {
			object = prepareObjectFirstTime();
		} else {
			object = new HashMap<Object, Object>();
			// A label is sent when it differs from the previous one, or when the previous one was
			// null and the current one is set.
			if (lastSentDevice.label != null) {
				if (this.label != null) {
					if (!lastSentDevice.label.equals(this.label)) {
						object.put("label", this.label);
					}
				}
			} else if (this.label != null) {
				object.put("label", this.label);
			}

			if (!lastSentDevice.mac2.equalsIgnoreCase(this.mac2)) {
				object.put("mac", this.mac2);
			}
			if (!lastSentDevice.mac1.equalsIgnoreCase(this.mac1)) {
				object.put("secondaryMac", this.mac1);
			}
			if (!lastSentDevice.mac2G.equalsIgnoreCase(this.mac2G)) {
				object.put("mac2G", this.mac2G);
			}
			if (!lastSentDevice.ip.equalsIgnoreCase(this.ip)) {
				object.put("ip", this.ip);
			}
			if (lastSentDevice.connected != this.connected) {
				object.put("connected", this.connected);
			}
			if (lastSentDevice.x != this.x) {
				object.put("x", this.x);
			}
			if (!lastSentDevice.channel.equals(this.channel)) {
				object.put("channel", this.channel);
			}

			if (lastSentDevice.y != this.y) {
				object.put("y", this.y);
			}
			if (lastSentDevice.channel2G != this.channel2G) {
				object.put("channel2G", this.channel2G);
			}
			if (lastSentDevice.gateway != this.gateway) {
				object.put("gateway", this.gateway);
			}
			// mac and secondaryMac are put again here regardless of change, so they overwrite the
			// conditional entries above with the same values.
			object.put("uptime", uptime);
			object.put("mac", this.mac2);
			object.put("secondaryMac", this.mac1);
			object.put("version", this.version);
			object.put("deviceModel", this.mn);

			AirLog.Log_i(
					"gw : " + this.gateway + " mac : "
							+ this.mac2 + " config :"
							+ this.isConfigDefault,
					-4);
			if (lastSentDevice.currentlyConnected != this.currentlyConnected) {
				object.put("isCurrentlyConnectedAP", this.currentlyConnected);
			}

			if (lastSentDevice.isConfigDefault != isConfigDefault) {
				AirLog.Log_i(
						"gw : " + this.gateway + " mac : "
								+ this.mac2 + " config :"
								+ this.isConfigDefault,
						-8);
				object.put("isConfigDefault", isConfigDefault);
			}
			if (lastSentDevice.configurationModel.is_box_managable != configurationModel.is_box_managable) {
				object.put("is_box_managable", configurationModel.is_box_managable);
			}
			
			// min_app_version is sent in a diff only when both old and new values are non-null and
			// differ.
			if(configurationModel.min_app_version != null && lastSentDevice.configurationModel.min_app_version != null && !lastSentDevice.configurationModel.min_app_version.equalsIgnoreCase(configurationModel.min_app_version)){
				object.put("min_app_version", configurationModel.min_app_version);
			}
			lastSentDevice = new ApDevice(this);

		}
		return object;
	}

	/**
	 * Takes the snapshot before building the map, so calling this directly resets the diff
	 * baseline. deviceModelType, deviceIcon and deviceModelNumber are fixed literals, not fields.
	 */
	public Map prepareObjectFirstTime() {
		lastSentDevice = new ApDevice(this);
		Map<Object, Object> object = new HashMap<Object, Object>();
		object.put("deviceModelType", "AP");
		object.put("label", label);
		object.put("mac", mac2);
		object.put("meshId", meshId);
		object.put("deviceIcon", "AP.png");
		object.put("secondaryMac", mac1);
		object.put("deviceModelNumber", "Air4920");
		object.put("deviceModel", mn);
		object.put("pUrl", pUrl);
		object.put("mac2G", mac2G);
		object.put("ip", ip);
		object.put("sn", sn);
		object.put("connected", connected);
		object.put("x", x);
		object.put("channel", channel);
		object.put("y", y);
		object.put("channel2G", channel2G);
		object.put("gateway", gateway);
		object.put("uptime", uptime);
		object.put("isCurrentlyConnectedAP", currentlyConnected);
		object.put("isConfigDefault", isConfigDefault);
		object.put("is_box_managable", configurationModel.is_box_managable);
		object.put("min_app_version", configurationModel.min_app_version);
		object.put("version", version);
		return object;
	}

	/**
	 * Wraps each row with zero rates, without using any baseline, and starts the list with
	 * capacity 8.
	 */
	public ArrayList<LinkStats> apStatsArrayToLinkStatsArray(
			ArrayList<ApStats> arrApStats) {
		ArrayList<LinkStats> arr = new ArrayList<LinkStats>(8);
		for (ApStats iterApStat : arrApStats) {
			arr.add(new LinkStats(iterApStat, 0, 0));
		}
		return arr;
	}

	/**
	 * After shutdown no new periodic runs start. The map clears include connectedDevices, which
	 * after startMonitorTopology is the caller's shared map, so other holders see it emptied too.
	 */
	public void destroy() {
		if (!executor.isShutdown() && !executor.isTerminated()) {
			executor.shutdown();
		}
		lastStatsByMac.clear();
		missingRoundCounts.clear();
		connectedDevices.clear();
	}

	/**
	 * Unlike destroy, no state is cleared, so rate baselines survive and the first round after
	 * startThreads can still produce rates.
	 */
	public void suspendThreads() {
		if (!executor.isShutdown() && !executor.isTerminated()) {
			AirLog.Log_i("ap mac : " + this.mac2 + " suspend threads", -6);
			executor.shutdown();
		}
	}
	/**
	 * A new executor is made only when the old one is shut down or terminated. The timers are
	 * scheduled on every call, even when the executor was still live.
	 */
	public void startThreads() {
		if (executor.isShutdown() || executor.isTerminated()){
			AirLog.Log_i("ap mac : " + this.mac2 + " start threads", -6);
			executor = new MyScheduledThreadPoolExecutor(1);
		}
		startApStatsTimer();
		startApUpdateTimer();
		startFriendlyNameTimer();
	}
	
   public String calculateDevicePath(){
	   return null;
   }
	/**
	 * Produces quoted key/value pairs joined by " , " with a trailing separator and no enclosing
	 * braces. uptime and version are not quoted, so the text is not a complete JSON object by
	 * itself.
	 */
	@Override
	public String toString() {
		String returnStr = "";
		returnStr = returnStr + "\"deviceModelType\" : " + "\"" + "AP" + "\" , ";
		returnStr = returnStr + "\"label\" : " + "\"" + label + "\" , ";
		returnStr = returnStr + "\"mac\" : " + "\"" + mac1 + "\" , ";
		returnStr = returnStr + "\"deviceIcon\" : " + "\"" + "AP.png" + "\" , ";
		returnStr = returnStr + "\"secondaryMac\" : " + "\"" + mac2 + "\" , ";
		returnStr = returnStr + "\"deviceModelNumber\" : " + "\"" + "Air4641"
				+ "\" , ";
		returnStr = returnStr + "\"deviceModel\" : " + "\"" + deviceModelType
				+ "\" , ";
		returnStr = returnStr + "\"pUrl\" : " + "\"" + pUrl + "\" , ";
		returnStr = returnStr + "\"mac2G\" : " + "\"" + mac2G + "\" , ";
		returnStr = returnStr + "\"ip\" : " + "\"" + ip + "\" , ";
		returnStr = returnStr + "\"sn\" : " + "\"" + sn + "\" , ";
		returnStr = returnStr + "\"connected\" : " + connected + " , ";
		returnStr = returnStr + "\"x\" : " + x + " , ";
		returnStr = returnStr + "\"channel\" : " + channel + " , ";
		returnStr = returnStr + "\"y\" : " + y + " , ";
		returnStr = returnStr + "\"channel2G\" : " + channel2G + " , ";
		returnStr = returnStr + "\"gateway\" : " + gateway + " , ";
		returnStr = returnStr + "\"uptime\" : " + uptime + " , ";
		returnStr = returnStr + "\"version\" : " + version + " , ";
		return returnStr;
	}
}
