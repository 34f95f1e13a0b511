/*
 * Exposes access-point device operations to a web page through a JavaScript bridge, and manages
 * login tokens for those devices. Each registered handler parses the page's JSON and picks a
 * device client by IP address through parseApiRequest and getApiForIp. Most handlers then call
 * validateApi, which fills in the mesh id and obtains a token. The request model is run on the
 * client, sendWithTokenRetry logs in again once if the token was rejected, and the result goes
 * back through the page's callback and, for most handlers, a matching "response" handler. The
 * clients are cached per IP address, and the login state lives in the LoginManager and DataBase
 * singletons, both shared across handlers.
 */
package unnamed;

import com.mivino.applibrary.Database.DataBase;
import com.mivino.applibrary.DeviceApi.Model.ApSystem;
import com.mivino.applibrary.DeviceApi.Model.ConfigurationModel;
import com.mivino.applibrary.DeviceApi.Model.DeviceApiRequestModel;
import com.mivino.applibrary.DeviceApi.Model.DeviceApiRequestModelWithToken;
import com.mivino.applibrary.DeviceApi.Model.EnergySaving;
import com.mivino.applibrary.DeviceApi.Model.EnergySavingParamManager;
import com.mivino.applibrary.DeviceApi.Model.GuestNetwork;
import com.mivino.applibrary.DeviceApi.Model.LoginManager;
import com.mivino.applibrary.DeviceApi.Model.MyNetwork;
import com.mivino.applibrary.DeviceApi.Model.StatsModel;
import com.mivino.applibrary.DeviceApi.Model.UpdateLogin;
import com.mivino.applibrary.DeviceApi.Model.Version;
import com.mivino.applibrary.Model.ApDevice;
import com.mivino.applibrary.Model.RegistrationInfo;
import com.mivino.applibrary.WebviewJavaScriptBridge.WebViewJavascriptBridge;
import com.mivino.applibrary.WebviewJavaScriptBridge.WebViewJavascriptBridge.MessageHandler;
import com.mivino.applibrary.WebviewJavaScriptBridge.WebViewJavascriptBridge.ResponseCallback;
import com.mivino.applibrary.util.ConfigurationFile;
import com.mivino.applibrary.util.ConfigurationFile.ErrorState;
import com.mivino.applibrary.util.HandlerNameEnum;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceApiHandler {

	/**
	 * Created lazily by getInstance; all handlers and the public helpers share this one instance
	 * and its client cache.
	 */
	private static DeviceApiHandler instance = null;
	/**
	 * Assigned in registerHandlers. It is used both to register incoming handlers and to push
	 * results to page-side handlers with callHandler.
	 */
	private WebViewJavascriptBridge bridge;

	// maps the ip address to the api object
	private LinkedHashMap<String, DeviceApiClient> apis = new LinkedHashMap<String, DeviceApiClient>();
	/**
	 * Assigned after registerHandlers has run; handlers only read it when the page calls them,
	 * which is later.
	 */
	private DataBase database;

	/**
	 * Lazy singleton: the bridge argument only takes effect on the first call, and later calls
	 * return the existing instance and ignore their argument.
	 */
	public static DeviceApiHandler getInstance(WebViewJavascriptBridge _bridge) {
		if (instance == null) {
			instance = new DeviceApiHandler(_bridge);
		}
		return instance;
	}

	/**
	 * Handlers are registered before the database field is set, which is fine because none of them
	 * runs during construction.
	 */
	private DeviceApiHandler(WebViewJavascriptBridge _bridge) {
		registerHandlers(_bridge);
		this.database = DataBase.getInstance();
	}

	/**
	 * Retries a request once when the device reports an invalid token. The "error" entry may be a
	 * JSONObject, a Map (wrapped) or a String (parsed as JSON); if it cannot be read as JSON, or
	 * has no code, or the code differs from ConfigurationFile.INVALID_TOKEN, the original result
	 * is returned unchanged. On a token error it logs in again with acquireToken, copies the new
	 * token into the model, and re-executes the model on the same client. No second retry happens,
	 * so a rejection after the fresh login is returned as is.
	 */
	private Map<Object, Object> sendWithTokenRetry(
			DeviceApiRequestModelWithToken model, DeviceApiClient api) {
		if (model.map_result.get("error") != null) {
			JSONObject error = null;
			try {
				if (model.map_result.get("error") instanceof JSONObject) {
					error = (JSONObject) model.map_result.get("error");
				} else if (model.map_result.get("error") instanceof Map<?, ?>) {
					error = new JSONObject((Map) model.map_result
							.get("error"));
				} else {
					error = new JSONObject((String) model.map_result
							.get("error"));
				}
			} catch (JSONException e) {
				return model.map_result;
			}
			if (error.has("code")) {
				try {
					if (error.getInt("code") == ConfigurationFile.INVALID_TOKEN) {
						try {
							// the token is no longer valid. acquire a new one and retry
							if (acquireToken(api) != 0) {
								// A failed re-login returns the login outcome from LoginManager
								// instead of the request's own result, so the caller sees why the
								// token could not be renewed.
								return LoginManager.getInstance().map_result;
							}

							model.token = api.token;
							api.execute(model);

							return model.map_result;
						} catch (JSONException e) {
							return model.map_result;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return model.map_result;
	}

	/**
	 * Pushes the current access-point list to the page after a successful update. It does nothing
	 * when the given result carries an "error" entry, and any exception is swallowed, so an update
	 * handler's reply is never affected.
	 */
	public void sendDeviceList(Map map_result) {
		try {
			if (map_result.get("error") == null) {

				Set<String> set = ApManager.getInstance(null).apDevices
						.keySet();
				Iterator<String> itr = set.iterator();
				List<Map> list = new ArrayList<Map>();
				while (itr.hasNext()) {
					String key = itr.next();
					ApDevice ap = ApManager.getInstance(null).apDevices
							.get(key);
					// The flag is cleared on the shared in-memory device object itself, not on a
					// copy, before the device is turned into a bridge map.
					ap.isConfigDefault = false;
					list.add(ap.prepareObjectForBridge());
				}
				Map<Object, Object> map = new HashMap<Object, Object>();
				// The page receives a single map whose "accessPoints" entry holds one prepared map
				// per known device, in key-set order.
				map.put("accessPoints", list);

				bridge.callHandler(map,
						HandlerNameEnum.UPDATEDEVICES.toString(), null);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Registers every page-callable handler. The read handlers build a model carrying the client's
	 * token, load it, and pass it through sendWithTokenRetry. The update handlers do the same
	 * after model.parseInput has copied the page's fields in, and they also call sendDeviceList.
	 * JSON failures are turned into an ERROR_INVALID_JSON error map, so the page always gets a map
	 * back.
	 */
	public void registerHandlers(WebViewJavascriptBridge _bridge) {

		bridge = _bridge;

		bridge.registerHandler(HandlerNameEnum.GETMYNETWORK.toString(),
				new MessageHandler() {
					@Override
					public void handle(String data, ResponseCallback jsCallback) {

						// With no JSON object passed, parseApiRequest parses the raw string itself
						// and falls back to the default device when no IP is given.
						DeviceApiClient api = parseApiRequest(data, null);
						Map<Object, Object> sendValue;
						try {
							// validateApi must succeed before the token is read, because it is
							// what fills api.token and api.meshId.
							ErrorState returnCode = validateApi(api);

							if (returnCode != ErrorState.SUCCESS) {
								sendValue = DeviceApiRequestModel
										.createErrorResponse(returnCode);
							} else {

								MyNetwork myNetwork = new MyNetwork(api.token);
								api.loadMyNetwork(myNetwork);

								sendValue = sendWithTokenRetry(myNetwork, api);
							}
						} catch (JSONException e) {
							sendValue = DeviceApiRequestModel
									.createErrorResponse(
											ConfigurationFile.ERROR_INVALID_JSON,
											"Invalid Json In Response", "");
						}
						// The page callback is optional; the result is pushed to the matching
						// response handler on the bridge either way.
						if (jsCallback != null) {
							jsCallback.callback(sendValue);
						}
						bridge.callHandler(sendValue,
								HandlerNameEnum.GETMYNETWORKRESPONSE
										.toString(), null);
					}
				});

		bridge.registerHandler(HandlerNameEnum.GETGUESTNETWORK.toString(),
				new MessageHandler() {
					@Override
					public void handle(String data, ResponseCallback jsCallback) {

						DeviceApiClient api = parseApiRequest(data, null);
						Map<Object, Object> sendValue;
						try {
							ErrorState returnCode = validateApi(api);

							if (returnCode != ErrorState.SUCCESS) {
								sendValue = DeviceApiRequestModel
										.createErrorResponse(returnCode);
							} else {

								GuestNetwork guestNetwork = new GuestNetwork(
										api.token);
								api.loadGuestNetwork(guestNetwork);

								sendValue = sendWithTokenRetry(guestNetwork,
										api);

							}
						} catch (JSONException e) {
							sendValue = DeviceApiRequestModel
									.createErrorResponse(
											ConfigurationFile.ERROR_INVALID_JSON,
											"Invalid Json In Response", "");
						}
						if (jsCallback != null) {
							jsCallback.callback(sendValue);
						}
						bridge.callHandler(sendValue,
								HandlerNameEnum.GETGUESTNETWORKRESPONSE
										.toString(), null);
					}
				});

		// Unlike the other reads, no login is needed here, so validateApi is skipped and a null
		// client only means the device's version could not be fetched or is unsupported.
		bridge.registerHandler(HandlerNameEnum.GETVERSION.toString(),
				new MessageHandler() {
					@Override
					public void handle(String data, ResponseCallback jsCallback) {

						// version is exception to the login rule. any valid ip
						// address with regards to the version is good enough
						DeviceApiClient api = parseApiRequest(data, null);
						Map<Object, Object> sendValue;
						try {
							if (api == null) {
								// no api: the ip's firmware version could not be fetched or is
								// not supported
								sendValue = DeviceApiRequestModel.createErrorResponse(ErrorState.NO_MANAGABLE_DEVICE);
							} else {

								Version version = new Version();
								api.loadVersion(version);
								sendValue = version.map_result;
							}
						} catch (JSONException e) {
							sendValue = DeviceApiRequestModel.createErrorResponse(ConfigurationFile.ERROR_INVALID_JSON, "Invalid Json In Response", "");
						}
						if (jsCallback != null) {
							jsCallback.callback(sendValue);

						}
						bridge.callHandler(sendValue, HandlerNameEnum.GETVERSIONRESPONSE.toString(), null);
					}
				});

		// Reads system data without validateApi, so this works before login. It also copies the
		// returned mesh id and default-placeholder flag onto the known device with the same IP and
		// saves that device to the database.
		bridge.registerHandler(HandlerNameEnum.GETSYSTEM.toString(),
				new MessageHandler() {
					@Override
					public void handle(String data, ResponseCallback jsCallback) {

						DeviceApiClient api = parseApiRequest(data, null);
						Map<Object, Object> sendValue;
						try {
							if (api == null) {
								sendValue = DeviceApiRequestModel.createErrorResponse(ErrorState.NO_MANAGABLE_DEVICE);
							} else {
								ApSystem apSystem = new ApSystem();
								api.loadSystem(apSystem);
								sendValue = apSystem.map_result;

								// save system to db
								Set<String> keySet = ApManager
										.getInstance(null).apDevices
										.keySet();
								Iterator<String> keyItr = keySet.iterator();
								while (keyItr.hasNext()) {
									String key = keyItr.next();
									ApDevice apDevice = ApManager
											.getInstance(null).apDevices
											.get(key);
									// Only the first device whose IP matches is updated. Devices
									// with a null IP are skipped so that equals is never called on
									// null.
									if (apDevice.ip != null && apDevice.ip.equals(api.ipAddress)) {
										apDevice.meshId = (String) apSystem.map_result
												.get("mesh_id");
										// The cast assumes the device returned a boolean under
										// this key; a missing key leaves the field null on the
										// boxed type.
										apDevice.isConfigDefault = (Boolean) apSystem.map_result
												.get("is_default_placeholder");
										database.updateApDevice(apDevice);
										break;
									}
								}

							}
						} catch (JSONException e) {
							sendValue = DeviceApiRequestModel.createErrorResponse(ConfigurationFile.ERROR_INVALID_JSON, "Invalid Json In Response", "");
						}
						if (jsCallback != null) {
							jsCallback.callback(sendValue);
						}
						bridge.callHandler(sendValue, HandlerNameEnum.GETSYSTEMRESPONSE.toString(), null);

					}
				});

		// Differs from the other reads: the retried result is converted from a map into a Gson
		// JsonObject by going through its JSON text, and that object is what reaches the page.
		bridge.registerHandler(HandlerNameEnum.GETENERGYSAVING.toString(),
				new MessageHandler() {
					@Override
					public void handle(String data, ResponseCallback jsCallback) {

						DeviceApiClient api = parseApiRequest(data, null);
						EnergySaving energySaving = null;
						try {
							ErrorState returnCode = validateApi(api);
							if (returnCode != ErrorState.SUCCESS) {
								jsCallback.callback(DeviceApiRequestModel.createErrorResponse(returnCode));
								bridge.callHandler(DeviceApiRequestModel.createErrorResponse(returnCode), HandlerNameEnum.GETENERGYSAVINGRESPONSE.toString(), null);
							} else {

								energySaving = new EnergySaving(api.token);
								api.loadEnergySaving(energySaving);

								// The return value is ignored because the retry writes its outcome
								// into energySaving.map_result, which is what gets converted
								// below.
								sendWithTokenRetry(energySaving, api);
								JsonParser jsonParser = new JsonParser();
								JsonObject gsonObject = (JsonObject) jsonParser
										.parse(new JSONObject(
												energySaving.map_result)
												.toString());
								jsCallback.callback(gsonObject);
								bridge.callHandler(gsonObject,
										HandlerNameEnum.GETENERGYSAVINGRESPONSE
												.toString(), jsCallback);
							}
						} catch (JSONException e) {
							// validateApi can fail before the model exists.
							if (energySaving == null) {
								energySaving = new EnergySaving(null);
							}
							energySaving.map_result = DeviceApiRequestModel
									.createErrorResponse(
											ConfigurationFile.ERROR_INVALID_JSON,
											"Invalid Json In Response", "");
							jsCallback.callback(energySaving.map_result);
							bridge.callHandler(energySaving.map_result,
									HandlerNameEnum.GETENERGYSAVINGRESPONSE
											.toString(), jsCallback);

						}
					}
				});

		// Replies through the page callback only; no response handler is pushed on the bridge.
		bridge.registerHandler(HandlerNameEnum.GETSTATS.toString(),
				new MessageHandler() {
					@Override
					public void handle(String data, ResponseCallback jsCallback) {

						DeviceApiClient api = parseApiRequest(data, null);
						Map<Object, Object> sendValue;
						try {
							ErrorState returnCode = validateApi(api);

							if (returnCode != ErrorState.SUCCESS) {
								sendValue = DeviceApiRequestModel
										.createErrorResponse(returnCode);
							} else {

								StatsModel statsModel = new StatsModel(
										api.token);
								api.loadStats(statsModel);

								sendValue = sendWithTokenRetry(statsModel, api);
							}
						} catch (JSONException e) {
							sendValue = DeviceApiRequestModel
									.createErrorResponse(
											ConfigurationFile.ERROR_INVALID_JSON,
											"Invalid Json In Response", "");
						}
						if (jsCallback != null) {
							jsCallback.callback(sendValue);
						}

					}
				});

		// Loads configuration without validateApi or a null check on the client, so it relies on
		// parseApiRequest finding a supported device.
		bridge.registerHandler(HandlerNameEnum.GETCONFIGURATION.toString(),
				new MessageHandler() {
					@Override
					public void handle(String data, ResponseCallback jsCallback)
							throws JSONException {
						DeviceApiClient api = parseApiRequest(data, null);
						Map<Object, Object> sendValue;
						try {
							ConfigurationModel configurationModel = new ConfigurationModel();
							api.loadConfiguration(configurationModel);
							sendValue = configurationModel.map_result;
						} catch (JSONException e) {
							sendValue = DeviceApiRequestModel.createErrorResponse(ConfigurationFile.ERROR_INVALID_JSON, "Invalid Json In Response", "");
						}
						if (jsCallback != null) {
							jsCallback.callback(sendValue);
						}
					}
				});

		// Logs in with the page's credentials and stores them for the device's mesh. The shared
		// login state is reset first, so an earlier session's name, password or token cannot leak
		// into this attempt.
		bridge.registerHandler(HandlerNameEnum.LOGIN.toString(),
				new MessageHandler() {
					@Override
					public void handle(String data, ResponseCallback jsCallback) {

						JSONObject jsonData = null;

						LoginManager.getInstance().reset();

						DeviceApiClient api = null;
						try {
							JSONObject jsonObject = new JSONObject(data);

							// Credentials may sit in a nested "data" object; when it is absent,
							// the top-level keys are read instead.
							if (jsonObject.has("data")) {
								jsonData = jsonObject.getJSONObject("data");
							}

							// need to verify exsiting mesh

							api = parseApiRequest(data, null);
							if (api == null) {
								// no api: the ip's firmware version could not be fetched or
								// is not supported
								if (jsCallback != null) {
									jsCallback.callback(DeviceApiRequestModel.createErrorResponse(ErrorState.NO_MANAGABLE_DEVICE));
								}
								return;
							}
							// validateApi looks up the mesh id by IP and stores it on the cached
							// client, so parsing again returns that same client with its mesh id
							// set.
							if (api.meshId == null) {
								// the meshId was not discovered. call
								// validateApi so that it is
								validateApi(api);
								api = parseApiRequest(data, null);
							}

							if (jsonData != null) {
								jsonObject = jsonData;
							}

							LoginManager login = LoginManager.getInstance();

							if (jsonObject.has("username")) {
								login.setName(jsonObject
										.getString("username"));
							}

							if (jsonObject.has("password")) {
								login.setPassword(jsonObject
										.getString("password"));
							}

							// login with given credentials
							int errCode = acquireToken(api);

							// The page gets the raw login result before anything is persisted, so
							// a database failure below cannot change the reply.
							if (jsCallback != null) {
								jsCallback
										.callback(LoginManager.getInstance().map_result);
							}

							// acquireToken returns 0 when a token arrived and a device error code
							// otherwise. Only a zero or negative code counts as success here; a
							// positive code such as the fallback 1 skips persistence.
							if (errCode <= 0) {
								// login with credentials was successful and the
								// token was acquired.
								// thus, the meshId and username/password should
								// be saved to the database
								LoginManager.getInstance().setToken(
										(String) LoginManager.getInstance().map_result
												.get("token"));

								LoginManager.getInstance().currentlyMeshId = api.meshId;

								String name = LoginManager.getInstance().name;
								String password = LoginManager.getInstance().password;
								// getLogin is expected to return an object whose mesh id is null
								// when nothing is stored for that mesh; that decides between
								// inserting and updating.
								if (DataBase
										.getInstance()
										.getLogin(
												LoginManager.getInstance().currentlyMeshId).currentlyMeshId == null) {
									// no entry in database. this is a new
									// set of credentials

									LoginManager.getInstance().currentlyMeshId = api.meshId;

									DataBase.getInstance().saveLogin(
											LoginManager.getInstance());

								} else {
									// an entry for the login credentials exist
									// in the database. update it with the new
									// credentials
									LoginManager.getInstance().currentlyMeshId = api.meshId;
									LoginManager.getInstance().setName(name);
									LoginManager.getInstance().setPassword(
											password);
									DataBase.getInstance().updateLogin(
											LoginManager.getInstance());
								}

							}
							// The early return keeps the trailing callback below for the case
							// where the request JSON could not be parsed.
							return;

						} catch (JSONException e) {
							// invalid json format.
						}

						// in case of json error, respond with the current login result
						if (jsCallback != null) {
							jsCallback
									.callback(LoginManager.getInstance().map_result);
						}

					}
				});

		// Parses the request once and hands the parsed object to parseApiRequest, so the IP and
		// the network fields come from the same JSON.
		bridge.registerHandler(HandlerNameEnum.UPDATEMYNETWORK.toString(),
				new MessageHandler() {
					@Override
					public void handle(String data, ResponseCallback jsCallback) {
						Map<Object, Object> map;
						JSONObject jsonObject = null;
						try {
							jsonObject = new JSONObject(data);
							DeviceApiClient api = parseApiRequest(data, jsonObject);

							ErrorState returnCode = validateApi(api);

							if (returnCode != ErrorState.SUCCESS) {
								map = DeviceApiRequestModel
										.createErrorResponse(returnCode);
							} else {

								MyNetwork myNetwork = new MyNetwork(api.token);
								myNetwork.parseInput(jsonObject);

								api.updateMyNetwork(myNetwork);

								map = sendWithTokenRetry(myNetwork, api);
								// The device list is re-sent to the page because this change may
								// alter what prepareObjectForBridge reports for the devices; it is
								// skipped when the result has an error.
								sendDeviceList(map);
							}
						} catch (JSONException e) {
							map = DeviceApiRequestModel.createErrorResponse(ConfigurationFile.ERROR_INVALID_JSON, "Invalid Json In Response", "");
						}
						if (jsCallback != null) {
							jsCallback.callback(map);
						}

						bridge.callHandler(map, HandlerNameEnum.UPDATEMYNETWORKRESPONSE.toString(), null);
					}

				});

		bridge.registerHandler(HandlerNameEnum.UPDATEGUESTNETWORK.toString(),
				new MessageHandler() {
					@Override
					public void handle(String data, ResponseCallback jsCallback) {
						Map<Object, Object> map;
						JSONObject jsonObject = null;

						try {
							jsonObject = new JSONObject(data);
							DeviceApiClient api = parseApiRequest(data, jsonObject);

							ErrorState returnCode = validateApi(api);

							if (returnCode != ErrorState.SUCCESS) {
								map = DeviceApiRequestModel
										.createErrorResponse(returnCode);
							} else {

								GuestNetwork guestNetwork = new GuestNetwork(
										api.token);
								guestNetwork.parseInput(jsonObject);

								api.updateGuestNetwork(guestNetwork);

								map = sendWithTokenRetry(guestNetwork, api);
								sendDeviceList(map);

							}
						} catch (JSONException e) {
							map = DeviceApiRequestModel
									.createErrorResponse(
											ConfigurationFile.ERROR_INVALID_JSON,
											"Invalid Json In Response", "");
						}
						if (jsCallback != null) {
							jsCallback.callback(map);
						}

						bridge.callHandler(map,
								HandlerNameEnum.UPDATEGUESTNETWORKRESPONSE
										.toString(), null);

					}

				});

		bridge.registerHandler(HandlerNameEnum.UPDATESYSTEM.toString(),
				new MessageHandler() {
					@Override
					public void handle(String data, ResponseCallback jsCallback) {
						Map<Object, Object> map;
						JSONObject jsonObject = null;

						try {
							jsonObject = new JSONObject(data);
							DeviceApiClient api = parseApiRequest(data, jsonObject);

							ErrorState returnCode = validateApi(api);

							if (returnCode != ErrorState.SUCCESS) {
								map = DeviceApiRequestModel
										.createErrorResponse(returnCode);
							} else {
								ApSystem apSystem = new ApSystem(api.token);
								apSystem.parseInput(jsonObject);
								api.updateSystem(apSystem);

								map = sendWithTokenRetry(apSystem, api);
								sendDeviceList(map);
							}
						} catch (JSONException e) {
							map = DeviceApiRequestModel
									.createErrorResponse(
											ConfigurationFile.ERROR_INVALID_JSON,
											"Invalid Json In Response", "");
						}
						if (jsCallback != null) {
							jsCallback.callback(map);
						}

						bridge.callHandler(map,
								HandlerNameEnum.UPDATESYSTEMRESPONSE.toString(),
								null);

					}
				});

		// Like GETSTATS, this replies only through the page callback, with no bridge response
		// handler.
		bridge.registerHandler(HandlerNameEnum.UPDATESTATS.toString(),
				new MessageHandler() {
					@Override
					public void handle(String data, ResponseCallback jsCallback)
							throws JSONException {
						Map<Object, Object> sendValue;
						try {
							JSONObject jsonObject = new JSONObject(data);
							DeviceApiClient api = parseApiRequest(data, jsonObject);

							ErrorState returnCode = validateApi(api);

							if (returnCode != ErrorState.SUCCESS) {
								sendValue = DeviceApiRequestModel
										.createErrorResponse(returnCode);
							} else {
								StatsModel statsModel = new StatsModel(
										api.token);
								statsModel.parseInput(jsonObject);
								api.updateStats(statsModel);
								sendValue = sendWithTokenRetry(statsModel, api);
								sendDeviceList(sendValue);
							}
						} catch (JSONException e) {
							sendValue = DeviceApiRequestModel
									.createErrorResponse(
											ConfigurationFile.ERROR_INVALID_JSON,
											"Invalid Json In Response", "");
						}
						if (jsCallback != null) {
							jsCallback.callback(sendValue);
						}

					}
				});

		// Changes the device's login through UpdateLogin. The stored LoginManager credentials and
		// the database entry are not touched here.
		bridge.registerHandler(HandlerNameEnum.UPDATELOGIN.toString(),
				new MessageHandler() {
					@Override
					public void handle(String data, ResponseCallback jsCallback)
							throws JSONException {
						Map<Object, Object> sendValue = null;
						try {
							JSONObject jsonObject = new JSONObject(data);
							DeviceApiClient api = parseApiRequest(data, jsonObject);

							ErrorState returnCode = validateApi(api);

							if (returnCode != ErrorState.SUCCESS) {
								sendValue = DeviceApiRequestModel
										.createErrorResponse(returnCode);
							} else {
								UpdateLogin updateLogin = new UpdateLogin(
										api.token);
								updateLogin.parseInput(jsonObject);

								api.updateLogin(updateLogin);
								sendValue = sendWithTokenRetry(updateLogin, api);
								sendDeviceList(sendValue);
							}

						} catch (JSONException e) {
							sendValue = DeviceApiRequestModel
									.createErrorResponse(
											ConfigurationFile.ERROR_INVALID_JSON,
											"Invalid Json In Response", "");
						}
						if (jsCallback != null) {
							jsCallback.callback(sendValue);
						}
					}
				});

		// The target IP is read from the outer JSON, while the energy-saving parameters come from
		// the nested "data" object when one is present.
		bridge.registerHandler(HandlerNameEnum.UPDATENERGYSAVING.toString(),
				new MessageHandler() {
					@Override
					public void handle(String data, ResponseCallback jsCallback) {
						JSONObject jsonData = null;

						Map<Object, Object> map;
						try {
							JSONObject jsonObject;
							jsonObject = new JSONObject(data);

							if (jsonObject.has("data")) {
								jsonData = jsonObject.getJSONObject("data");
							}

							DeviceApiClient api = parseApiRequest(data, jsonObject);
							if (jsonData != null) {
								jsonObject = jsonData;
							}

							ErrorState returnCode = validateApi(api);

							if (returnCode != ErrorState.SUCCESS) {
								map = DeviceApiRequestModel
										.createErrorResponse(returnCode);
							} else {

								EnergySaving energySaving = new EnergySaving(
										api.token);
								// parseJSONString returns the manager used from here on, so the
								// reassignment is needed to keep its parsed values.
								EnergySavingParamManager paramManager = new EnergySavingParamManager();
								paramManager = paramManager
										.parseJSONString(jsonObject);

								// Any exception from the update or the retry, not only a JSON
								// failure, is reported to the page as invalid JSON.
								try {
									api.updateEnergySaving(energySaving,
											paramManager);
									map = sendWithTokenRetry(energySaving, api);
									sendDeviceList(map);
								} catch (Exception e) {
									map = DeviceApiRequestModel
											.createErrorResponse(
													ConfigurationFile.ERROR_INVALID_JSON,
													"Invalid Json In Response",
													"");
								}
							}
						} catch (JSONException e) {
							map = DeviceApiRequestModel.createErrorResponse(
									ConfigurationFile.ERROR_INVALID_JSON,
									"Invalid Json In Response", "");
						}

						// This handler pushes to the bridge before answering the page callback,
						// the reverse of the other update handlers.
						bridge.callHandler(map,
								HandlerNameEnum.UPDATEENERGYSAVINGRESPONSE
										.toString(), null);
						if (jsCallback != null) {
							jsCallback.callback(map);

						}
					}
				});

		// Stores registration details in the database as JSON text under a fixed key. parseInput
		// returns the name of the first missing field, or null when all are present.
		bridge.registerHandler(HandlerNameEnum.REGISTERATIONINFO.toString(),
				new MessageHandler() {
					@Override
					public void handle(String data, ResponseCallback jsCallback)
							throws JSONException {
						Map<Object, Object> map = new HashMap<Object, Object>();

						JSONObject jsonData = null;
						JSONObject jsonObject = null;
						try {
							jsonObject = new JSONObject(data);

							if (jsonObject.has("data")) {
								jsonData = jsonObject.getJSONObject("data");
							}

							if (jsonData != null) {
								jsonObject = jsonData;
							}

							String missingTag = RegistrationInfo
									.getRegistrationInfo().parseInput(
											jsonObject);
							if (missingTag == null) {
								JSONObject registrationJson = new JSONObject(
										RegistrationInfo.getRegistrationInfo()
												.prepareObjectforDatabase());
								database.writeKey("RegistrationInfo",
										registrationJson.toString());
								// The success reply is nested: the inner map holds "success" set
								// to true and is placed under "result" in a new outer map.
								Map<Object, Object> response = new HashMap<Object, Object>();
								map.put("success", true);
								response.put("result", map);
								map = response;

							} else {
								map = DeviceApiRequestModel
										.createErrorResponse(
												ConfigurationFile.ERROR_PARAMETER_MISSING,
												"Parameter missing  -> "
														+ missingTag, "");
							}
						} catch (JSONException e) {
							map = DeviceApiRequestModel
									.createErrorResponse(
											ConfigurationFile.ERROR_INVALID_JSON,
											"Invalid Json In Response", "");
						}

						jsCallback.callback(map);

					}
				});
	}

	/**
	 * Resolves the target client from the request. "targetIp" takes precedence over "ip"; when
	 * neither is present, getString throws, the exception is caught and ip stays null. A null JSON
	 * object, from unparseable data, follows the same path. The fallback then depends on
	 * ConfigurationFile.WORKING_WITH_CONNECTED_AP_TO_GW: either the gateway device's IP, or the IP
	 * of the access point the phone is connected to.
	 */
	private DeviceApiClient parseApiRequest(String data, JSONObject jsonObject) {
		if (jsonObject == null) {
			try {
				jsonObject = new JSONObject(data);

			} catch (Exception e) {

			}
		}
		String ip = null;
		if (jsonObject != null) {
			try {
				if (jsonObject.has("targetIp")) {
					ip = jsonObject.getString("targetIp");
				} else {
					ip = jsonObject.getString("ip");
				}
			} catch (JSONException e) {
			}
		}
		if (ip == null) {
			// data does not specify an ip address
			// use the connected ap ip address by default
			
			if (ConfigurationFile.WORKING_WITH_CONNECTED_AP_TO_GW) {
				ApDevice device = ApManager.getInstance(null)
						.getGatewayDevice();
				
				if (device != null) {
					ip = device.ip;
				}else {
					// When no gateway device is known, a fixed address is used so that getApiForIp
					// still gets a non-null key.
					ip = "0.0.0.0";
				}
			} else {
				ip = getConnectedApIp();
			}

		}
		return getApiForIp(ip);
	}

	/**
	 * Returns a cached client or creates one. On a miss it takes the mesh id from the known device
	 * with this IP, if any, and requires a supported firmware version. If the version check fails,
	 * nothing is cached, so the next request for the same IP tries the version fetch again.
	 */
	private DeviceApiClient getApiForIp(String ip) {
		DeviceApiClient api;
		api = apis.get(ip);
		if (api == null) {

			// ip does not exist in the pool of apis.
			// need to create a new api object for the given ip
			// before that, we must determine the version of the device

			ApDevice ap = findDeviceByIp(ip);
			String id = (ap == null) ? null : ap.meshId;
			String version = fetchFirmwareVersion(ip,  id);

			// The fetched version string only serves as a gate; the client is always built with
			// the same fixed API version.
			if (version == null) {
				// failed fetching version/
				// probably not a supported ip or firmware version
				api = null;
			} else {
				api = new DeviceApiClient("1.0.0", ip,
						id);
				apis.put(ip, api);
			}
		}

		return api;
	}

	/**
	 * Finds the IP of the access point the phone is connected to. It first looks the connected MAC
	 * up directly as a device key. If that fails, it scans for a device whose mac2 or mac2G equals
	 * it, and returns null when none matches.
	 */
	private String getConnectedApIp() {
		ApManager topologyManager = ApManager.getInstance(null);
		String connectedMac = topologyManager.wirelessNetwork.mac;
		ApDevice device = topologyManager.apDevices.get(connectedMac);

		if (device == null) {
			// the connected ap was not found
			// cycle through the devices searching for a mac address matching the
			// 2g/5g mac address
			synchronized (topologyManager.apDevices) {
				Set<String> keySet = topologyManager.apDevices.keySet();
				Iterator<String> itr = keySet.iterator();
				while (itr.hasNext()) {
					String key = itr.next();
					ApDevice dev = topologyManager.apDevices.get(key);
					if (dev.mac2.equals(connectedMac)
							|| dev.mac2G.equals(connectedMac)) {
						device = dev;
						break;
					}
				}

			}

		}
		return device == null ? null : device.ip;
	}

	/**
	 * Builds a fresh client for each call and does not cache it, so it needs no prior login state.
	 * Returns null when the configuration response is not valid JSON.
	 */
	public ConfigurationModel getConfiguration(String fwVersion,
			String ipAddress, String meshId) {
		DeviceApiClient api = new DeviceApiClient("1.0.0", ipAddress, meshId);

		ConfigurationModel configModel = new ConfigurationModel();
		try {
			api.loadConfiguration(configModel);
		} catch (JSONException e) {
			configModel = null;
		}
		return configModel;
	}

	/**
	 * Reads the device's system data into apSystem, despite the name. The firmware version is
	 * fetched on every call. A client missing from the cache is created only when that version is
	 * supported, otherwise null is returned. A cached client is used even if the fetch failed, and
	 * then null is returned after the load.
	 */
	public String updateSystem(String ipAddress, ApSystem apSystem, String meshId)
			throws JSONException {

		DeviceApiClient api = apis.get(ipAddress);
		// ip does not exist in the pool of apis.
		// need to create a new api object for the given ip
		// before that, we must determine the version of the device

		String version = fetchFirmwareVersion(ipAddress, meshId);
		if (api == null) {

			if (version == null) {
				// failed fetching version/
				// probably not a supported ip or firmware version
				return null;
			}
			api = createApi(version, ipAddress, meshId);
		}
		api.loadSystem(apSystem);

		return version;
	}

	/**
	 * Queries the device with a temporary, uncached client and returns the reported version string
	 * only if isVersionSupported accepts it. A JSON failure or an unsupported version gives null.
	 */
	public String fetchFirmwareVersion(String ipAddress, String meshId) {
		DeviceApiClient api = new DeviceApiClient("1.0.0", ipAddress, meshId);
		Version version = new Version();
		String version_response = null;

		try {
			api.loadVersion(version);
			if (isVersionSupported((String) version.map_result.get("version"))) {

				version_response = (String) version.map_result.get("version");
			} else {
				// version is not in the supported range. return null version

			}
		} catch (JSONException e) {
		}

		return version_response;
	}

	/**
	 * A missing version is rejected before comparison; for example "1.2.0" is accepted and "0.9"
	 * is not.
	 */
	private boolean isVersionSupported(String version) {
		if (version == null) {
			return false;
		}

		boolean isSupported = false;

		// Versions from 1.0.0 on are supported, compared part by part; text that is not a dotted
		// number is not supported.
		try {
			isSupported = (ApManager.compareVersions(version, "1.0.0") >= 0);
		} catch (NumberFormatException e) {
			isSupported = false;
		}
		return isSupported;

	}

	/**
	 * Creates a client and caches it under the IP, replacing any earlier entry for that address.
	 */
	private DeviceApiClient createApi(String version, String ipAddress, String meshId) {
		DeviceApiClient api = new DeviceApiClient("1.0.0", ipAddress,
				meshId);
		apis.put(ipAddress, api);
		return api;
	}

	/**
	 * Renames a device. It gets or creates its client, runs validateApi so a token exists, sends
	 * the new name with one token retry, and maps any "error" in the result to INVALID_LOGIN.
	 */
	public ErrorState setApName(String ipAddress, String name, String meshId)
			throws JSONException {
		DeviceApiClient api = apis.get(ipAddress);
		if (api == null) {
			String version = fetchFirmwareVersion(ipAddress,  meshId);
			if (version == null) {
				return ErrorState.NO_MANAGABLE_DEVICE;
			}
			api = createApi(version, ipAddress, meshId);
		}
		ErrorState errState = validateApi(api);
		// The model is built before the validation result is checked, so it holds the token as it
		// stood right after validateApi.
		ApSystem apSystem = new ApSystem(api.token, name);

		if (errState == ErrorState.SUCCESS) {
			api.updateSystem(apSystem);
			apSystem.map_result = sendWithTokenRetry(apSystem, api);
			try {
				if (apSystem.map_result.get("error") != null) {

					return ErrorState.INVALID_LOGIN;
				}
			} catch (Exception e) {
				return ErrorState.INVALID_LOGIN;
			}

			try {
				if (apSystem.map_result.get("error") != null) {

					return ErrorState.NO_MANAGABLE_DEVICE;
				}
			} catch (Exception e) {
				return ErrorState.NO_MANAGABLE_DEVICE;
			}

			return ErrorState.SUCCESS;
		}

		return errState;
	}

	/**
	 * Logs the client in with the credentials held in LoginManager and reads the outcome from
	 * LoginManager's shared map_result. It returns 0 and sets the client's token when one came
	 * back. Otherwise it returns the error code, taken either from an "error" map's "code" or from
	 * the "error" value itself. For example, an error of {"code":"7"} gives 7. Codes that are
	 * missing, unparsable or of another type give 1.
	 */
	public int acquireToken(DeviceApiClient api) throws JSONException {

		api.login();
		if (LoginManager.getInstance().map_result.get("token") != null) {
			api.setToken((String) LoginManager.getInstance().map_result
					.get("token"));

			return 0;
		} else if (LoginManager.getInstance().map_result.get("error") != null) {
			Object code;
			if (LoginManager.getInstance().map_result.get("error") instanceof Map<?, ?>) {
				code = ((Map<?, ?>) LoginManager.getInstance().map_result
						.get("error")).get("code");
			} else {
				code = LoginManager.getInstance().map_result.get("error");
			}
			if (code != null) {
				try {
					if (code instanceof Integer) {
						return (Integer) code;
					} else if (code instanceof String) {
						return Integer.parseInt((String) code);
					} else {
						return 1;
					}
				} catch (ClassCastException e) {
					return 1;

				} catch (Exception e) {
					return 1;
				}
			}
		}

		return 1;
	}

	/**
	 * Prepares a client for an authenticated call and reports why it cannot be used. First it
	 * fills a missing mesh id from the known device with the same IP. Next it fixes the current
	 * mesh from the gateway's cached client if none is set, and requires the client's mesh to
	 * match it. Last it obtains a token, either by logging in with the stored session or, when no
	 * session token exists, with the credentials saved for that mesh.
	 */
	public ErrorState validateApi(DeviceApiClient api) throws JSONException {
		ErrorState errCode = ErrorState.SUCCESS;
		if (api == null) {
			errCode = ErrorState.NO_CONNECTED_GW_AP;
		} else {
			if (api.meshId == null) {
				// no meshId is known for this api
				// look it up by the ip address
				ApDevice apDevice = findDeviceByIp(api.ipAddress);

				if (apDevice == null) {
					// no known device has this ip address
					return ErrorState.NO_CONNECTED_GW_AP;
				}

				if (apDevice.meshId == null) {
					// the device has no meshId
					return ErrorState.NO_CONNECTED_GW_AP;
				}

				api.meshId = apDevice.meshId;
				// The client is cached again so that later lookups by IP, including the gateway
				// lookup below, see the mesh id just filled in.
				apis.put(api.ipAddress, api);
			}

			if (LoginManager.getInstance().currentlyMeshId == null) {
				ApDevice device = ApManager.getInstance(null)
						.getGatewayDevice();
				String ip = null;
				if (device != null) {
					ip = device.ip;
				}
				// This needs the gateway's client to be cached already; without it no current mesh
				// can be chosen and the call fails.
				if (apis.get(ip) == null) {
					return ErrorState.NO_CONNECTED_GW_AP;
				} else {
					LoginManager.getInstance().currentlyMeshId = apis.get(ip).meshId;
				}
			}

			if (LoginManager.getInstance().currentlyMeshId == null) {
				errCode = ErrorState.INVALID_MESH_ID;
			} else {
				// A mismatch may come from a stale mesh id on the client, so the device list is
				// read again before rejecting the request.
				if (LoginManager.getInstance().currentlyMeshId.equals(api.meshId) == false) {
					// api has a different meshId than the currently stored meshId
					// look up the meshId of the device by its ip address
					ApDevice apDevice = findDeviceByIp(api.ipAddress);
					if (apDevice == null) {
						return ErrorState.INVALID_MESH_ID;
					}
					api.meshId = apDevice.meshId;

					// now the meshId has been updated in the api object.
					// it must match the currently stored meshId this time
					if (!LoginManager.getInstance().currentlyMeshId.equals(api.meshId)) {
						return ErrorState.INVALID_MESH_ID;
					}
				}

				// A session token already exists, so only this client needs to log in with the
				// credentials held in LoginManager.
				if (api.token == null && LoginManager.getInstance().getToken() != null) {
					// this api has no token yet, but a login token is stored.
					// acquire a token for this api
					int code = acquireToken(api);
					errCode = toErrorState(code);
				} else if (LoginManager.getInstance().getToken() == null) {

					// api has meshId. retrieve login informations saved in
					// database.
					try {
						LoginManager login = DataBase.getInstance().getLogin(
								api.meshId);

						boolean flag = false;

						// With nothing stored for the mesh, default credentials are used; they are
						// saved only if the login with them succeeds.
						if (login.currentlyMeshId == null) {
							// no login information is available.
							// set login credentials to default credentials.
							flag = true;
							login.currentlyMeshId = api.meshId;
							login.name = "admin";
							login.password = "";
						}

						// now we have login info populated. try again to get a
						// token.
						int code = acquireToken(api);
						errCode = toErrorState(code);
						if (errCode == ErrorState.SUCCESS) {
							if (flag) {
								// credentials were updated. update database.
								DataBase.getInstance().saveLogin(login);
							}
							// The token is kept as the session token, so later clients take the
							// first branch above instead of reading the database.
							LoginManager.getInstance().setToken(
									(String) LoginManager.getInstance().map_result
											.get("token"));
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// A failed validation leaves the client with an empty token, not null, so the next
				// validateApi does not take the first token branch for it.
				if (errCode != ErrorState.SUCCESS) {
					// reset api token
					api.token = "";
				}
			}
		}
		return errCode;
	}

	/**
	 * Linear scan over the known devices that returns the first one whose IP equals the argument.
	 * Null entries are skipped; a device with a null IP would make equals throw.
	 */
	private ApDevice findDeviceByIp(String ip) {
		Set<String> keySet = ApManager.getInstance(null).apDevices.keySet();
		Iterator<String> itr = keySet.iterator();
		while (itr.hasNext()) {
			String key = itr.next();
			if (ApManager.getInstance(null).apDevices.get(key) == null) {
				continue;
			}
			if (ApManager.getInstance(null).apDevices.get(key).ip.equals(ip)) {
				return ApManager.getInstance(null).apDevices.get(key);

			}
		}
		return null;
	}

	/**
	 * Maps acquireToken's integer result onto ErrorState. Any code other than the three
	 * ConfigurationFile constants, such as the fallback 1 unless one of them equals it, becomes
	 * FAILED_TOKEN.
	 */
	private ErrorState toErrorState(int code) {

		ErrorState errCode;
		if (code == ConfigurationFile.SUCCESS) {

			errCode = ErrorState.SUCCESS;
		} else if (code == ConfigurationFile.INVALID_TOKEN) {

			errCode = ErrorState.INVALID_TOKEN;
		} else if (code == ConfigurationFile.INVALID_LOGIN) {

			errCode = ErrorState.INVALID_LOGIN;
		} else {

			errCode = ErrorState.FAILED_TOKEN;
		}
		return errCode;
	}
}
