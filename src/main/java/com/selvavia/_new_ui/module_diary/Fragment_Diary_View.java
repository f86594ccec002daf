/*
 * Shows one diary entry read-only and hands every change to a separate entry editor. refreshData
 * resolves the record ID from its argument or from the fragment arguments. It loads the entry
 * through a Scribbles instance of type "D", fills the text and a dated title, then applies
 * attachment spans and any search highlight. Without a loadable record, or when the EDIT argument
 * is set, it opens the editor instead. onActivityResult reloads with the editor's returned ID or
 * saves a reminder, so RECORD_ID and ForceEdit are state shared across these paths, while the
 * options menu and a selection action mode route the text to deletion, search, calls, contacts,
 * sharing, mail and SMS.
 */
package main.java.com.selvavia._new_ui.module_diary;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollScrollView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import main.java.com.selvavia._new_ui.activities.common.Activity_DrawView;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.SearchBar;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.GestureListener;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.data_security.Activity_DataSecurity;
import main.java.com.selvavia._new_ui.static_fx.Modules;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.static_fx.ShareHelper;
import main.java.com.selvavia._new_ui.static_fx.StaticFxs;
import main.java.com.selvavia._new_ui.widget.Widget_Scribble;

public class Fragment_Diary_View extends FragmentEx {

    TextView tvTitle;
    EditText edContent;
    FastScrollScrollView svContent;

    Scribbles scribbles;
    private GestureListener listener = null;

    /**
     * Read from the EDIT argument in initView; while true, refreshData sends a loadable entry
     * straight to the editor instead of showing it. It is cleared when the editor returns, so the
     * following reload shows the entry rather than reopening the editor.
     */
    private boolean ForceEdit = false;

    public static Fragment_Diary_View newInstance() {
        return newInstance(null);
    }

    /**
     * A null bundle is replaced so the module ID and title can always be added; any ID, EDIT or
     * searchString entries the caller put in stay in the same bundle.
     */
    public static Fragment_Diary_View newInstance(Bundle args) {
        Fragment_Diary_View fragment = new Fragment_Diary_View();
        if (args == null)
            args = new Bundle();
        args.putInt("FRAGMENT_ID", Modules.DIARY);
        args.putInt("FRAGMENT_TITLE", R.string.label_module_diary);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before refresh, because refreshData uses edContent, scribbles and
        // svContent that initView sets up.
        mRootView = inflater.inflate(R.layout.__fragment_diary_view, container, false);
        initView();
        refresh();
        return mRootView;
    }


    @Override
    public void refresh() {
        super.refresh();
        // Passing 0 makes refreshData take the entry ID from the fragment arguments.
        refreshData(0);
    }

    @Override
    public void refresh(Bundle b) {
        super.refresh(b);
        refreshData(0);
    }

