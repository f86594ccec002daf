/*
 * Exercises the login screen's sign-in, sign-up and edit-profile fragments against the HTTP server
 * that Http points to. Tests that need an existing account create it directly with register().
 * shown() finds the top fragment and asserts its class. Form boxes are filled, then the button is
 * tapped. Outcomes are checked in the Settings table and, for refusals, in the text of the dialog
 * that is shown. anotherPhone() wipes the database and the push-token preferences to act like a
 * new install before a sign-in.
 */
package com.johnnysapp.jobs.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.module_home.Activity_Home;
import main.java.com.selvavia._new_ui.module_login.Activity_Login;
import main.java.com.selvavia._new_ui.module_login.Fragment_Edit_Profile;
import main.java.com.selvavia._new_ui.module_login.Fragment_SignIn;
import main.java.com.selvavia._new_ui.module_login.Fragment_SignUp;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

/**
 * Sign-up, sign-in and profile editing as the drawer header's "Edit" opens them, against the
 * stand-in server (stubs/server). The server lives as long as the test JVM: each test has e-mail
 * addresses and numbers of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Reassigned before each test from Screens.app(); setting(), the permission grants and the
	 * cache-folder checks use it.
	 */
	private Application app;

	@Before
	public void setUp() {
		Screens.freshApp();
		app = Screens.app();
	}

	@Test
	public void aSignedUpUserSignsInWithTheSameEmailAndPasswordOnAnotherPhone() throws Exception {
		Screens.Screen login = openFromDrawer();
		Screens.click(shown(login, Fragment_SignIn.class).findViewById(R.id.btnRegisterNow));
		View signUp = shown(login, Fragment_SignUp.class);
		// The sign-in layout is inflated apart from the screen because only the sign-up form is
		// showing. Both password boxes must mask what is typed.
		for (View form : new View[]{signUp, View.inflate(login.activity, R.layout.__activity_login_signin, null)})
			assertTrue("the password shows", ((EditText) form.findViewById(R.id.edPWD)).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
		// The phone is typed with a space and without a country code. It is stored as +91 followed
		// by the ten digits, so "98765 00001" becomes "+919876500001".
		fill(signUp, "Ann Lee", "98765 00001", "ann.lee@example.com", "secret12");
		Screens.click(signUp.findViewById(R.id.btnSignUp));
		// The screen finishes itself once sign-up succeeds. waitFor returns whether the condition
		// came true.
		assertTrue(Screens.waitFor(login.activity::isFinishing));
		assertEquals("Ann Lee", setting("P_FULLNAME"));
		assertEquals("+919876500001", setting("P_PHONE"));
		assertEquals("ann.lee@example.com", setting("P_EMAIL"));
		// P_STATUS "IN" marks a signed-in user. It stays "" when no sign-in succeeded, as the
		// refusal test checks.
		assertEquals("IN", setting("P_STATUS"));

		anotherPhone();
		// On the new install, the sign-in fills the profile from the server, including CLOCK_NAME,
		// the password and the default avatar name.
		signIn(openFromDrawer(), "ann.lee@example.com", "secret12");
		assertEquals("Ann Lee", setting("P_FULLNAME"));
		assertEquals("Ann Lee", setting("CLOCK_NAME"));
		assertEquals("+919876500001", setting("P_PHONE"));
		assertEquals("ann.lee@example.com", setting("P_EMAIL"));
		assertEquals("secret12", setting("P_PWD"));
		assertEquals("default.png", setting("P_AVATAR"));
		assertEquals("IN", setting("P_STATUS"));
	}

	@Test
	public void theFormsCheckWhatIsTypedAndShowWhyTheServerRefused() throws Exception {
		// The account exists on the server beforehand, so the sign-in can be refused for a wrong
		// password as well as for an unknown address.
		register("Ravi", "+919876500002", "ravi@example.com", "secret12");
		Screens.Screen login = openFromDrawer();
		View signIn = shown(login, Fragment_SignIn.class);
		Screens.click(signIn.findViewById(R.id.btnSignIn));
		assertEquals("This field is required", ((EditText) signIn.findViewById(R.id.edEmail)).getError().toString());

		((EditText) signIn.findViewById(R.id.edEmail)).setText("ravi@example.com");
		((EditText) signIn.findViewById(R.id.edPWD)).setText("secret1");
		// "secret1" is the registered password without its last character. The progress bar must
		// be hidden again once the refusal shows.
		assertRefused("Wrong password", login, signIn.findViewById(R.id.btnSignIn));
		assertEquals(View.GONE, login.activity.findViewById(R.id.pbProgress).getVisibility());
		((EditText) signIn.findViewById(R.id.edEmail)).setText("nobody@example.com");
		assertRefused("No account with this e-mail address", login, signIn.findViewById(R.id.btnSignIn));

		// No server to reach: a connection error.
		String address = Http.HTTP_ADDRESS;
		try {
			// Http.HTTP_ADDRESS is a static field used by the whole app. It points at a port with
			// nothing listening and is restored in finally, so the rest of this test and later
			// tests reach the server again.
			Http.HTTP_ADDRESS = closedPort();
			assertRefused("Connection Error", login, signIn.findViewById(R.id.btnSignIn));
		} finally {
			Http.HTTP_ADDRESS = address;
		}
		// None of the refused sign-ins stored anything, so status and e-mail stay empty.
		assertEquals("", setting("P_STATUS"));
		assertEquals("", setting("P_EMAIL"));

		Screens.click(signIn.findViewById(R.id.btnRegisterNow));
		View signUp = shown(login, Fragment_SignUp.class);
		// An address without an @ and a five-character password both fail the form's own checks,
		// each with an error on its own box.
		fill(signUp, "Ravi K", "98765 00003", "ravi", "12345");
		Screens.click(signUp.findViewById(R.id.btnSignUp));
		assertEquals("The email address is not valid", ((EditText) signUp.findViewById(R.id.edEmail)).getError().toString());
		assertEquals("The password is not valid", ((EditText) signUp.findViewById(R.id.edPWD)).getError().toString());
		// An e-mail address or a number that has an account already is refused.
		fill(signUp, "Ravi K", "98765 00003", "ravi@example.com", "secret12");
		// First the registered e-mail with a new phone is tried, then the registered phone (98765
		// 00002 becomes +919876500002) with a new e-mail, so each refusal names one field.
		assertRefused("Email already registered", login, signUp.findViewById(R.id.btnSignUp));
		fill(signUp, "Ravi K", "98765 00002", "ravi.k@example.com", "secret12");
		assertRefused("Phone number already registered", login, signUp.findViewById(R.id.btnSignUp));
		assertEquals("", setting("P_STATUS"));

		// Back from the sign-up form returns to sign-in; back again leaves, noting that the user skipped.
		login.activity.onBackPressed();
		// settle() lets the back step finish before shown() checks which fragment is on top.
		Screens.settle();
		shown(login, Fragment_SignIn.class);
		assertFalse(login.activity.isFinishing());
		// Going back from sign-up to sign-in does not set the skipped flag; only leaving the
		// screen at 659 does.
		assertFalse(new Settings(app, ActivityEx.Db).getSettingBoolean("P_LOGIN_REQUEST_SKIPPED", false));
		login.activity.onBackPressed();
		assertTrue(login.activity.isFinishing());
		assertTrue(new Settings(app, ActivityEx.Db).getSettingBoolean("P_LOGIN_REQUEST_SKIPPED", false));
	}

	@Test
	public void aProfileUpdateWithANewPhotoIsStoredOnTheServer() throws Exception {
		// Camera and storage permissions are granted first so that the avatar steps do not stop on
		// a permission request.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		register("Meera", "+919876500004", "meera@example.com", "secret12");
		// The profile is written into Settings by hand to match the registered account, so the
		// screen opens on the edit form rather than sign-in.
		Settings settings = new Settings(app, ActivityEx.Db);
		settings.setSetting("P_FULLNAME", "Meera");
		settings.setSetting("P_EMAIL", "meera@example.com");
		settings.setSetting("P_PHONE", "+919876500004");
		settings.setSetting("P_STATUS", "IN");
		Screens.Screen login = openFromDrawer();
		View profile = shown(login, Fragment_Edit_Profile.class);
		EditText name = profile.findViewById(R.id.edFullName);
		assertEquals("Meera", name.getText().toString());
		// A stored e-mail and phone can no longer be changed here.
		assertFalse(profile.findViewById(R.id.edEmail).isEnabled());
		assertFalse(profile.findViewById(R.id.edPhone).isEnabled());
		// An empty name blocks the update with a field error while the screen stays open.
		name.setText("");
		Screens.click(profile.findViewById(R.id.btnUpdate));
		assertEquals("This field is required", name.getError().toString());

		// A photo from the camera becomes the avatar.
		Screens.settle();
		// Tapping the avatar shows a chooser dialog. Item 0 is clicked, and the intent it starts
		// must be ACTION_IMAGE_CAPTURE.
		Screens.click(profile.findViewById(R.id.imgAvatar));
		((AlertDialog) Screens.shownDialog(login.activity)).getListView().performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult camera = Screens.nextStarted(login.activity);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera's output URI names a file in DIR_IMG_TMP by its last path segment. The test
		// writes a 300 by 300 red JPEG there itself, then returns RESULT_OK with no data.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(new File(DirHelper.DIR_IMG_TMP, output.getLastPathSegment()))) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(login.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

		name.setText("Meera Nair");
		Screens.click(profile.findViewById(R.id.btnUpdate));
		// The screen finishes only after the update succeeds.
		assertTrue(Screens.waitFor(login.activity::isFinishing));
		assertEquals("Meera Nair", setting("P_FULLNAME"));
		assertEquals("Meera Nair", setting("CLOCK_NAME"));
		String avatar = setting("P_AVATAR");
		// The stored avatar name ends in .jpg. A non-empty file of that name must exist under
		// avatar/ in the folder given by the server.state system property.
		assertTrue(avatar, avatar.endsWith(".jpg"));
		assertTrue(new File(System.getProperty("server.state"), "avatar/" + avatar).length() > 0);

		// The server has the new name, and serves the photo to a phone that has none.
		JSONObject signIn = new JSONObject(Http.fetchStr(Http.getParams().add("action", "login").add("login_id", "meera@example.com")
				.add("login_pwd", "secret12").toString()));
		// A direct login call returns the profile as JSON. Its data object must carry the new full
		// name and the same avatar file name.
		assertEquals("Meera Nair", signIn.getJSONObject("data").getString("fullname"));
		assertEquals(avatar, signIn.getJSONObject("data").getString("profile_avatar"));
		// Deleting the cached avatar, with delete() returning true to prove it existed, makes
		// getAvatar fetch it again. The bitmap comes back 180 pixels wide, not 300, and the cache
		// file is written anew.
		assertTrue(new File(app.getCacheDir(), "avatar").delete());
		Bitmap served = Activity_Login.getAvatar(app);
		assertEquals(180, served.getWidth());
		assertTrue(Files.exists(new File(app.getCacheDir(), "avatar").toPath()));
	}

	@Test
	public void aSignInFromHomesDrawerShowsTheNewNameAndMailInItsHeader() throws Exception {
		// The account exists only on the server and Settings are empty, so the drawer header shows
		// its default e-mail until the sign-in.
		register("Asha", "+919876500005", "asha@example.com", "secret12");
		Screens.Screen home = Screens.open(Screens.intent(Activity_Home.class));
		TextView name = home.activity.findViewById(R.id.tvUserName), email = home.activity.findViewById(R.id.tvUserEmail);
		assertEquals("info@company.example", email.getText().toString());
		Screens.click(home.activity.findViewById(R.id.tvEdit));
		// Edit starts Activity_Login for request code 12321. After the sign-in, closing that
		// screen lets Home handle the result. The header changes later, so the new e-mail is
		// awaited.
		Screens.close(signIn(Screens.openNext(home, Activity_Login.class, 12321), "asha@example.com", "secret12"));
		assertTrue(Screens.waitFor(() -> email.getText().toString().equals("asha@example.com")));
		assertEquals("Asha", name.getText().toString());
	}

	/** An account made as another phone's sign-up makes it, with that phone's token. */
	private static void register(String name, String phone, String email, String password) {
		// Posts a register action with its own device name and a token made from the e-mail. The
		// raw reply must contain the quoted word "success".
		String reply = Http.fetchStr(Http.getParams().add("action", "register").add("name", name).add("phone", phone).add("email", email)
				.add("password", password).add("device", "Other phone").add("token", "token-" + email).toString());
		assertTrue(reply, reply.contains("\"success\""));
	}

	/**
	 * Used only on the sign-up view, which has all four boxes.
	 */
	private static void fill(View form, String name, String phone, String email, String password) {
		((EditText) form.findViewById(R.id.edFullName)).setText(name);
		((EditText) form.findViewById(R.id.edPhone)).setText(phone);
		((EditText) form.findViewById(R.id.edEmail)).setText(email);
		((EditText) form.findViewById(R.id.edPWD)).setText(password);
	}

	/** Taps the button; the form stays and shows this message, which is closed. */
	private static void assertRefused(String message, Screens.Screen login, View button) {
		// The refusal appears in a dialog after the server replies, so it is awaited. It is
		// dismissed afterwards so the next check does not see the old dialog.
		Screens.click(button);
		assertTrue(Screens.waitFor(() -> Screens.shownDialog(login.activity) != null));
		List<String> texts = Screens.texts(Screens.shownDialog(login.activity));
		assertTrue(texts.toString(), texts.contains(message));
		Screens.shownDialog(login.activity).dismiss();
		assertFalse(login.activity.isFinishing());
	}

	/** The app on another phone: a new install, with no database, settings or push token yet. */
	private void anotherPhone() {
		// reset() comes before the deletes, then createDb makes a new database. Removing the
		// com.google.firebase.iid preferences drops any stored push token.
		Screens.reset();
		app.deleteDatabase("database.db");
		app.deleteSharedPreferences("com.google.firebase.iid");
		ActivityEx.createDb(app);
	}

	/** The drawer header's "Edit" (Activity_Base_NavigationDrawer). */
	private static Screens.Screen openFromDrawer() throws Exception {
		// Passes FORCE true and request code 12321 as the drawer does, with null in place of a
		// caller screen.
		return Screens.open(Screens.intent(Activity_Login.class).putExtra("FORCE", true), null, 12321);
	}

	/** Signs in on the login screen's sign-in form; the screen closes. */
	private static Screens.Screen signIn(Screens.Screen login, String email, String password) {
		View signIn = shown(login, Fragment_SignIn.class);
		((EditText) signIn.findViewById(R.id.edEmail)).setText(email);
		((EditText) signIn.findViewById(R.id.edPWD)).setText(password);
		Screens.click(signIn.findViewById(R.id.btnSignIn));
		assertTrue(Screens.waitFor(login.activity::isFinishing));
		return login;
	}

	/** The view of the form shown on top, which must be of this kind. */
	private static View shown(Screens.Screen login, Class<? extends Fragment> kind) {
		// The last fragment in the manager's list is taken as the one on top. The test fails if a
		// different form is showing.
		List<Fragment> fragments = ((Activity_Login) login.activity).getSupportFragmentManager().getFragments();
		Fragment top = fragments.get(fragments.size() - 1);
		assertEquals(kind, top.getClass());
		return top.getView();
	}

	private String setting(String name) {
		// A new Settings on each call over ActivityEx.Db, so after anotherPhone() it reads the new
		// database.
		return new Settings(app, ActivityEx.Db).getSetting(name);
	}

	/** An address on this machine where nothing listens. */
	private static String closedPort() throws Exception {
		// Port 0 takes any free port. The socket closes when the try block ends, leaving nothing
		// listening there, so a request to it fails with a connection error.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/kidsapp/mobile.html";
		}
	}
}
