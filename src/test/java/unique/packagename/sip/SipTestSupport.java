/*
 * Builds a fresh SIP setup for each test: it clears static singletons, starts a local provider
 * server with user alice, and points the settings at it. settle plays the system. It hands
 * SipService starts to a Robolectric controller, keeps other started services for inspection, and
 * advances the loopers. tearDown must run after every test to close the manager, release the
 * engine and stop the server.
 */
package unique.packagename.sip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import replacement.ProviderServer;
import replacement.SipEndpoints;
import unique.packagename.VippieApplication;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.SipService;
import unique.packagename.service.pjsip.PJSIPManager;
import unique.packagename.settings.SettingsEditor;

/**
 * Plays the system around the SIP layer: starts SipService for the intents the app starts it with,
 * binds to it, and runs the loopers and the clock until everything posted has run.
 */
public class SipTestSupport {

	/**
	 * Shared with tests that add endpoints or change its config and users.
	 */
	public final ProviderServer server;
	/**
	 * Services other than SipService started by the app, in start order. Tests may clear it.
	 */
	public final List<Intent> otherStartedServices = new ArrayList<Intent>();
	/**
	 * Null until the first start of SipService, then created once and reused for later starts.
	 */
	private ServiceController<SipService> mSipService;
	/**
	 * Start ids passed to startCommand, counting from 1.
	 */
	private int mStartId;

	public SipTestSupport(String password) throws Exception {
		// Fresh singletons keep state from one test out of the next.
		resetStatic(SipManager.class, "sInstance");
		resetStatic(SipManager.class, "mService");
		resetStatic(ServiceExecutorProvider.class, "sExecutor");
		server = new ProviderServer().start();
		SipEndpoints.register(server);
		server.addUser("alice", "secret");
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("web_server_url", server.getBaseUrl());
		editor.setSetting("settings_key_user_name", "alice");
		// The password may differ from the server's, which lets a test provoke a refused
		// registration.
		editor.setSetting("settings_key_password", password);
		editor.setSetting("settings_key_sip_server", "sip.example.org");
		editor.setSetting("activated", true);
		editor.commit();
		VippieApplication.getWAServersProvider().reset();
		VippieApplication.setApplicationForeground(true);
		// as on a device: unbinding does not report a disconnection
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	private static void resetStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// The null receiver works only because these fields are static. A wrong name throws
		// NoSuchFieldException.
		field.set(null, null);
	}

	public SipService sipService() {
		return mSipService == null ? null : mSipService.get();
	}

	/** Runs what is due on every looper, advancing the clock, until nothing more happens. */
	public void settle() {
		Application app = RuntimeEnvironment.getApplication();
		// The cap of 20 rounds keeps reposting work from looping forever. At 200 ms a round, the
		// clock moves up to 4 s.
		for (int round = 0; round < 20; round++) {
			// Started services are handled first, so what they post runs in the same round.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
				if (intent.getComponent() != null && SipService.class.getName().equals(intent.getComponent().getClassName()))
					startSipService(app, intent);
				else
					otherStartedServices.add(intent);
			}
			// Moving the clock runs delayed posts as well as those already due.
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper())
					shadowOf(looper).idle();
			}
		}
	}

	private void startSipService(Application app, Intent intent) {
		if (mSipService == null) {
			mSipService = Robolectric.buildService(SipService.class, intent).create();
			// Later bindService calls receive the binder of this same service instance.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
					mSipService.get().onBind(intent));
		}
		mSipService.withIntent(intent).startCommand(0, ++mStartId);
	}

	public void tearDown() throws Exception {
		VippieApplication.getSipManager().close();
		// Work posted by close must run before the engine is released.
		settle();
		PJSIPManager.release();
		resetStatic(SipManager.class, "sInstance");
		resetStatic(ServiceExecutorProvider.class, "sExecutor");
		VippieApplication.setApplicationForeground(false);
		VippieApplication.setApplicationRunning(false);
		server.stop();
	}
}
