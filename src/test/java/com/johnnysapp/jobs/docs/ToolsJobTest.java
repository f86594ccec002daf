/*
 * Robolectric tests drive the QR code reader, the vCard screen and the business-card reader
 * through the intents they start and the results fed back to them. Each test opens a screen and
 * takes the activity it launched from the shadow activity. It hands back a result with
 * receiveResult, then checks views, started intents, the written vCard file or whether the screen
 * is finishing. The nested Contacts provider answers every query with only the last row in its
 * static list. Adding a row between launching the card reader and returning its result therefore
 * decides which contact counts as the newest.
 */
package com.johnnysapp.jobs.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.barcodereader.BarcodeCaptureActivity;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import main.java.com.selvavia._new_ui.activities.tools.Activity_CardReader;
import main.java.com.selvavia._new_ui.activities.tools.Activity_QRCode;
import main.java.com.selvavia._new_ui.activities.tools.Activity_VCF;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.module_home.Activity_Home;
import main.java.com.selvavia._new_ui.module_home.Fragment_Home_Options;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

/** The QR code reader with its vCard contact, and the business-card reader. */
@RunWith(RobolectricTestRunner.class)
public class ToolsJobTest {

	/**
	 * One formatted name, two TEL lines, an email and a note; the tests expect the two TEL lines
	 * as two rows of llPhones and this exact text back from the saved file.
	 */
	private static final String VCARD = "BEGIN:VCARD\nVERSION:3.0\nFN:Jane Roe\nTEL;TYPE=CELL:+15550100\nTEL;TYPE=WORK:+15550101\n"
			+ "EMAIL;TYPE=INTERNET:jane@example.org\nNOTE:met at the fair\nEND:VCARD";

	@Before
	public void setUp() {
		// Runs before each test, so no screen state carries over from an earlier test.
		Screens.reset();
	}

	/** Home's Options tab, and the row with that title tapped. */
	private static Screens.Screen homeOption(int title) throws Exception {
		// Returns this home screen so the caller can take the activity the tapped row starts with
		// Screens.openNext.
		Screens.Screen home = Screens.open(Screens.intent(Activity_Home.class));
		Screens.homeTab(home, 4);
		// Confirms that tab index 4 is the Options fragment, so a change in tab order fails here
		// rather than at the row click below.
		assertTrue(((Activity_Home) home.activity).getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof Fragment_Home_Options);
		// The row is found by its localized text in text1, not by position, so reordering the
		// options does not break the lookup.
		Screens.click(Screens.item(home.activity.findViewById(R.id.rvMoreOptions), R.id.text1, Lang.getString(home.activity, title)));
		return home;
	}

