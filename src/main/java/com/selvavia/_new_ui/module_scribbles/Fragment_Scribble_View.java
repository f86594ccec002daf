/*
 * Shows one scribble read-only in an EditText. If the record's METADATA holds the sheet marker, it
 * instead shows the sheet rows as a padded, colour-highlighted text table with colour filter
 * buttons. onCreateView inflates the layout, initView wires the widgets and creates the Scribbles
 * helper, and refresh leads to showContent, which loads the record and fills title, category,
 * reminder icon, attachment spans and search highlights. It then checks for shared copies waiting
 * to be sent. Editing and reminders go through startActivityForResult, and onActivityResult
 * reloads the record or saves the reminder. RECORD_ID and ForceEdit are the state these paths
 * share.
 */
package main.java.com.selvavia._new_ui.module_scribbles;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollScrollView;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.activities.common.Activity_DrawView;
import main.java.com.selvavia._new_ui.activities.common.Activity_Reminder;
import main.java.com.selvavia._new_ui.alarm_manager.NetworkChangeReceiver;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.SearchBar;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ColorPicker;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.GestureListener;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.database.Table_SharedScribbles;
import main.java.com.selvavia._new_ui.database.Table_Sheet;
import main.java.com.selvavia._new_ui.database.Table_SheetColumn;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.static_fx.ShareHelper;
import main.java.com.selvavia._new_ui.static_fx.StaticFxs;
import main.java.com.selvavia._new_ui.synced_sharing.AccountValidator;
import main.java.com.selvavia._new_ui.synced_sharing.Scribble_Activity_ShareSync;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;
import main.java.com.selvavia._new_ui.widget.Widget_Scribble;

public class Fragment_Scribble_View extends FragmentEx {
    View hvColorFilter;
    /**
     * ID of the scribble on screen; zero or less means none. showContent and onActivityResult set
     * it, and every menu and selection action reads it.
     */
    int RECORD_ID;
    EditText edContent;
    TextView tvTitle, tvCharCount, tvCatg;
    ImageButton imgReminder;
    FastScrollScrollView svContent;
    Scribbles scribbles;
    private GestureListener listener = null;
    /**
     * When true, showContent opens the editor instead of displaying the record. initView seeds it
     * from the "EDIT" argument, and onActivityResult clears it once an editor returns.
     */
    private boolean ForceEdit = false;

    public static Fragment_Scribble_View newInstance() {
        return newInstance(null);
    }

    /**
     * Adds the fragment ID and title resource to the given bundle, creating one when null. Any
     * extras the caller put there, such as ID, EDIT, SHEET or searchString, stay in the same
     * arguments bundle that the getArgument helpers later read.
     */
    public static Fragment_Scribble_View newInstance(Bundle bundle) {
        Fragment_Scribble_View fragment = new Fragment_Scribble_View();
        if (bundle == null) bundle = new Bundle();
        bundle.putInt("FRAGMENT_ID", 25);
        bundle.putInt("FRAGMENT_TITLE", R.string.label_module_scribbles);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before refresh, because showContent uses edContent, scribbles and
        // svContent, which are only assigned there.
        mRootView = inflater.inflate(R.layout.__fragment_scribble_view, container, false);
        initView();
        refresh();
        return mRootView;
    }

    @Override
    public void refresh() {
        // Both refresh variants reload through refreshData, so the ID always comes back from the
        // "ID" argument rather than the current RECORD_ID.
        super.refresh();
        refreshData();
    }

    @Override
    public void refresh(Bundle extra) {
        super.refresh(extra);
        refreshData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 214 is the request code updateReminder uses. On RESULT_OK the returned reminder string
        // is parsed and saved against RECORD_ID with type "S". The view reloads only if save
        // reports success.
        if (requestCode == 214) {
            if (resultCode == Activity.RESULT_OK) {
                Reminder rm = new Reminder(context, Db);
                rm.setString(data.getStringExtra("reminder"));
                if (rm.save(RECORD_ID, "S"))
                    showContent(RECORD_ID);
            }
        } else {
            // Any other request code, including the editors started by showContentEdit with 12,
            // may return an "ID" extra that replaces the current one. For example, an editor
            // returning ID 57 makes 57 the shown record; with no extra the old ID stays. If the
            // result is still 0, there is no record to show, so the host activity finishes.
            RECORD_ID = (data != null && data.hasExtra("ID")) ? data.getIntExtra("ID", RECORD_ID) : RECORD_ID;
            if (RECORD_ID == 0) {
                mListener.getMainActivity().finish();
            } else {
                // Cleared first, because otherwise showContent would see the EDIT flag again and
                // reopen the editor instead of showing the saved record.
                ForceEdit = false;
                showContent(RECORD_ID);
            }
        }
    }

