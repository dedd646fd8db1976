package com.samsung.android.sdk.healthconnectivity;

import android.os.RemoteException;
import android.util.Log;

import com.samsung.android.sdk.healthconnectivity.privileged.core.CallbackSessionListener;
import com.samsung.android.sdk.healthconnectivity.privileged.core.ClientSession;
import com.samsung.android.sdk.healthconnectivity.privileged.core.IService;

import java.util.Map;

/**
 * HealthConnectivityDeviceSession connects the service and the observer with the device on a one-to-one basis. The service opens the session, sends and receives the data,
 * and closes the session opened by an observer. Only one session can exist for one device ID. To disable further operations on the session,
 * the service closes the session by using the {@link #closeSession(String)} method.
 */
public class HealthConnectivityDeviceSession extends HealthConnectivitySession {

	static HealthConnectivityDeviceSession instance = new HealthConnectivityDeviceSession();
	private HealthConnectivityDeviceSession() {
		super("HealthConnectivityDeviceSession");
	}

	protected static HealthConnectivityDeviceSession getInstance() {
		return instance;
	}

	/**
	 * App can request for binding the session again.
	 *
	 * @throws IllegalArgumentException   if the device ID, <code>deviceId</code> is null
	 * @throws IllegalArgumentException   if the <code>CapabilityListener</code>, the <code>SessionListener</code> or the <code>MessageListener</code> listener object is null
	 * @throws RemoteException            if the caller is not valid
	 * @throws RemoteException            if the service fails to open the session
	 * @param deviceId the device ID
	 * @param listener the session listener object
	 * @param capabilityListener the capability listener object
	 * @param messageReceiveListener the listener object to receive messages
	 *
	 * @return <code>true</code> if the platform accepted a session open request and <code>false</code> if the failure occurs
	 *
	 * @see #closeSession(String)
	 */
	public static synchronized boolean openSession(String deviceId,
												   HealthConnectivitySession.SessionListener listener,
												   HealthConnectivityCapability.CapabilityListener capabilityListener,
												   HealthConnectivityMessage.MessageListener messageReceiveListener)
			throws RemoteException, IllegalArgumentException, IllegalStateException {
		IService iService;
		String libUuid;

		if(deviceId == null){
			throw new IllegalArgumentException("deviceId is null.");
		}
		if(capabilityListener == null ||listener == null || messageReceiveListener == null ){
			throw new IllegalArgumentException("listener is null.");
		}
		if(!HealthConnectivityConnection.isValidCaller()){
			throw new RemoteException("invalid caller");
		} else {
			iService = HealthConnectivityConnection.getInstance().getInterface();
			libUuid = HealthConnectivityConnection.getInstance().mLibraryUuid;
		}
		if(iService == null){
			Log.e("[HealthConnectivity]", "HealthConnectivityDeviceSession >> interface is null");
			return false;
		}
		// The lookup goes by device ID, and the session found is then addressed by its session ID;
		// only one session is kept per device.
		ClientSession clientSession = instance.getClientSession(deviceId);
		if(clientSession != null){
			Log.w("[HealthConnectivity]", "HealthConnectivityDeviceSession >> Client session already exist, device ID : " + deviceId);
			SessionListener notifySessionListener = HealthConnectivityDeviceSession.getInstance().getSessionListener(clientSession.getSessionId());
			// If the app's listener is still registered, the existing session is reused: the peer
			// gets a timer update and the app is told it is connected again, with no new session
			// opened.
			if(notifySessionListener != null){
				// 105: timer update message
				instance.sendData(clientSession.getSessionId(), 105, "Timer update".getBytes());
				notifySessionListener.onConnected(clientSession.getSessionId());
				return true;
			}else{
				// A session without a listener cannot report events, so it is closed before a new
				// one is opened.
				HealthConnectivityDeviceSession.closeSession(deviceId);
				Log.w("[HealthConnectivity]", "HealthConnectivityDeviceSession >> session listener was not found.");
			}
		}
		ClientSession newClientSession;
		try {
			// 139: wearable category
			newClientSession = iService.openSession(139,
					libUuid, deviceId, SessionCategory.WEARABLE_DEVICE.name(), instance.mCallbackSessionListener);
		} catch (RemoteException e) {
			// Only the text of the remote failure is kept; its stack trace and type details are
			// dropped.
			throw new RemoteException(e.toString());
		}

		// A null session means the service replied without failing yet gave no session, so false
		// is returned and nothing is stored.
		if(newClientSession == null){
			Log.e("[HealthConnectivity]", "HealthConnectivityDeviceSession >> Response success from samsung health. but Session is null.");
			return false;
		}

		// The app's listener is registered before the session is stored and notified, so that the
		// notification below finds it under the session ID.
		instance.putSessionListener(newClientSession.getSessionId(), listener);
		// The client session reports to the internal forwarder, which looks the app's listener up
		// by session ID; the app's listener is never attached directly.
		newClientSession.setSessionListener(instance.mSessionListener);
		newClientSession.setCapabilityListener(capabilityListener);
		newClientSession.setMessageListener(messageReceiveListener);
		instance.putSession(newClientSession.getSessionId(), newClientSession);

		newClientSession.notifySessionListener();
		// The caller check runs only after the session is in place, using the library version the
		// server reported.
		HealthConnectivityConnection.getInstance().requestCallerCheck(newClientSession.getServerLibVersion());
		return true;
	}

