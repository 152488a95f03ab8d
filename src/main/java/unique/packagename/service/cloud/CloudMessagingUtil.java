package unique.packagename.service.cloud;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalvatra.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.settings.SettingsEditor;

/**
 * Registers or unregisters this device's push token with the API server. Requests run on a new
 * thread, and listeners are called back from that thread.
 */
public class CloudMessagingUtil {
	
	static final String TAG = "CloudMessaging";
		
	/**
	 * Sends the cloud token to the API server on a background thread.
	 *
	 * @param doRegister true to register the current token, false to unregister
	 * @param listener the listener notified about the result, may be null
	 */
	public static void sendCloudTokenToAPIServer(final boolean doRegister, final CloudMessagingRegistrationListener listener){
		
		// The token is read on the calling thread before the worker starts. On unregister, the
		// literal string "NULL" is sent in its place.
		final String token;
		if(doRegister) {
			token = FirebaseInstanceId.getInstance().getToken();
		} else {
			token = "NULL";
		}

		new Thread(new Runnable() {
			@Override
			public final void run() {
				notifyRegistrationListener(sendRegistrationToServer(token), listener, doRegister);
			}
		}).start();
	}
		
	/**
	 * Same as the two-argument form, with no listener, so the result is only logged.
	 */
	public static void sendCloudTokenToAPIServer(final boolean doRegister){
		sendCloudTokenToAPIServer(doRegister, null);
	}
	
	/**
	 * Notify registration listener.
	 *
	 * @param success whether the request succeeded
	 * @param listener the listener
	 * @param doRegister whether it was a registration or an unregistration
	 */
	private static void notifyRegistrationListener(boolean success, final CloudMessagingRegistrationListener listener, boolean doRegister){
		if(listener != null){
			if(success){
				if (doRegister)
					listener.onRegistered();
				else
					listener.onUnRegistered();
			}
			else
				listener.onFailed();
		}
	}
	
	/**
	 * Send registration to server.
	 *
	 * @param token the token
	 * @return true, if successful
	 */
	private static boolean sendRegistrationToServer(final String token)
	{    
		// The initial list capacity does not cap its size: the list grows to hold all five
		// entries.
		final int SIZE = 2;	
		final String HTTP_REQUEST_LOGIN_KEY = "l";
		final String HTTP_REQUEST_PASSWORD_KEY = "p";
		final String HTTP_RESPONSE_OK = "200";
		final String KEY_PUSH_REG_ID = "settings_key_push_reg_id";
		final String PUSH_REQUEST_TYPE_TOKEN = "dt";
		final String REQUEST_TYPE_KEY = "t";
		final String REQUEST_TYPE_PUSH = "p";
		final String PUSH_REQUEST_PUSH_PROVIDER = "pp";
		final String PUSH_PUSH_PROVIDER = "fcm";
		boolean retValue = false;
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>(SIZE);
		Settings settings = VippieApplication.getSettings();
		urlParameters.add(new BasicNameValuePair(HTTP_REQUEST_LOGIN_KEY,settings.getUserName()));
		urlParameters.add(new BasicNameValuePair(HTTP_REQUEST_PASSWORD_KEY,settings.getPassword()));
		urlParameters.add(new BasicNameValuePair(PUSH_REQUEST_TYPE_TOKEN,token));
		urlParameters.add(new BasicNameValuePair(REQUEST_TYPE_KEY,REQUEST_TYPE_PUSH));
		urlParameters.add(new BasicNameValuePair(PUSH_REQUEST_PUSH_PROVIDER, PUSH_PUSH_PROVIDER));
		FastPostHttp postHttp = new FastPostHttp();
		try {
			
			String response = postHttp.request(urlParameters, VippieApplication.getWAServersProvider().createUri("/pn.ashx"));
			// Success is decided by the response body text, not the HTTP status. A null response
			// throws inside the try block, is caught below and counts as failure.
			if(response.equals(HTTP_RESPONSE_OK)){
				SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
				// The sent token is saved only after a confirmed reply. After a successful
				// unregister the saved value is "NULL".
				settingsEditor.get(KEY_PUSH_REG_ID).setValue(token);
				settingsEditor.commit();
				retValue=true;
			}
			Log.i(TAG,"Response: "+response);
		} catch (Exception e) {		
			Log.e(TAG,"Error registering for push ",e);	
		}
		return retValue;
	}


}