    /**
     * ID of the shown entry, with 0 meaning none; refreshData sets it and the editor's returned ID
     * replaces it.
     */
    int RECORD_ID;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {

        // Request 214 carries a reminder string, which is saved against the current entry with
        // type "S"; the view reloads only if that save succeeds.
        if (requestCode == 214) {
            if (resultCode == Activity.RESULT_OK) {
                Reminder reminder = new Reminder(context, Db);
                reminder.setString(returnIntent.getStringExtra("reminder"));
                if (reminder.save(RECORD_ID, "S"))
                    refreshData(RECORD_ID);
            }
        } else {
            // Any other request code, such as the 12 used by showContentEdit, counts as the editor
            // returning; with no intent the current ID is kept, and an ID of 0 closes the host
            // activity.
            if (returnIntent != null)
                RECORD_ID = returnIntent.getIntExtra("ID", RECORD_ID);

            if (RECORD_ID == 0) {
                mListener.getMainActivity().finish();
            } else {
                // The diary lock is checked again before reloading, so a locked diary closes the
                // host instead of showing content.
                if (!Activity_DataSecurity.diaryUnlocked(context)) {
                    mListener.getMainActivity().finish();
                    return;
                }
                ForceEdit = false;
                refreshData(RECORD_ID);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cancel:
                mListener.getMainActivity().finish();
                break;
            case R.id.action_delete:
                // Closing the host and refreshing the widget happen only inside the callback that
                // deleteScribble runs.
                scribbles.deleteScribble(RECORD_ID, new Runnable() {
                    @Override
                    public void run() {
                        mListener.getMainActivity().finish();
                        Widget_Scribble.updateForced(getActivity());

                    }
                });
                break;
            case R.id.action_edit:
                showContentEdit(RECORD_ID, -1);
                break;
            case R.id.action_find_text:
                // The callback re-applies attachment spans to the text; each press builds a new
                // bar and toggles it by its visible state.
                SearchBar searchBar = new SearchBar(context, getActivity(), mRootView, edContent, true, new Runnable() {
                    @Override
                    public void run() {
                        Activity_DrawView.setSpans(context, edContent, scribbles.attachments.alAttachments, true);
                    }
                });

                if (searchBar.visible()) {
                    searchBar.hide();
                } else {
                    searchBar.clearSearch();
                    searchBar.show(true);
                }
                break;
            case R.id.action_useNumbers:
                // Numbers found in the shown text decide the prompt: one goes straight to the call
                // or SMS prompt, several open a list, and none does nothing.
                ArrayList<ContentValues> numbers = CommunicationUtils.extractNumbers(edContent.getText().toString(), 10);
                if (numbers.size() > 0) {
                    if (numbers.size() == 1)
                        CommunicationUtils.promptCallSMS(context, 0, numbers.get(0).getAsString("name"), numbers.get(0).getAsString("number"), false, false, numbers, false, null);
                    else
                        CommunicationUtils.showMoreNumbers(context, numbers, false, false, null);
                }
                break;
        }
        // Every item, handled here or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void initView() {

        try {

            ForceEdit = getArgumentBoolean("EDIT", false);

            edContent = mRootView.findViewById(R.id.edContent);
            tvTitle = mRootView.findViewById(R.id.tvTitle);
            // Keyboard and cursor are suppressed so the text can be selected but not typed into;
            // where the is21 check fails, only the cursor is hidden.
            if (PermissionManager.is21())
                edContent.setShowSoftInputOnFocus(false);
            edContent.setCursorVisible(false);

            // Selecting text opens CustomSelectionAction's menu instead of the default one.
            edContent.setCustomSelectionActionModeCallback(new CustomSelectionAction(edContent));

            scribbles = new Scribbles(context, Db, "D");

            svContent = mRootView.findViewById(R.id.svContent);
            svContent.getFastScrollDelegate().setThumbDrawable(ContextCompat.getDrawable(context,R.drawable.scrollbar_handle_accelerated));
            svContent.getFastScrollDelegate().setThumbDynamicHeight(false);
            svContent.getFastScrollDelegate().setThumbSize(40, 50);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshData(int ID) {

        try {

            // Cleared first so that a failed load leaves no text from an earlier entry.
            edContent.setText("");

            // A positive argument wins; with 0 the ID argument is used, defaulting to 0. For
            // example, refreshData(0) with argument ID 7 gives 7, and refreshData(9) gives 9
            // whatever the arguments hold.
            RECORD_ID = ID > 0? ID : getArgumentInt("ID", ID);
            if (RECORD_ID > 0) {
                scribbles.openScribble(RECORD_ID);
                // ForceEdit sends the record straight to the editor; otherwise the result of
                // openScribble decides whether the entry is shown or the editor opened.
                if (ForceEdit)
                    showContentEdit(RECORD_ID, -1);
                else if (scribbles.openScribble(RECORD_ID)) {
                    // The stored memo is trimmed and three line breaks are appended, so the shown
                    // text always ends with blank lines after its last line.
                    edContent.setText(scribbles.record().getAsString("MEMO").trim()+"\n\n\n");

                    String title = scribbles.record().getAsString("TITLE");
                    // A missing value or the literal text null falls back to a localized
                    // placeholder.
                    if (title == null || title.equals("null"))
                        title = Lang.getString(context, R.string.msg_no_title);

                    String categoryName = scribbles.record().getAsString("DESCRIPTION");
                    if (categoryName == null || categoryName.equals("null"))
                        categoryName = Lang.getString(context, R.string.msg_no_category);

                    // The date, weekday, month and year shown in the title are taken from
                    // DIARY_DATE in the default locale.
                    Calendar cal = Calendar.getInstance();
                    Date date = DateUtils.getDate(scribbles.record().getAsString("DIARY_DATE"));
                    cal.setTime(date);

                    // Resulting title has the form local date, a dash, then weekday name, month
                    // name and four-digit year.
                    tvTitle.setText(DateUtils.getLocalDate(date) + " - " + cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + String.valueOf(cal.get(Calendar.YEAR)));
                    StaticFxs.updateLastView(Db, "scribble", "LAST_VIEW", "ID", RECORD_ID);
                    // Attachment spans are set before showHighlights, so any search runs on text
                    // that already carries them.
                    Activity_DrawView.setSpans(context, edContent, scribbles.attachments.alAttachments, true);
                    showHighlights(edContent);

                } else
                    showContentEdit(RECORD_ID, -1);
            } else
                showContentEdit(RECORD_ID,  -1);

            svContent.setScrollY(33);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showHighlights(EditText edContent) {

        // The search term comes from the fragment arguments, so an entry opened from a search
        // shows its matches; a blank or absent term clears and hides the bar.
        String searchString = getArgumentString("searchString", "").trim();

        SearchBar searchBar = new SearchBar(context, getActivity(), mRootView, edContent, true, () -> Activity_DrawView.setSpans(context, edContent, scribbles.attachments.alAttachments, true));
        if (!searchString.equals("")) {
            searchBar.show(false);
            searchBar.search(searchString);
        }
        else{
            searchBar.clearSearch();
            searchBar.hide();
        }
    }

    /**
     * startLoc is -1 from the options menu and the selection start from the action mode, and
     * reaches the editor as startPos; request code 12 is not 214, so onActivityResult treats the
     * result as the editor's.
     */
    private void showContentEdit(int DiaryRecordID, int startLoc) {

        try {
            Intent intent = new Intent(context, Activity_Diary_Entry.class);
            intent.putExtra("ID", DiaryRecordID);
            intent.putExtra("startPos", startLoc);
            mListener.getMainActivity().startActivityForResult(intent, 12);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces the selection menu of the read-only text with custom actions that each work on the
     * selected text.
     */
    class CustomSelectionAction implements ActionMode.Callback {

        EditText editText;

        public CustomSelectionAction(EditText editText) {
            this.editText = editText;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning true lets the action mode start with the custom menu.
            mode.getMenuInflater().inflate(R.menu.ja_newentry_actionbar, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // When the platform has added its own share item, the custom share item is removed so
            // only one share entry appears.
            if (menu.findItem(android.R.id.shareText) != null) {
                menu.removeItem(R.id.action_share);
            }
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Selection ends are clamped to 0, since they are -1 without a selection, and ordered
            // so a backward selection works: start 12 and end 5 give min 5 and max 12, and
            // substring takes characters 5 through 11.
            int min = Math.min(Math.max(editText.getSelectionStart(), 0), Math.max(editText.getSelectionEnd(), 0));
            int max = Math.max(Math.max(editText.getSelectionStart(), 0), Math.max(editText.getSelectionEnd(), 0));

            String selectedText = editText.getText().toString().substring(min, max);

            switch (item.getItemId()) {
                case R.id.action_share:
                    ShareHelper.shareVia(getActivity(), selectedText, ShareHelper.SHARE_VIA_APPS);
                    break;
                case R.id.action_share_recent:
                    ShareHelper.shareVia(getActivity(), selectedText, ShareHelper.SHARE_VIA_RECENT_CALLS);
                    break;
                case R.id.action_edit:
                    // Opens the editor with its start position at the selection start, clamped to
                    // 0.
                    showContentEdit(RECORD_ID, Math.max(editText.getSelectionStart(), 0));
                    break;

                case R.id.action_scrhcontact:
                    // Results are grouped per contact: one contact with at most one number prompts
                    // directly, one contact with several numbers lists them, several contacts open
                    // a contact list, and none shows a toast.
                    ArrayList<ArrayList<ContentValues>> contacts = CommunicationUtils.searchContact(context, selectedText);
                    if (contacts.size() > 0) {
                        if (contacts.size() == 1) {
                            if (contacts.get(0).size() <= 1)
                                CommunicationUtils.promptCallSMS(context, 0, contacts.get(0).get(0).getAsString("name"), contacts.get(0).get(0).getAsString("number"), false, true, contacts.get(0), false, null);
                            else
                                CommunicationUtils.showMoreNumbers(context, contacts.get(0), true, false, null);
                        } else
                            CommunicationUtils.ShowSearchContacts(context, contacts, null);

                    } else
                        MsgHelper.ToastIt(context, Lang.getString(context, R.string.msg_no_result_found));
                    break;

                case R.id.action_mail:
                    // The empty mailto address leaves the recipient to the mail app, and the
                    // selection goes in as body text.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
                    intent.putExtra(Intent.EXTRA_TEXT, selectedText);
                    startActivity(intent);
                    break;

                case R.id.action_msg:
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                    // The bare sms: URI opens a messaging app with sms_body prefilled and no
                    // recipient set.
                    smsIntent.setData(Uri.parse("sms:"));
                    smsIntent.putExtra("sms_body", selectedText);
                    startActivity(smsIntent);
                    break;
            }

            // Every item returns false here, whether or not it was handled.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

    }

}