	/**
	 * Called when the service connection is lost. Every known session is destroyed and reported as
	 * disconnected, which also removes its entries.
	 */
	protected void serviceDisconnected(){
		for(Map.Entry entry : mClientSessionMap.entrySet()){
			Log.d("[HealthConnectivity]", "HealthConnectivityDeviceSession >>  serviceDisconnected value = " + entry.getValue());
			ClientSession clientSession = getSession((String) entry.getKey());
			if(clientSession != null){
				clientSession.onDestroy();
			}
			// onDisConnected removes map entries while this loop still iterates the map's entry
			// set, so the order of these steps matters to the iteration.
			onDisConnected((String) entry.getKey(),"[service disconnect]");
		}
	}

	/**
	 * Receives the connection callbacks of the service by device ID and delivers them to the session listeners.
	 */
	private CallbackSessionListener mCallbackSessionListener = new CallbackSessionListener.Stub() {
		@Override
		public final void onConnected(String deviceId) throws RemoteException {
			// The service reports by device ID; events for devices with no stored session are only
			// logged.
			String sessionId = getSessionId(deviceId);
			if(sessionId != null) {
				HealthConnectivityDeviceSession.getInstance().onConnected(sessionId,"[callback]");
			} else {
				Log.e("[HealthConnectivity]", "HealthConnectivityDeviceSession >> mCallbackSessionListener onConnected(), but sessionId is null, device ID : " + deviceId);
			}
		}

		@Override
		public final void onDisConnected(String deviceId) throws RemoteException {
			String sessionId = getSessionId(deviceId);
			if(sessionId != null) {
				ClientSession clientSession = getSession(sessionId);
				if(clientSession != null) {
					// The client session is destroyed before listeners are told, so nothing runs
					// on it after the disconnect is reported.
					clientSession.onDestroy();
				}
				HealthConnectivityDeviceSession.getInstance().onDisConnected(sessionId,"[callback]");
			} else {
				Log.e("[HealthConnectivity]", "HealthConnectivityDeviceSession >> mCallbackSessionListener onDisConnected(), but sessionId is null, device ID : " + deviceId);
			}
		}
	};

	/**
	 * Forwards the session events of a client session to the application's session listener.
	 */
	private SessionListener mSessionListener = new SessionListener() {

		@Override
		public final void onConnected(String sessionId) {

			HealthConnectivityDeviceSession.getInstance().onConnected(sessionId,"[self]");
		}

		@Override
		public final void onDisConnected(String sessionId) {

			HealthConnectivityDeviceSession.getInstance().onDisConnected(sessionId,"[self]");
		}
	};

	@Override
	protected void onConnected(String sessionId,String destId) {
		Log.d("[HealthConnectivity]", "HealthConnectivityDeviceSession >> " + destId + " session onConnected(), session ID : " + sessionId);
		SessionListener sessionListener = getSessionListener(sessionId);
		if(sessionListener != null){
			sessionListener.onConnected(sessionId);
		} else {
			Log.d("[HealthConnectivity]", "HealthConnectivityDeviceSession >> session listener is null.");
		}
	}

	@Override
	protected void onDisConnected(String sessionId,String destId) {
		Log.d("[HealthConnectivity]", "HealthConnectivityDeviceSession >> " + destId + " session onDisConnected(), session ID : " + sessionId);
		SessionListener sessionListener = getSessionListener(sessionId);
		// Session and listener are removed only when a listener exists; without one, both entries
		// stay in place.
		if(sessionListener != null) {
			sessionListener.onDisConnected(sessionId);
			// The listener is called before removal, so it can still reach the session while
			// handling the event.
			removeSessionListener(sessionId);
			removeSession(sessionId);
		} else {
			Log.d("[HealthConnectivity]", "HealthConnectivityDeviceSession >> session listener is null.");
		}
	}

	@Override
	protected boolean sendData(String sessionId, int messageType, byte[] data) {
		return super.sendData(sessionId, messageType, data);
	}

	@Override
	protected boolean isSessionId(String deviceId){
		return super.isSessionId(deviceId);
	}

   /**
	* App can close the session.
	*
	* @param deviceId the device ID
	*
	* @throws RemoteException       if an error occurs
	*
	* @see #openSession(String, HealthConnectivitySession.SessionListener, HealthConnectivityCapability.CapabilityListener, HealthConnectivityMessage.MessageListener)
	*/
	public static synchronized void closeSession(String deviceId) throws RemoteException {
		Log.d("[HealthConnectivity]", "HealthConnectivityDeviceSession >> closeSession(), device ID : " + deviceId);

		ClientSession clientSession = instance.getClientSession(deviceId);
		if(clientSession == null) {
			Log.w("[HealthConnectivity]", "HealthConnectivityDeviceSession >> closeSession(), ClientSession is null, device ID : " + deviceId);
			return;
		}
		String sessionId = clientSession.getSessionId();

		// 103: session close message
		instance.sendData(sessionId, 103, "[SAMSUNG_HEALTH_WEARABLE] SESSION CLOSED".getBytes());

		try {
			IService iService = HealthConnectivityConnection.getInstance().getInterface();
			if(iService!= null){
				iService.closeSession(deviceId, SessionCategory.WEARABLE_DEVICE.name());
			} else {
				Log.w("[HealthConnectivity]", "HealthConnectivityDeviceSession >> closeSession(), iService is null, device ID : " + deviceId);
			}
		} catch (RemoteException e) {
			throw new RemoteException(e.toString());
		}
		// Local entries are kept when the service throws, so a failed close leaves the session
		// registered.
		instance.removeSession(sessionId);
		instance.removeSessionListener(sessionId);
	}
}
