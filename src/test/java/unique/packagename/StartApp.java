/*
 * Runs as a Robolectric test method that walks the whole start-up path against a replacement
 * server. Endpoints and a demo user are set up, the web server setting is committed, and the
 * servers provider is reset. Each later screen is then reached by clicking a view and fetching the
 * intent the app started. next waits for that intent and open builds the activity from it. show
 * draws, numbers and prints each screen, with mScreens shared as the running count.
 */
package unique.packagename;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import replacement.AppEndpoints;
import replacement.ContactsEndpoints;
import replacement.EventsEndpoints;
import replacement.ProfileEndpoints;
import replacement.ProviderServer;
import replacement.RegistrationEndpoints;
import replacement.SipEndpoints;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.settings.SettingsEditor;

/**
 * The start command's host (README "Start the app"; run by scripts/start.sh, not a test): starts the
 * replacement web server, points the settings at it and opens the app as a user does: Main with no
 * account, the registration screens, a log-in with a user of the server, Main again and the main
 * screen. For each screen it prints the activity and the texts shown and saves a screenshot into
 * the folder $START_OUT (default target/start). Like the system, it hands Main's add-account
 * request to the app's authenticator and starts the screens the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartApp {

	/**
	 * At mdpi one dp is one pixel, so these values match the w480dp-h800dp qualifiers and the
	 * screenshots come out at the configured screen size.
	 */
	private static final int WIDTH = 480;
	private static final int HEIGHT = 800;

	/**
	 * A relative default path resolves against the working directory the run starts in.
	 */
	private final File mOut = new File(System.getenv("START_OUT") != null ? System.getenv("START_OUT") : "target/start");
	/**
	 * The count is incremented before each file is named, so the screenshots are 1-Main.png,
	 * 2-WelcomeActivity.png and so on.
	 */
	private int mScreens;

	@Test
	public void start() throws Exception {
		mOut.mkdirs();
		ProviderServer server = new ProviderServer().start();
		AppEndpoints.register(server);
		SipEndpoints.register(server);
		RegistrationEndpoints.register(server);
		ContactsEndpoints.register(server);
		EventsEndpoints.register(server);
		ProfileEndpoints.register(server);
		server.addUser("demo", "demo-password");
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("web_server_url", server.getBaseUrl());
		editor.commit();
		VippieApplication.getWAServersProvider().reset();
		System.out.println("replacement server at " + server.getBaseUrl() + ", user demo / demo-password");

		Activity main = show(Robolectric.buildActivity(Main.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get());
		// Gives Main's splash about 3 s of real time to finish its start-up work before the
		// registration intent is made.
		settle(main);
		// the system hands Main's add-account request to the app's authenticator and opens its screen
		Intent registration = new Authenticator(RuntimeEnvironment.getApplication()).addAccount(null,
				main.getString(R.string.account_type), null, null, null).getParcelable(AccountManager.KEY_INTENT);
		// Opened directly, because this intent comes from the authenticator and not from the app's
		// started-activity queue.
		Activity welcome = show(open(registration));
		welcome.findViewById(R.id.agree_btn).performClick();
		// next waits for the screen that the click made the welcome screen start.
		Activity begin = show(next(welcome));
		begin.findViewById(R.id.email).performClick();
		Activity signUp = show(next(begin));
		((EditText) signUp.findViewById(R.id.username)).setText("demo");
		((EditText) signUp.findViewById(R.id.password)).setText("demo-password");
		System.out.println("   (logs in as demo)");
		// The log-in talks to the server on the app's threads, and next polls until the resulting
		// screen is started.
		signUp.findViewById(R.id.button_continue).performClick();
		Activity signedIn = show(next(signUp));
		// The main screen gets settle time before it is drawn, so content its threads load can
		// appear in the screenshot.
		Activity tabs = next(signedIn);
		settle(tabs);
		show(tabs);
		server.stop();
	}

	/** Runs the app's loopers and lets its threads work for a while. */
	private static void settle(Activity activity) throws InterruptedException {
		// Runs 30 rounds of 100 ms real sleep, each running the looper tasks due within 200 ms,
		// which is about 3 s real time and 6 s looper time.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		}
	}

	/** The screen the activity starts next, waiting for it as long as the app works on it. */
	private static Activity next(Activity from) throws Exception {
		Intent intent = null;
		// Polls up to 100 times, about 10 s of real time, each poll advancing the main looper by
		// 500 ms.
		for (int i = 0; i < 100 && intent == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		if (intent == null) {
			throw new IllegalStateException(from.getClass().getName() + " opened no other screen");
		}
		return open(intent);
	}

	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws Exception {
		// The class comes from the intent's component, so the intent must be explicit.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() runs the activity through create, start and resume and makes it visible, so its
		// views are ready.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private Activity show(Activity activity) throws Exception {
		// Runs pending main-looper work first, so posted view updates are part of the picture and
		// of the printed texts.
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		mScreens++;
		File png = new File(mOut, mScreens + "-" + activity.getClass().getSimpleName() + ".png");
		draw(root, png);
		System.out.println("== screen " + mScreens + ": " + activity.getClass().getName());
		printTexts(root, "   ");
		// Only the newest dialog is checked, and only while it still shows.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("   dialog:");
			printTexts(dialog.getWindow().getDecorView(), "     ");
		}
		System.out.println("   screenshot " + png.getPath());
		return activity;
	}

	/** The texts of the views shown on the screen. */
	private static void printTexts(View view, String indent) {
		// Returning here also skips the whole subtree of a hidden or off-screen view.
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			// Walks the views depth-first, so the texts print in layout order, and the indent
			// stays the same at every depth.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}

	private static void draw(View root, File file) throws Exception {
		// The view is measured and laid out at exactly 480 by 800, so the drawing doesn't depend
		// on the window's own layout pass.
		root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, WIDTH, HEIGHT);
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
