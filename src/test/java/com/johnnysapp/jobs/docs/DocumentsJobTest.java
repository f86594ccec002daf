/*
 * Tests the documents module from scan to stored record. installScanner makes the scanner package
 * known to the package manager, page writes JPEG pages, and scanned answers the scan screen's
 * started intent with a page path. The scan screen turns two pages into a PDF and a single page
 * into a copied image, then passes the path to the document entry screen in EXTRA_TEXT, which
 * saves a media_documents row of type 'D'. Other tests seed rows with document and cover read-only
 * opening, editing, deletion from the list, the keyword picker and saving a shelf location on
 * back.
 */
package com.johnnysapp.jobs.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import main.java.com.selvavia._new_ui.activities.common.Activity_ShowImage;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.TagEditText;
import main.java.com.selvavia._new_ui.module_documents.Activity_DocumentScan;
import main.java.com.selvavia._new_ui.module_documents.Activity_Document_Entry;
import main.java.com.selvavia._new_ui.module_documents.Activity_Keyword_Selection;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/** Document scanning into a PDF or an image, and the document records it makes. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsJobTest {

	/**
	 * Package the scan screen must target. When it is not installed, the camera button shows an
	 * install prompt instead of starting anything.
	 */
	private static final String SCANNER = "com.atoz.scanlibrary";

	@Before
	public void setUp() {
		Screens.reset();
		// Storage permissions are granted up front so the scan and entry screens can read and
		// write the page files.
		shadowOf(Screens.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/**
	 * Registers a PackageInfo for the scanner with no activities, which is enough for the scan
	 * screen to treat the scanner as installed.
	 */
	private static void installScanner() {
		PackageInfo info = new PackageInfo();
		info.packageName = SCANNER;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = SCANNER;
		shadowOf(Screens.app().getPackageManager()).installPackage(info);
	}

	/** A w x h JPEG, as the scanner app writes a page. */
	private static File page(String name, int w, int h) throws Exception {
		// Pages are written to the external cache directory. The second test shows the scan screen
		// deletes them once a single page has been copied.
		File file = new File(Screens.app().getExternalCacheDir(), name);
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/**
	 * Takes the next intent the scan screen started, checks that it targets the scanner, and
	 * replies RESULT_OK with the page path in EXTRA_TEXT.
	 */
	private static void scanned(Screens.Screen scan, File page) {
		ShadowActivity.IntentForResult toScanner = Screens.nextStarted(scan.activity);
		assertEquals(SCANNER, toScanner.intent.getComponent().getPackageName());
		shadowOf(scan.activity).receiveResult(toScanner.intent, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_TEXT, page.getPath()));
		Screens.settle();
	}

	private static String text(String sql, String... args) {
		// Returns one value from the query, or null when no row matches; the deletion checks rely
		// on the null.
		return Screens.text(ActivityEx.Db, sql, args);
	}

	@Test
	public void twoScannedPagesBecomeOnePdfStoredAsADocument() throws Exception {
		installScanner();
		// DOCS_TRACKING resolves to the documents list activity, whose add action opens the scan
		// screen.
		Screens.Screen docs = Screens.open(Screens.intent(Modules.getActivity(Modules.DOCS_TRACKING)));
		Screens.menu(docs, R.id.action_add);
		Screens.Screen scan = Screens.openNext(docs, Activity_DocumentScan.class);

		Screens.click(scan.activity.findViewById(R.id.btnChooseCamera));
		scanned(scan, page("p1.jpg", 200, 300));
		// After the first page, position 1 of the pages list is tapped and the camera is used
		// again to add the second page.
		Screens.tapRow((RecyclerView) scan.activity.findViewById(R.id.rvImagesList), 1);
		Screens.click(scan.activity.findViewById(R.id.btnChooseCamera));
		scanned(scan, page("p2.jpg", 300, 200));
		Screens.click(scan.activity.findViewById(R.id.btnContinue));

		Screens.Screen entry = Screens.openNext(scan, Activity_Document_Entry.class);
		// The scan screen passes the written file's path to the entry screen in EXTRA_TEXT; with
		// two pages the file is a PDF.
		String pdf = entry.intent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(pdf, pdf.endsWith(".pdf"));
		Screens.type(entry, R.id.edMediaName, "Tax return");
		Screens.type(entry, R.id.edKeywords, "tax,2024");
		Screens.menu(entry, R.id.action_save);
		Screens.close(entry);
		Screens.close(scan);

		assertEquals(pdf, text("SELECT MEDIA_PATH FROM media_documents WHERE MEDIA_TYPE='D' AND MEDIA_NAME='Tax return' AND MEDIA_KEYS='tax,2024'"));
		// ISO-8859-1 maps each byte to one char, so the PDF's binary content can be searched as
		// text without decoding errors.
		String written = new String(Files.readAllBytes(new File(pdf).toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(written.startsWith("%PDF-"));
		// One page per scanned page, each the size of its image.
		assertTrue(written.contains("/Count 2 "));
		// Pages of 200 x 300 and 300 x 200 give MediaBoxes of exactly those sizes, so each page
		// keeps its image's orientation.
		assertTrue(written.contains("/MediaBox [0 0 200 300]") && written.contains("/MediaBox [0 0 300 200]"));
		// Once the entry screen closes, the list screen shows the new record's name.
		assertTrue(Screens.texts(docs.activity).toString(), Screens.texts(docs.activity).contains("Tax return"));
	}

	@Test
	public void theScanScreenOffersTheScannerKeepsItsChooserAndCopiesASinglePage() throws Exception {
		Intent intent = new Intent(Screens.app(), Activity_DocumentScan.class);
		Screens.Screen scan = Screens.open(intent);
		Screens.click(scan.activity.findViewById(R.id.btnChooseCamera));
		// With no scanner installed, the camera button starts nothing and shows the install prompt
		// instead.
		assertNull("no scanner app, nothing to start", Screens.nextStarted(scan.activity));
		assertTrue(Screens.texts(scan.activity).contains("Install JohnnysApp Document Scanner?"));
		Screens.close(scan);

		installScanner();
		scan = Screens.open(intent);
		Screens.click(scan.activity.findViewById(R.id.btnChooseMedia));
		ShadowActivity.IntentForResult toScanner = Screens.nextStarted(scan.activity);
		// The media button asks the system to open a document. Cancelling leaves the chooser
		// visible and the scan screen open.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, toScanner.intent.getAction());
		shadowOf(scan.activity).receiveResult(toScanner.intent, Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, scan.activity.findViewById(R.id.rlChooseAction).getVisibility());
		assertFalse(scan.activity.isFinishing());

		Screens.click(scan.activity.findViewById(R.id.btnChooseCamera));
		File first = page("p1.jpg", 200, 300);
		scanned(scan, first);
		Screens.tapRow((RecyclerView) scan.activity.findViewById(R.id.rvImagesList), 1);
		Screens.click(scan.activity.findViewById(R.id.btnChooseCamera));
		File second = page("p2.jpg", 300, 200);
		scanned(scan, second);
		// Once a page has been added, the document button is hidden.
		assertEquals(View.GONE, scan.activity.findViewById(R.id.btnChooseDocument).getVisibility());
		ViewGroup.LayoutParams tile = ((RecyclerView) scan.activity.findViewById(R.id.rvImagesList)).findViewHolderForAdapterPosition(0).itemView.getLayoutParams();
		// Page tiles are square and non-empty, whatever the shape of the page itself.
		assertTrue("a page is a square tile", tile.width > 0 && tile.width == tile.height);

		// The first page, opened and deleted in the image viewer, leaves the list.
		deleteFirstPage(scan);

		Screens.click(scan.activity.findViewById(R.id.btnContinue));
		Screens.Screen entry = Screens.openNext(scan, Activity_Document_Entry.class);
		// With one page left, that page is copied into DIR_IMAGES under its own name, here p2.jpg,
		// and the copy's path goes to the entry screen. Equal lengths show that every byte was
		// copied.
		File copy = new File(DirHelper.DIR_IMAGES, "p2.jpg");
		assertEquals(copy.getPath(), entry.intent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(second.length(), copy.length());
		Screens.close(entry);
		Screens.close(scan);
		// Closing the screens removes the cached page but keeps the copy.
		assertFalse("the scanned pages are temporary", second.exists());
		assertTrue(copy.exists());
	}

	/**
	 * Inserts a stored document of type 'D' that points at file, with a fixed TIME and LAST_TIME.
	 * It returns the new row id, which tests pass back as the ID extra cast to int.
	 */
	private static long document(String name, String keys, File file) {
		ContentValues row = new ContentValues();
		row.put("MEDIA_NAME", name);
		row.put("MEDIA_PATH", file.getPath());
		row.put("MEDIA_DESCRIPTION", "");
		row.put("MEDIA_KEYS", keys);
		row.put("MEDIA_TYPE", "D");
		row.put("MTYPE", "application");
		row.put("TIME", "2024-03-01 09:00:00");
		row.put("LAST_TIME", "2024-03-01 09:00:00");
		return ActivityEx.createDb(Screens.app()).insert("media_documents", "ID", row);
	}

	@Test
	public void aStoredDocumentOpensReadOnlyIsEditedAndDeletedFromTheList() throws Exception {
		File lease = page("lease.jpg", 40, 60);
		long id = document("Lease", "home", lease);
		Screens.Screen docs = Screens.open(Screens.intent(Modules.getActivity(Modules.DOCS_TRACKING)));
		RecyclerView list = docs.activity.findViewById(R.id.rvMedia);
		// Tapping a row opens the entry screen read-only, so the name field cannot take focus in
		// touch mode.
		Screens.tapRow(list, 0);
		Screens.Screen entry = Screens.openNext(docs, Activity_Document_Entry.class);
		EditText name = entry.activity.findViewById(R.id.edMediaName);
		assertFalse("read-only", name.isFocusableInTouchMode());
		// Open views the file through the app's own content provider authority rather than by a
		// file path.
		Screens.click(entry.activity.findViewById(R.id.btnOpenMedia));
		Intent opened = shadowOf(entry.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("com.johnnysapp.provider", opened.getData().getAuthority());

		Screens.menu(entry, R.id.action_edit);
		// A name of a single space counts as empty: save keeps the screen open and shows the
		// toast.
		name.setText(" ");
		Screens.menu(entry, R.id.action_save);
		assertFalse("a nameless document is not saved", entry.activity.isFinishing());
		assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
		name.setText("Flat lease");
		Screens.type(entry, R.id.edDescription, "signed in March");
		Screens.menu(entry, R.id.action_save);
		Screens.close(entry);
		// Editing changes the name and description but keeps MEDIA_PATH and the original TIME.
		assertEquals("Flat lease|signed in March|" + lease.getPath() + "|2024-03-01 09:00:00",
				text("SELECT MEDIA_NAME||'|'||MEDIA_DESCRIPTION||'|'||MEDIA_PATH||'|'||TIME FROM media_documents WHERE ID=?", String.valueOf(id)));
		assertTrue(Screens.texts(docs.activity).contains("Flat lease"));

		// A long press on the first row raises a dialog; item 1 leads to a confirmation, and the
		// positive answer deletes the row.
		Screens.laidOut(list).findViewHolderForAdapterPosition(0).itemView.performLongClick();
		Screens.settle();
		shadowOf((AlertDialog) Screens.shownDialog(docs.activity)).clickOnItem(1);
		Screens.settle();
		Screens.answer(docs, DialogInterface.BUTTON_POSITIVE);
		assertNull(text("SELECT ID FROM media_documents WHERE ID=?", String.valueOf(id)));
		// With no documents left the list gives way to the module's usage message.
		assertEquals(View.GONE, docs.activity.findViewById(R.id.rvMedia).getVisibility());
		assertEquals(View.VISIBLE, docs.activity.findViewById(R.id.llWebViewMessage).getVisibility());
	}

	@Test
	public void keywordsArePickedFromThoseOfOtherDocumentsOrAdded() throws Exception {
		// The keywords of this other document, car and Insurance, become the candidates the picker
		// offers.
		document("Insurance", "car,Insurance", page("ins.jpg", 40, 60));
		Intent intent = new Intent(Screens.app(), Activity_Document_Entry.class).putExtra(Intent.EXTRA_TEXT, page("bill.jpg", 40, 60).getPath());
		Screens.Screen entry = Screens.open(intent);
		TagEditText keywords = entry.activity.findViewById(R.id.edKeywords);
		keywords.setText("bills");
		// An ACTION_UP 2 px inside the right edge of the keywords field, with no ACTION_DOWN
		// before it, opens the keyword picker.
		float x = keywords.getRight() - 2;
		long now = SystemClock.uptimeMillis();
		keywords.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
		Screens.Screen selection = Screens.openNext(entry, Activity_Keyword_Selection.class);

		RecyclerView offered = Screens.laidOut(selection.activity.findViewById(R.id.rvKeywords));
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < offered.getChildCount(); i++) {
			CheckedTextView item = (CheckedTextView) offered.getChildAt(i).findViewById(android.R.id.text1);
			shown.append(item.isChecked() ? "+" : "-").append(item.getText()).append(' ');
		}
		// Keywords are offered lowercased, in the order bills, car, insurance. Those already in
		// the field are checked: + marks a checked keyword and - an unchecked one.
		assertEquals("+bills -car -insurance ", shown.toString());
		// Child 2 is insurance, which this click checks.
		Screens.click(offered.getChildAt(2));
		Screens.type(selection, R.id.edKeyword, "Water");
		// Typing Water and saving it adds a new keyword; btnAction2 returns the checked set to the
		// field.
		Screens.click(selection.activity.findViewById(R.id.btnSaveCurrent));
		Screens.click(selection.activity.findViewById(R.id.btnAction2));
		Screens.close(selection);

		// The field gets the keywords joined with a trailing comma, Water first and then bills and
		// insurance, and MEDIA_KEYS stores that text unchanged.
		assertEquals("Water,bills,insurance,", keywords.getText().toString());
		Screens.type(entry, R.id.edMediaName, "Water bill");
		Screens.menu(entry, R.id.action_save);
		assertEquals("Water,bills,insurance,", text("SELECT MEDIA_KEYS FROM media_documents WHERE MEDIA_NAME='Water bill'"));
	}

	@Test
	public void continueAfterTheOnlyPageIsDeletedStaysOnTheScanScreen() throws Exception {
		installScanner();
		Screens.Screen scan = Screens.open(new Intent(Screens.app(), Activity_DocumentScan.class));
		Screens.click(scan.activity.findViewById(R.id.btnChooseCamera));
		scanned(scan, page("p1.jpg", 200, 300));
		deleteFirstPage(scan);

		Screens.click(scan.activity.findViewById(R.id.btnContinue));
		// With no page left, continue starts nothing and the scan screen stays open.
		assertNull("no page, no document", Screens.nextStarted(scan.activity));
		assertFalse(scan.activity.isFinishing());
	}

	/** Opens the first page in the image viewer and deletes it there. */
	private static void deleteFirstPage(Screens.Screen scan) throws Exception {
		// Position 0 is the first page's tile; the delete must be confirmed in the viewer's
		// dialog.
		Screens.tapRow((RecyclerView) scan.activity.findViewById(R.id.rvImagesList), 0);
		Screens.Screen viewer = Screens.openNext(scan, Activity_ShowImage.class);
		Screens.click(viewer.activity.findViewById(R.id.imgBtnDelete));
		Screens.answer(viewer, DialogInterface.BUTTON_POSITIVE);
		Screens.close(viewer);
	}

	@Test
	public void aKeywordTypedInAnotherCaseSelectsTheListedOne() throws Exception {
		document("Insurance", "car,Insurance", page("ins.jpg", 40, 60));
		Screens.Screen selection = Screens.open(new Intent(Screens.app(), Activity_Keyword_Selection.class).putExtra(Intent.EXTRA_TEXT, "bills"));
		// "Car" matches the listed car whatever its case, so the result holds car after bills from
		// EXTRA_TEXT, not a second Car.
		Screens.type(selection, R.id.edKeyword, "Car");
		Screens.click(selection.activity.findViewById(R.id.btnSaveCurrent));
		Screens.click(selection.activity.findViewById(R.id.btnAction2));
		assertEquals("bills,car,", shadowOf(selection.activity).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aShelfTypedAloneIsOfferedForSavingOnBack() throws Exception {
		long id = document("Lease", "home", page("lease.jpg", 40, 60));
		Screens.Screen entry = Screens.open(new Intent(Screens.app(), Activity_Document_Entry.class).putExtra("ID", (int) id));
		Screens.menu(entry, R.id.action_edit);
		// Only the shelf location is changed. Pressing back then asks whether to save, and the
		// positive answer writes PHY_LOC.
		Screens.type(entry, R.id.edPhysicalLocation, "Blue file, top shelf");
		entry.activity.onBackPressed();
		Screens.answer(entry, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Blue file, top shelf", text("SELECT PHY_LOC FROM media_documents WHERE ID=?", String.valueOf(id)));
	}
}