	@Test
	public void aScannedVCardIsShownAndHandedToTheContactsApp() throws Exception {
		Screens.Screen home = homeOption(R.string.label_tools_qrcode);
		Screens.Screen qr = Screens.openNext(home, Activity_QRCode.class);
		// The reader starts the scanner as soon as it opens, so the first launched activity must
		// be BarcodeCaptureActivity.
		ShadowActivity.IntentForResult toScanner = Screens.nextStarted(qr.activity);
		assertEquals(BarcodeCaptureActivity.class.getName(), toScanner.intent.getComponent().getClassName());

		Barcode code = new Barcode();
		code.format = Barcode.QR_CODE;
		// CONTACT_INFO is the value format that leads to the contact screen; the URL code in the
		// next test leads to none.
		code.valueFormat = Barcode.CONTACT_INFO;
		code.rawValue = VCARD;
		code.displayValue = VCARD;
		// CommonStatusCodes.SUCCESS and Activity.RESULT_CANCELED are both 0, so this result and
		// the cancelled one later differ only in the intent carrying the barcode extra.
		shadowOf(qr.activity).receiveResult(toScanner.intent, CommonStatusCodes.SUCCESS, new Intent().putExtra(BarcodeCaptureActivity.BarcodeObject, code));
		Screens.settle();
		assertEquals(VCARD, ((EditText) qr.activity.findViewById(R.id.edContent)).getText().toString());

		// The reader starts Activity_VCF itself after a contact code; the test does not tap
		// anything to get there.
		Screens.Screen vcf = Screens.openNext(qr, Activity_VCF.class);
		assertEquals("Jane Roe", ((TextView) vcf.activity.findViewById(R.id.tvFN)).getText().toString());
		assertEquals(2, ((ViewGroup) vcf.activity.findViewById(R.id.llPhones)).getChildCount());
		Screens.click(vcf.activity.findViewById(R.id.btnSave));
		// Save opens the card for viewing instead of inserting the contact directly.
		Intent toContacts = shadowOf(vcf.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, toContacts.getAction());
		assertEquals("text/x-vcard", toContacts.getType());
		assertEquals("com.johnnysapp.provider", toContacts.getData().getAuthority());
		// The read grant lets the receiving app open the content URI it is handed.
		assertTrue((toContacts.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The URI's last path segment is the file name under DirHelper.DIR_VCF, so the written
		// file is located through the intent alone.
		File written = new File(DirHelper.DIR_VCF, toContacts.getData().getLastPathSegment());
		assertEquals(VCARD, new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));
		Screens.close(vcf);
		// Closing the contact screen must leave the reader finishing as well.
		assertTrue("the reader closes with the contact screen", qr.activity.isFinishing());
	}

	@Test
	public void aVCardWithCrLfLinesAndATelUriShowsTheNameAndTheNumber() throws Exception {
		// CRLF line ends, version 4.0, a lower-case TYPE and a value carrying the tel: prefix, as
		// other vCard writers produce.
		String card = "BEGIN:VCARD\r\nVERSION:4.0\r\nFN:Jane Roe\r\nTEL;TYPE=cell:tel:+15550100\r\nEND:VCARD\r\n";
		// Opened directly with the card in the "vcf" extra, with no scan before it.
		Screens.Screen vcf = Screens.open(new Intent(Screens.app(), Activity_VCF.class).putExtra("vcf", card));
		assertEquals("Jane Roe", ((TextView) vcf.activity.findViewById(R.id.tvFN)).getText().toString());
		ViewGroup phones = vcf.activity.findViewById(R.id.llPhones);
		// The prefix is dropped and the type follows the number after "- ": "tel:+15550100" with
		// TYPE=cell is shown as "+15550100- cell".
		assertEquals("+15550100- cell", ((TextView) phones.getChildAt(0)).getText().toString());
	}

	/** Forgets what the screens started so far. */
	private static void forgetStarted(Activity activity) {
		while (shadowOf(activity).getNextStartedActivityForResult() != null) ;
		while (shadowOf(activity).getNextStartedActivity() != null) ;
	}

	@Test
	public void theReaderHandlesAPlainCodeACancelledScanAndAHandedInText() throws Exception {
		// The same intent is reused for all three openings; only the third adds extras.
		Intent intent = new Intent(Screens.app(), Activity_QRCode.class);
		Screens.Screen qr = Screens.open(intent);
		ShadowActivity.IntentForResult toScanner = Screens.nextStarted(qr.activity);
		Barcode code = new Barcode();
		code.valueFormat = Barcode.URL;
		code.rawValue = "https://example.org/menu";
		code.displayValue = "https://example.org/menu";
		shadowOf(qr.activity).receiveResult(toScanner.intent, CommonStatusCodes.SUCCESS, new Intent().putExtra(BarcodeCaptureActivity.BarcodeObject, code));
		Screens.settle();
		assertEquals("https://example.org/menu", ((EditText) qr.activity.findViewById(R.id.edContent)).getText().toString());
		// A URL code shows its text but starts no further screen.
		assertNull("no vCard, no contact screen", Screens.nextStarted(qr.activity));
		Screens.menu(qr, R.id.action_copy);
		ClipboardManager clipboard = (ClipboardManager) qr.activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copy action puts exactly the shown text into the clipboard's first item.
		assertEquals("https://example.org/menu", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		Screens.close(qr);

		// The scanner closed without a code (its back key): nothing to show.
		Screens.Screen cancelled = Screens.open(intent);
		// Code 0 with no data intent: the reader has nothing to show and finishes.
		shadowOf(cancelled.activity).receiveResult(Screens.nextStarted(cancelled.activity).intent, Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.activity.isFinishing());
		Screens.close(cancelled);

		// Text handed in (from the share screen) is shown without scanning.
		Screens.Screen shown = Screens.open(new Intent(intent).putExtra(Intent.EXTRA_TEXT, "Table 12").putExtra("SPEECH_TEXT", "Table 1 2"));
		// With EXTRA_TEXT present, the scanner is not started at all.
		assertNull(Screens.nextStarted(shown.activity));
		// EXTRA_TEXT is what gets shown, not the SPEECH_TEXT extra passed alongside it.
		assertEquals("Table 12", ((EditText) shown.activity.findViewById(R.id.edContent)).getText().toString());
	}

	/** The phone's contacts, newest (highest id) first, as the card reader app leaves them. */
	public static class Contacts extends Screens.Provider {
		/**
		 * Static, so it lives across tests; each test that uses it clears and reseeds it first.
		 */
		static final List<Object[]> ROWS = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "lookup", "display_name"});
			// Only the last row added is returned, standing for the newest contact; an empty list
			// gives an empty cursor.
			if (!ROWS.isEmpty()) cursor.addRow(ROWS.get(ROWS.size() - 1));
			return cursor;
		}
	}

	private static void installCardReader() {
		// Registers the reader's activity so the package manager reports that package as
		// installed.
		ComponentName reader = new ComponentName(Activity_CardReader.DFLT_BizCardReader, Activity_CardReader.DFLT_BizCardReaderI);
		shadowOf(Screens.app().getPackageManager()).addActivityIfNotPresent(reader);
		// The filter lets intents for the still-image camera action with the default category
		// resolve to that activity.
		IntentFilter filter = new IntentFilter(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(Screens.app().getPackageManager()).addIntentFilterForActivity(reader, filter);
	}

	@Test
	public void aCardSavedInTheCardReaderOpensAsTheNewContact() throws Exception {
		Contacts.ROWS.clear();
		// Contact 7 exists before the reader runs; it must not be the one opened.
		Contacts.ROWS.add(new Object[]{7L, "0r7-old", "Old friend"});
		// The provider is registered under the contacts authority, so the card reader screen's
		// query reaches Contacts.query.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		installCardReader();
		Screens.Screen home = homeOption(R.string.label_tools_cardreader);
		Screens.Screen cards = Screens.openNext(home, Activity_CardReader.class);
		ShadowActivity.IntentForResult toReader = Screens.nextStarted(cards.activity);
		assertEquals(Activity_CardReader.DFLT_BizCardReader, toReader.intent.getPackage());
		// The reader is asked to finish once it saves, so it returns to this screen.
		assertTrue(toReader.intent.getBooleanExtra("finishActivityOnSaveCompleted", false));

		// Added after launch and before the result, as if the reader had just saved it; it becomes
		// the row Contacts.query returns.
		Contacts.ROWS.add(new Object[]{8L, "0r8-new", "Card holder"});
		shadowOf(cards.activity).receiveResult(toReader.intent, Activity.RESULT_OK, null);
		Intent shown = shadowOf(cards.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shown.getAction());
		// The contact URI is built from the newest row as contacts/lookup/<lookup key>/<id>:
		// lookup "0r8-new" and id 8 here.
		assertEquals(Uri.parse("content://com.android.contacts/contacts/lookup/0r8-new/8"), shown.getData());
		assertTrue(cards.activity.isFinishing());
	}

	@Test
	public void withoutTheCardReaderItsInstallIsOfferedAndNoCardOpensNothing() throws Exception {
		Intent intent = new Intent(Screens.app(), Activity_CardReader.class);
		Screens.Screen offer = Screens.open(intent);
		// Without the reader installed, nothing is launched; a dialog offers the install instead.
		assertNull(Screens.nextStarted(offer.activity));
		AlertDialog dialog = (AlertDialog) Screens.shownDialog(offer.activity);
		Screens.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		// Agreeing opens the store entry for the reader's package id.
		assertEquals(Uri.parse("market://details?id=" + Activity_CardReader.DFLT_BizCardReader), shadowOf(offer.activity).getNextStartedActivity().getData());
		assertTrue(offer.activity.isFinishing());
		// Drains the store intent so nothing from this screen remains queued.
		forgetStarted(offer.activity);
		Screens.close(offer);

		// The reader came back without saving a card: no contact is opened.
		Contacts.ROWS.clear();
		Contacts.ROWS.add(new Object[]{7L, "0r7-old", "Old friend"});
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		// Installed this time, so opening the screen launches the reader.
		installCardReader();
		Screens.Screen cards = Screens.open(intent);
		Intent toReader = Screens.nextStarted(cards.activity).intent;
		// Drains the reader launch, so the null check below sees only what the cancelled result
		// starts.
		forgetStarted(cards.activity);
		shadowOf(cards.activity).receiveResult(toReader, Activity.RESULT_CANCELED, null);
		// With the contacts list unchanged and the result cancelled, no contact view is started.
		assertNull(shadowOf(cards.activity).getNextStartedActivity());
		assertTrue(cards.activity.isFinishing());
	}
}