    private void initView() {
        try {
            // The "EDIT" argument decides whether the first load opens the editor straight away.
            ForceEdit = getArgumentBoolean("EDIT", false);
            edContent = mRootView.findViewById(R.id.edContent);
            tvTitle = mRootView.findViewById(R.id.tvTitle);
            tvCharCount = mRootView.findViewById(R.id.tvCharCount);
            tvCatg = mRootView.findViewById(R.id.tvCatg);
            imgReminder = mRootView.findViewById(R.id.imgReminder);
            hvColorFilter = mRootView.findViewById(R.id.hvColorFilter);
            imgReminder.setOnClickListener(v -> updateReminder());
            tvCatg.setVisibility(View.VISIBLE);
            //Disable Keyboard on ContentEditText when reading a note.
            if (PermissionManager.is21()) {
                // setShowSoftInputOnFocus only exists from API level 21, which is why it sits
                // behind the version check.
                edContent.setShowSoftInputOnFocus(false);
            }
            edContent.setCursorVisible(false);
            //set Custom Selection Action Mode
            edContent.setCustomSelectionActionModeCallback(new CustomSelectionAction(edContent));
            // "S" is the record type string also passed to Reminder.open and Reminder.save, so the
            // helper and the reminders refer to the same kind of record.
            scribbles = new Scribbles(context, Db, "S");
            svContent = mRootView.findViewById(R.id.svContent);
            // The fast-scroll thumb is given a fixed 40 by 50 size with dynamic height turned off,
            // so it does not shrink on long scribbles.
            svContent.getFastScrollDelegate().setThumbDrawable(ContextCompat.getDrawable(context, R.drawable.scrollbar_handle_accelerated));
            svContent.getFastScrollDelegate().setThumbDynamicHeight(false);
            svContent.getFastScrollDelegate().setThumbSize(40, 50);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes 0 so showContent falls back to the "ID" argument. Any exception is printed and
     * swallowed, leaving the current screen as it is.
     */
    private void refreshData() {
        try {
            showContent(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the scribble with the given ID, falling back to the "ID" argument when it is not positive.
     *
     * @param recordID
     */
    private void showContent(int recordID) {
        // Cleared first, so a failed open or a redirect to another screen never leaves the
        // previous record's text visible.
        edContent.setText("");
        // A positive ID wins; otherwise the "ID" argument is used. For example, showContent(0)
        // with argument ID 42 loads 42, while showContent(7) loads 7 whatever the arguments say.
        RECORD_ID = (recordID > 0) ? recordID : getArgumentInt("ID", recordID);
        if (RECORD_ID > 0) {
            // When the record cannot be opened, the host restarts Activity_Scribble_View with the
            // same ID, SHEET and searchString extras (request 11) and finishes itself. The return
            // skips the rest of the load.
            if (!scribbles.openScribble(RECORD_ID)) {
                Bundle extra = new Bundle();
                extra.putInt("ID", RECORD_ID);
                extra.putBoolean("SHEET", getArgumentBoolean("SHEET", false));
                extra.putString("searchString", getArgumentString("searchString", ""));
                mListener.getMainActivity().startActivity(Activity_Scribble_View.class, 11, extra);
                mListener.getMainActivity().finish();
                return;
            }
            if (ForceEdit) {
                showContentEdit(RECORD_ID, -1);
            } else {
                //Filling edits with memo, title, category .....
                String memo = scribbles.record().getAsString("MEMO").trim();
                // The three trailing newlines leave blank space below the text. The character
                // count uses the trimmed memo, so this padding is not counted: memo "abc" shows "3
                // chars".
                edContent.setText(memo + "\n\n\n");
                tvCharCount.setText(memo.trim().length() + " chars");
                String title = scribbles.record().getAsString("TITLE");
                // A null title and the literal text "null" both fall back to the localized
                // no-title string; the category below follows the same rule.
                title = (title == null || title.equals("null")) ? Lang.getString(context, R.string.msg_no_title) : title;
                String catg = scribbles.record().getAsString("DESCRIPTION");
                catg = (catg == null || catg.equals("null")) ? Lang.getString(context, R.string.msg_no_category) : catg;
                tvTitle.setText(title);
                tvCatg.setText(catg);
                // The reminder icon is hidden when the reminder is disabled. When it is shown, the
                // blue image means the reminder has already fired and the red one means it has
                // not.
                imgReminder.setVisibility(!scribbles.reminder.enabled ? View.GONE : View.VISIBLE);
                imgReminder.setImageResource(scribbles.reminder.reminded ? R.drawable.__reminders_blue_144dp : R.drawable.__reminders_red_32dp);
                // Writes the LAST_VIEW column of the scribble row with this ID each time the
                // record is displayed.
                StaticFxs.updateLastView(Db, "scribble", "LAST_VIEW", "ID", RECORD_ID);
                // Order matters here. Attachment spans go over the memo text first,
                // loadFromSheetsIf may then replace the whole text for sheet records, and the
                // search highlights are applied to whatever text ends up in the view.
                Activity_DrawView.setSpans(context, edContent, scribbles.attachments.alAttachments, true);
                loadFromSheetsIf();
                showHighlights(edContent);
            }
            // Runs for both the display and the ForceEdit paths, but only when a record ID was
            // found.
            initUnsentCheck();
        } else {
            // Without an ID, a new entry is opened in the editor chosen by the SHEET argument.
            showContentEdit(0, -1);
        }
        // The scroll position is set to 33 pixels after every load.
        svContent.setScrollY(33);
    }

    /**
     * Turns the rows of a sheet-type record into a table in edContent and sets up the colour
     * filter strip. Records without the sheet marker are left untouched.
     */
    private void loadFromSheetsIf() {
        TypedArray colorList = null;
        try {
            // One slot per colour filter button, indexed like the pick_colors palette. Slot 0
            // stands for the "All" entry.
            boolean[] pickColorVisible = new boolean[8];
            int[] pickColorCounts = new int[8];
            for (int i = 0; i < 8; i++) {
                pickColorVisible[i] = false;
                pickColorCounts[i] = 0;
            }
            // The palette is obtained as a TypedArray so it can be matched against row colours;
            // the finally block recycles it.
            colorList = getResources().obtainTypedArray(R.array.pick_colors);
            if (scribbles.record() != null && TextUtils.equals(scribbles.record().getAsString("METADATA"), "xxxxx-sheet-meta-key-xxxxx")) {
                boolean showCol1 = true, showCol2 = true, showCol3 = true;
                int maxLengthCol1 = 0, maxLengthCol2 = 0, maxLengthCol3 = 0;
                Table_Sheet tsheet = new Table_Sheet(context, Db);
                Table_SheetColumn tsheetCol = new Table_SheetColumn(context, Db);
                ArrayList<Table_Sheet> alItems = tsheet.getAll(RECORD_ID);
                ArrayList<Table_SheetColumn> alColumns = tsheetCol.getAll(RECORD_ID);
                // If there are no rows or no columns, the method returns before changing any text,
                // so the plain memo stays on screen.
                if (alItems == null || alItems.size() == 0 || alColumns == null || alColumns.size() == 0) {
                    return;
                }
                SpannableStringBuilder sbItems = new SpannableStringBuilder();
                // Column visibility flags are taken by COL_ID 0, 1 or 2; any other COL_ID is
                // ignored.
                for (Table_SheetColumn ti : alColumns) {
                    switch (ti.COL_ID) {
                        case 0:
                            showCol1 = ti.COL_VISIBLE;
                            maxLengthCol1 = ti.COL_NAME.length();
                            break;
                        case 1:
                            showCol2 = ti.COL_VISIBLE;
                            maxLengthCol2 = ti.COL_NAME.length();
                            break;
                        case 2:
                            showCol3 = ti.COL_VISIBLE;
                            maxLengthCol3 = ti.COL_NAME.length();
                            break;
                    }
                }
                for (Table_Sheet ti : alItems) {
                    if (!ti.isEmpty()) {
                        maxLengthCol1 = Math.max(maxLengthCol1, ti.COL1.length());
                        maxLengthCol2 = Math.max(maxLengthCol2, ti.COL2.length());
                        maxLengthCol3 = Math.max(maxLengthCol3, ti.COL3.length());
                    }
                }
                // The header line lists the names of the visible columns in list order, each
                // padded through spaceFilledEx with 4.
                for (Table_SheetColumn ti : alColumns) {
                    if (!ti.COL_VISIBLE) continue;
                    switch (ti.COL_ID) {
                        case 0:
                            sbItems.append(Table_Sheet.spaceFilledEx(ti.COL_NAME, 4));
                            break;
                        case 1:
                            sbItems.append(Table_Sheet.spaceFilledEx(ti.COL_NAME, 4));
                            break;
                        case 2:
                            sbItems.append(Table_Sheet.spaceFilledEx(ti.COL_NAME, 4));
                            break;
                    }
                }
                sbItems.append("\r\n");
                boolean hasColorFilter = false;
                boolean plainText = false;
                // The share state of the sheet decides whether edited rows get the "*" marker.
                AccountValidator.SharedInfo sharedInfo = Activity_Sheet.getShareInfo(context, Db, RECORD_ID);
                int length = alItems.size();
                for (int i = 0; i < length; i++) {
                    Table_Sheet ti = alItems.get(i);
                    if (ti.isEmpty()) continue;
                    // Numbering uses the list position, so skipped empty rows leave gaps. If row 2
                    // is empty, the table reads "1." then "3.".
                    String rText = (i + 1) + ". ";
                    // A row gets "* " only when ITEM_EDITED is 1 and the sheet is shared with a
                    // positive share status.
                    if (alItems.get(i).ITEM_EDITED == 1 && sharedInfo != null && sharedInfo.isShared && sharedInfo.shareStatus > 0) {
                        rText += "* ";
                    }
                    // Cells are always laid out in COL1, COL2, COL3 order, each included only if
                    // its column is visible.
                    rText += (showCol1) ? Table_Sheet.spaceFilledEx(ti.COL1, 4) : "";
                    rText += (showCol2) ? Table_Sheet.spaceFilledEx(ti.COL2, 4) : "";
                    rText += (showCol3) ? Table_Sheet.spaceFilledEx(ti.COL3, 4) : "";
                    plainText = false;
                    int intColor = ti.COL_COLOR;
                    // A row counts as uncoloured when its colour is 0, -1, the resolved white
                    // colour, or the raw white resource ID. Such rows are appended without spans.
                    if (intColor == 0 || intColor == -1 || intColor == context.getResources().getColor(R.color.white) || intColor == R.color.white) {
                        plainText = true;
                        sbItems.append(rText);
                    } else {
                        SpannableString spanText = new SpannableString(rText);
                        // A coloured row gets the colour as background over its whole text, and
                        // ColorPicker's contrast colour as foreground so the text stays readable.
                        spanText.setSpan(new ForegroundColorSpan(ColorPicker.getContrastColor(intColor)), 0, rText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanText.setSpan(new BackgroundColorSpan(intColor), 0, rText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        sbItems.append(spanText);
                    }
                    sbItems.append("\n\n");
                    // An uncoloured row only makes slot 0 visible. A coloured row increments the
                    // count and visibility of every palette entry equal to its colour.
                    // hasColorFilter turns true once a match at an index above 0 is found and
                    // stays true.
                    if (plainText) {
                        pickColorVisible[0] = true; //show all option
                    } else {
                        for (int iColor = 0; iColor < colorList.length(); iColor++) {
                            if (colorList.getColor(iColor, 0) == intColor) {
                                pickColorCounts[iColor]++;
                                pickColorVisible[iColor] = true;
                                hasColorFilter = (hasColorFilter) ? hasColorFilter : iColor > 0;
                            }
                        }
                    }
                }
                // The trailing blank lines give the table the same bottom padding as a plain memo.
                sbItems.append("\n\n\n");
                edContent.setText(sbItems);
                String[] arrColrRemark = context.getResources().getStringArray(R.array.pick_colors_remarks);
                String[] arrColrNames = context.getResources().getStringArray(R.array.pick_colors_names);
                // The filter strip appears only when at least one row matched a palette colour
                // other than the first.
                hvColorFilter.setVisibility(hasColorFilter ? View.VISIBLE : View.GONE);
                // Palette indexes 0 to 7 map to buttons btnColorFilter0 to 7. A longer palette
                // would have no buttons for its extra entries, and the null check skips them.
                for (int iColor = 0; iColor < colorList.length(); iColor++) {
                    int intColor = colorList.getColor(iColor, 0);
                    Button btnColorFilter = null;
                    switch (iColor) {
                        case 0:
                            btnColorFilter = mRootView.findViewById(R.id.btnColorFilter0);
                            break;
                        case 1:
                            btnColorFilter = mRootView.findViewById(R.id.btnColorFilter1);
                            break;
                        case 2:
                            btnColorFilter = mRootView.findViewById(R.id.btnColorFilter2);
                            break;
                        case 3:
                            btnColorFilter = mRootView.findViewById(R.id.btnColorFilter3);
                            break;
                        case 4:
                            btnColorFilter = mRootView.findViewById(R.id.btnColorFilter4);
                            break;
                        case 5:
                            btnColorFilter = mRootView.findViewById(R.id.btnColorFilter5);
                            break;
                        case 6:
                            btnColorFilter = mRootView.findViewById(R.id.btnColorFilter6);
                            break;
                        case 7:
                            btnColorFilter = mRootView.findViewById(R.id.btnColorFilter7);
                            break;
                    }
                    if (btnColorFilter != null) {
                        // The label comes from the preference "CPR_" plus the colour, defaulting
                        // to that colour's remark. Index 0 is always "All", and a label equal to
                        // "remark" is replaced by the colour name. A count is appended for used
                        // colours, for example "Work(3)".
                        String text = Pref.init(context).getString("CPR_" + intColor, arrColrRemark[iColor]);
                        text = (iColor == 0) ? "All" : text;
                        text = TextUtils.equals("remark", text) ? arrColrNames[iColor] : text;
                        text = text + (iColor > 0 && pickColorCounts[iColor] > 0 ? "(" + pickColorCounts[iColor] + ")" : "");
                        btnColorFilter.setBackgroundColor(intColor);
                        btnColorFilter.setText(text);
                        btnColorFilter.setTextColor(ColorPicker.getContrastColor(intColor));
                        // Only buttons above index 0 whose colour was found in some row are shown,
                        // so the "All" button stays hidden here.
                        btnColorFilter.setVisibility(pickColorVisible[iColor] && iColor > 0 ? View.VISIBLE : View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Recycled in finally so the TypedArray is also released after the early return or an
            // exception.
            if (colorList != null) colorList.recycle();
        }
    }

    //region Unsent check
    private void initUnsentCheck() {
        try {
            // Starts network processing and validates sync for this scribble before the local
            // share table is queried.
            NetworkChangeReceiver.process(context);
            Scribble_Activity_ShareSync.validateSyncScribbles(RECORD_ID, context);
            LinearLayout llUnsentScribble = mRootView.findViewById(R.id.llUnsentScribble);
            Button btnSendToServer = mRootView.findViewById(R.id.btnSendToServer);
            Button btnSendToServerCancel = mRootView.findViewById(R.id.btnSendToServerCancel);
            // The unsent banner is hidden by default and shown only when shared rows for this
            // scribble have SENT set to 'D'.
            llUnsentScribble.setVisibility(View.GONE);
            if (RECORD_ID > 0) {
                Table_SharedScribbles table = new Table_SharedScribbles(context, Db);
                ArrayList<Table_SharedScribbles> alShScr = table.getAll(" AND SCRIBBLE_ID='" + RECORD_ID + "'  AND SENT='D' ");
                if (alShScr != null && alShScr.size() > 0) {
                    llUnsentScribble.setVisibility(View.VISIBLE);
                    // Send marks each pending row ISSENT "P" with the current timestamp and saves
                    // it through set. It then clears PROCESSING_IN_SC_BG so process runs again,
                    // and refresh reloads the record and reruns this check.
                    btnSendToServer.setOnClickListener(v -> {
                        try {
                            llUnsentScribble.setVisibility(View.GONE);
                            for (Table_SharedScribbles tssc : alShScr) {
                                tssc.ISSENT = "P";
                                tssc.LAST_SENT = DateUtils.getDateTimeStr();
                                tssc.set();
                            }
                            NetworkChangeReceiver.PROCESSING_IN_SC_BG = false;
                            NetworkChangeReceiver.process(context);
                            refresh();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    // Cancel only hides the banner and leaves the rows unchanged, so the banner
                    // comes back on the next refresh.
                    btnSendToServerCancel.setOnClickListener(v -> llUnsentScribble.setVisibility(View.GONE));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //endregion

    private void showHighlights(EditText edView) {
        // A non-empty "searchString" argument opens the search bar and highlights its matches;
        // otherwise any search is cleared and the bar hidden. The callback puts the attachment
        // spans back when the search bar requests it.
        String searchStr = getArgumentString("searchString", "").trim();
        SearchBar sBar = new SearchBar(context, getActivity(), mRootView, edView, true, () ->
                Activity_DrawView.setSpans(context, edView, scribbles.attachments.alAttachments, true));
        if (!searchStr.equals("")) {
            sBar.show(false);
            sBar.search(searchStr);
        } else {
            sBar.clearSearch();
            sBar.hide();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cancel:
                mListener.getMainActivity().onBackPressed();
                break;
            case R.id.action_search:
                Activity_QuickSearch.showSearchWindow(context, "");
                break;
            case R.id.action_delete:
                // After deletion the callback finishes the host and forces a scribble widget
                // update.
                scribbles.deleteScribble(RECORD_ID, new Runnable() {
                    @Override
                    public void run() {
                        mListener.getMainActivity().finish();
                        Widget_Scribble.updateForced(getActivity());
                    }
                });
                break;
            case R.id.action_copy:
                ShareHelper.copy(context, edContent.getText().toString(), "JOHNNYSAPP_SCRIBBLE");
                break;
            case R.id.action_share:
                ShareHelper.shareVia(getActivity(), edContent.getText().toString(), 5);
                break;
            case R.id.action_share_recent:
                ShareHelper.shareVia(getActivity(), edContent.getText().toString(), 1);
                break;
            case R.id.action_useNumbers:
                // Up to 10 numbers are pulled from the visible text. One number goes straight to
                // the call or SMS prompt, several open a chooser, and none does nothing.
                ArrayList<ContentValues> alContacts = CommunicationUtils.extractNumbers(edContent.getText().toString(), 10);
                if (alContacts.size() > 0) {
                    if (alContacts.size() == 1) {
                        CommunicationUtils.promptCallSMS(context, 0, alContacts.get(0).getAsString("name"),
                                alContacts.get(0).getAsString("number"), false, false, alContacts,
                                false, null);
                    } else {
                        CommunicationUtils.showMoreNumbers(context, alContacts, false,
                                false, null);
                    }
                }
                break;
            case R.id.action_synched_sharing:
                ShareHelper.shareSyncScribble(getActivity(), RECORD_ID);
                break;
            case R.id.action_find_text:
                // Toggles a search bar over edContent. Opening it clears the previous search
                // first, and its callback puts the attachment spans back.
                SearchBar sBar = new SearchBar(context, getActivity(), mRootView, edContent, true, new Runnable() {
                    @Override
                    public void run() {
                        Activity_DrawView.setSpans(context, edContent, scribbles.attachments.alAttachments, true);
                    }
                });
                if (sBar.visible()) sBar.hide();
                else {
                    sBar.clearSearch();
                    sBar.show(true);
                }
                break;
            case R.id.action_edit:
                showContentEdit(RECORD_ID, -1);
                break;
        }
        // The superclass result is returned for every item, handled here or not.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the sheet or scribble editor; a non-positive ID opens a new entry.
     *
     * @param ID
     */
    private void showContentEdit(int ID, int startPos) {
        if (ID > 0) {
            // Opens the record if it is not loaded yet, so the sheet-marker check below has
            // something to read.
            if (scribbles.record() == null) {
                scribbles.openScribble(ID);
            }
            // Sheet records go to Activity_Sheet without a start position. Other records go to the
            // scribble editor with startPos, which is -1 from the menu or the selection start from
            // the action mode. Both start through the host with request code 12.
            if (scribbles.record() != null && TextUtils.equals(scribbles.record().getAsString("METADATA"), "xxxxx-sheet-meta-key-xxxxx")) {
                Intent intent = new Intent(context, Activity_Sheet.class);
                intent.putExtra("ID", ID);
                mListener.getMainActivity().startActivityForResult(intent, 12);
            } else {
                Intent intent = new Intent(context, Activity_Scribble_Entry.class);
                intent.putExtra("ID", ID);
                intent.putExtra("startPos", startPos);
                mListener.getMainActivity().startActivityForResult(intent, 12);
            }
        } else {
            // For a new entry there is no record to inspect, so the "SHEET" argument picks which
            // editor opens.
            Intent intent = new Intent(context, (getArgumentBoolean("SHEET", false)) ? Activity_Sheet.class : Activity_Scribble_Entry.class);
            intent.putExtra("ID", 0);
            intent.putExtra("startPos", startPos);
            mListener.getMainActivity().startActivityForResult(intent, 12);
        }
    }

    /**
     * Loads the current reminder for RECORD_ID with type "S" and hands its string form to the
     * reminder screen. The result comes back under request code 214, which onActivityResult saves.
     */
    private void updateReminder() {
        Reminder rm = new Reminder(context, Db);
        rm.open(RECORD_ID, "S");
        Intent intent = new Intent(context, Activity_Reminder.class);
        intent.putExtra("reminder", rm.getString());
        startActivityForResult(intent, 214);
    }

    /**
     * Replaces the text-selection menu with the app's own actions, each applied to the text
     * selected in the read-only view.
     */
    class CustomSelectionAction implements ActionMode.Callback {
        EditText editText;

        public CustomSelectionAction(EditText edText) {
            editText = edText;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.ja_newentry_actionbar, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Remove our own "Share" option when the system one is present
            if (menu.findItem(android.R.id.shareText) != null) {
                menu.removeItem(R.id.action_share);
            }

            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // A missing selection reports -1, so both ends are clamped to 0, and the substring
            // uses the smaller end first so backward selections work. A selection from 10 back to
            // 4 yields substring(4, 10). The editor receives the clamped selection start.
            int min = Math.max(editText.getSelectionStart(), 0);
            int max = Math.max(editText.getSelectionEnd(), 0);
            String selectedText = editText.getText().toString().substring(Math.min(min, max), Math.max(min, max));
            switch (item.getItemId()) {
                case R.id.action_edit:
                    showContentEdit(RECORD_ID, min);
                    break;
                case R.id.action_mail:
                    // Intent Send to Email
                    Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
                    email.putExtra(Intent.EXTRA_TEXT, selectedText);
                    startActivity(email);
                    break;
                case R.id.action_msg:
                    // Intent Send to Message
                    Intent sms = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
                    sms.putExtra("sms_body", selectedText);
                    startActivity(sms);
                    break;
                case R.id.action_scrhcontact:
                    // Contacts matching the selected text come back grouped per contact. One
                    // contact with several numbers opens a number chooser, one with a single
                    // number prompts call or SMS, several contacts open a contact list, and no
                    // match shows a toast.
                    ArrayList<ArrayList<ContentValues>> alContacts = CommunicationUtils.searchContact(context, selectedText);
                    if (alContacts.size() > 0) {
                        if (alContacts.size() == 1) {
                            if (alContacts.get(0).size() > 1) {
                                CommunicationUtils.showMoreNumbers(context, alContacts.get(0), true, false,
                                        null);
                            } else {
                                CommunicationUtils.promptCallSMS(context, 0, alContacts.get(0).get(0).getAsString("name"),
                                        alContacts.get(0).get(0).getAsString("number"), false, true, alContacts.get(0),
                                        false, null);
                            }
                        } else {
                            CommunicationUtils.ShowSearchContacts(context, alContacts, null);
                        }
                    } else {
                        MsgHelper.ToastIt(context, Lang.getString(context, R.string.msg_no_result_found));
                    }
                    break;
                case R.id.action_share:
                    ShareHelper.shareVia(getActivity(), selectedText, 5);
                    break;
                case R.id.action_share_recent:
                    ShareHelper.shareVia(getActivity(), selectedText, 1);
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

    }
}
