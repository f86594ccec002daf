package com.johnnysapp.jobs.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.module_login.Activity_Login;
import main.java.com.selvavia._new_ui.module_login.Fragment_Edit_Profile;
import main.java.com.selvavia._new_ui.module_login.Fragment_SignIn;
import main.java.com.selvavia._new_ui.module_login.Fragment_SignUp;

/**
 * J36: sign-in, sign-up and profile editing as the drawer header's "Edit" opens them. The server
 * is an example host: a stand-in on this machine's loopback takes its place, records the request
 * the app builds and answers it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private Application app;
	private Screens.LocalServer server;
	private String address, store;

	@Before
	public void setUp() throws Exception {
		Screens.freshApp();
		app = Screens.app();
		server = new Screens.LocalServer();
		address = Http.HTTP_ADDRESS;
		store = Http.HTTP_STORE;
		Http.HTTP_ADDRESS = server.url("/kidsapp/mobile.html");
		Http.HTTP_STORE = server.url("/kidsapp/store/mobile.html");
	}

	@After
	public void tearDown() {
		Http.HTTP_ADDRESS = address;
		Http.HTTP_STORE = store;
		server.close();
	}

	@Test
	public void signInSendsTheLoginAndShowsWhyItFailed() throws Exception {
		Screens.Screen login = openFromDrawer();
		View signIn = shown(login, Fragment_SignIn.class);

		Screens.click(signIn.findViewById(R.id.btnSignIn));
		assertEquals("This field is required", ((EditText) signIn.findViewById(R.id.edEmail)).getError().toString());
		assertTrue(server.requests.isEmpty());

		server.answer = "error:Wrong password";
		((EditText) signIn.findViewById(R.id.edEmail)).setText("ann@example.com");
		((EditText) signIn.findViewById(R.id.edPWD)).setText("secret1");
		Screens.click(signIn.findViewById(R.id.btnSignIn));
		awaitMessage(login);
		String request = server.requests.get(0);
		assertTrue(request, request.startsWith("POST /kidsapp/mobile.html?"));
		assertTrue(request, request.contains("action=login"));
		assertTrue(request, request.contains("login_id=ann%40example.com"));
		assertTrue(request, request.contains("login_pwd=secret1"));
		assertTrue(Screens.texts(login.activity).contains("Wrong password"));
		assertEquals(View.GONE, login.activity.findViewById(R.id.pbProgress).getVisibility());
		assertEquals("", settings().getSetting("P_STATUS"));
		assertFalse(login.activity.isFinishing());

		// No server to reach: a connection error.
		Screens.shownDialog(login.activity).dismiss();
		Http.HTTP_ADDRESS = closedPort();
		Screens.click(signIn.findViewById(R.id.btnSignIn));
		awaitMessage(login);
		assertTrue(Screens.texts(login.activity).contains("Connection Error"));
		assertEquals("", settings().getSetting("P_EMAIL"));
	}

	@Test
	public void signUpChecksTheFormSendsTheRegistrationAndBackReturnsToSignIn() throws Exception {
		Screens.Screen login = openFromDrawer();
		Screens.click(shown(login, Fragment_SignIn.class).findViewById(R.id.btnRegisterNow));
		View signUp = shown(login, Fragment_SignUp.class);
		for (View form : new View[]{signUp, View.inflate(login.activity, R.layout.__activity_login_signin, null)})
			assertTrue("the password shows", ((EditText) form.findViewById(R.id.edPWD)).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);

		((EditText) signUp.findViewById(R.id.edFullName)).setText("Ann Lee");
		((EditText) signUp.findViewById(R.id.edPhone)).setText("98765 43210");
		((EditText) signUp.findViewById(R.id.edEmail)).setText("ann");
		((EditText) signUp.findViewById(R.id.edPWD)).setText("12345");
		Screens.click(signUp.findViewById(R.id.btnSignUp));
		assertEquals("The email address is not valid", ((EditText) signUp.findViewById(R.id.edEmail)).getError().toString());
		assertEquals("The password is not valid", ((EditText) signUp.findViewById(R.id.edPWD)).getError().toString());
		assertTrue(server.requests.isEmpty());

		server.answer = "error:Email already registered";
		((EditText) signUp.findViewById(R.id.edEmail)).setText("ann@example.com");
		((EditText) signUp.findViewById(R.id.edPWD)).setText("secret12");
		Screens.click(signUp.findViewById(R.id.btnSignUp));
		awaitMessage(login);
		String request = server.requests.get(0);
		assertTrue(request, request.contains("action=register"));
		assertTrue(request, request.contains("name=Ann%20Lee"));
		assertTrue(request, request.contains("phone=" + Uri.encode(PhoneNumberCleaner.format("98765 43210"))));
		assertTrue(request, request.contains("email=ann%40example.com"));
		assertTrue(request, request.contains("password=secret12"));
		assertTrue(Screens.texts(login.activity).contains("Email already registered"));
		assertEquals("", settings().getSetting("P_STATUS"));
		Screens.shownDialog(login.activity).dismiss();

		// Back from the sign-up form returns to sign-in; back again leaves, noting that the user skipped.
		login.activity.onBackPressed();
		Screens.settle();
		shown(login, Fragment_SignIn.class);
		assertFalse(login.activity.isFinishing());
		assertFalse(settings().getSettingBoolean("P_LOGIN_REQUEST_SKIPPED", false));
		login.activity.onBackPressed();
		assertTrue(login.activity.isFinishing());
		assertTrue(settings().getSettingBoolean("P_LOGIN_REQUEST_SKIPPED", false));
	}

	@Test
	public void aSignedInProfileShowsWhatIsStoredAndAFailedUpdateChangesNothing() throws Exception {
		Settings settings = settings();
		settings.setSetting("P_FULLNAME", "Ann");
		settings.setSetting("P_EMAIL", "ann@example.com");
		settings.setSetting("P_PHONE", "+919876543210");
		settings.setSetting("P_STATUS", "IN");
		Screens.Screen login = openFromDrawer();
		View profile = shown(login, Fragment_Edit_Profile.class);
		EditText name = profile.findViewById(R.id.edFullName);
		assertEquals("Ann", name.getText().toString());
		assertEquals("ann@example.com", ((EditText) profile.findViewById(R.id.edEmail)).getText().toString());
		assertEquals("+919876543210", ((EditText) profile.findViewById(R.id.edPhone)).getText().toString());
		// A stored e-mail and phone can no longer be changed here.
		assertFalse(profile.findViewById(R.id.edEmail).isEnabled());
		assertFalse(profile.findViewById(R.id.edPhone).isEnabled());

		name.setText("");
		Screens.click(profile.findViewById(R.id.btnUpdate));
		assertEquals("This field is required", name.getError().toString());
		assertTrue(server.requests.isEmpty());

		// The update carries the device's Firebase token; the Firebase stand-in has none, so the
		// update is not sent, a message is shown and the stored profile stays.
		server.answer = "success";
		name.setText("Ann Lee");
		Screens.click(profile.findViewById(R.id.btnUpdate));
		awaitMessage(login);
		Screens.waitFor(() -> !server.requests.isEmpty());
		for (String request : server.requests) assertFalse(request, request.contains("update_profile"));
		assertFalse(login.activity.isFinishing());
		assertEquals(View.GONE, login.activity.findViewById(R.id.pbProgress).getVisibility());
		assertEquals("Ann", settings().getSetting("P_FULLNAME"));
		assertEquals("", settings().getSetting("CLOCK_NAME"));
	}

	/** The drawer header's "Edit" (Activity_Base_NavigationDrawer). */
	private Screens.Screen openFromDrawer() throws Exception {
		return Screens.open(Screens.intent(Activity_Login.class).putExtra("FORCE", true), null, 12321);
	}

	/** The view of the form shown on top, which must be of this kind. */
	private static View shown(Screens.Screen login, Class<? extends Fragment> kind) {
		List<Fragment> fragments = ((Activity_Login) login.activity).getSupportFragmentManager().getFragments();
		Fragment top = fragments.get(fragments.size() - 1);
		assertEquals(kind, top.getClass());
		return top.getView();
	}

	private static void awaitMessage(Screens.Screen login) {
		Screens.waitFor(() -> Screens.shownDialog(login.activity) != null);
	}

	private Settings settings() {
		return new Settings(app, ActivityEx.Db);
	}

	/** An address on this machine where nothing listens. */
	private static String closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/kidsapp/mobile.html";
		}
	}
}
