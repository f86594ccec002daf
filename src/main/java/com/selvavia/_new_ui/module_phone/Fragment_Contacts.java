/*
 * Lists device contacts that match a search argument and acts on the row the user picks. Depending
 * on the fragment arguments, a pick opens an action menu, shares the number, or returns the
 * contact to the calling activity. onCreateView binds the views and calls refresh, which loads
 * only when a search string is present or the show-all button has been pressed. Loading runs
 * through refreshData, the contacts permission request, showListEx and afterSearch, which fill the
 * list that the adapter and its binder share. A snackbar starts a contact re-index, and a
 * one-second poll of the indexing service flag reloads the list when that run ends.
 */
package main.java.com.selvavia._new_ui.module_phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.io.FileDescriptor;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.alarm_manager.Service_Indexing;
import main.java.com.selvavia._new_ui.alarm_manager.Service_Reminder;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ImageUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Contacts;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.MyLogParcel;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDoParcel;
import main.java.com.selvavia._new_ui.module_festivals.Activity_FestivalsGreetings;
import main.java.com.selvavia._new_ui.module_festivals.Activity_Templates;
import main.java.com.selvavia._new_ui.module_home.Activity_Home;
import main.java.com.selvavia._new_ui.module_keep_in_touch.Activity_ContactProfileEdit;
import main.java.com.selvavia._new_ui.module_mylogs.Activity_MyLog_Entry;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;
import main.java.com.selvavia._new_ui.module_share.Activity_Share;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_GNRL;
import main.java.com.selvavia._new_ui.static_fx.ShareHelper;
import main.java.com.selvavia._new_ui.static_fx.StaticFxs;

/**
 * Each contact row is a ContentValues read by the keys ID, CONTACT_ID, LOOKUP_KEY, DISPLAY_NAME,
 * NUMBER, TYPE, CID and PHOTO_THUMBNAIL_URI. The polling state (stage, stageZeroPolls, handler,
 * snackbar) belongs to each instance, while the contacts observer is static and shared.
 */
public class Fragment_Contacts extends FragmentEx 
{
    /**
     * Values for the "what" argument; the only effect is that _WA_CONTACT passes the WhatsApp
     * package name to Contacts in showListEx, while any other value passes an empty one.
     */
    public static final int _PHONE_CONTACT = 0;
    public static final int _WA_CONTACT = 1;

    /**
     * Values for the OPTION argument, one above the menu index they run: showNormalOptions calls
     * performNormalOptions with OPTION - 1, so _OPT_CALL (1) runs case 0 and _OPT_WISHES (7) runs
     * case 6, while 0 shows the full menu.
     */
    public static final int _OPT_CALL = 1;
    public static final int _OPT_SMS = 2;
    public static final int _OPT_LOG = 3;
    public static final int _OPT_RMD = 4;
    public static final int _OPT_WISH = 5;
    public static final int _OPT_FRQ = 6;
    public static final int _OPT_WISHES = 7;

    //INSTANCE
    public static Fragment_Contacts newInstance(int what)
    {
        // Passing null makes the other overload build a fresh bundle holding only the id, title
        // and list kind.
        return newInstance(what, null);
    }
    public static Fragment_Contacts newInstance(int what, Bundle bundle)
    {
        Fragment_Contacts fragment = new Fragment_Contacts();

        // A caller's bundle is used as the arguments themselves, so flags it carries such as
        // pickLog, FROM_SHARE or searchString reach the fragment, while FRAGMENT_ID,
        // FRAGMENT_TITLE and what are always written over here.
        if (bundle == null) bundle = new Bundle();
        bundle.putInt("FRAGMENT_ID", 150);
        bundle.putInt("FRAGMENT_TITLE", R.string.label_contacts);
        bundle.putInt("what", what);

        fragment.setArguments(bundle);
        return fragment;
    }

    //RESOURCES
        //VIEWS
        ProgressBar progressBarLoading;
        LinearLayout llShowAll;
        Button btnShowAll;
        TextView tvNoResult;
        FastScrollRecyclerView rvContactList;
        /**
         * showListEx clears and afterSearch refills this same list object before
         * notifyDataSetChanged, and the binder reads rows from it by adapter position.
         */
        RecyclerListAdapter<ContentValues> raContactList;
        ArrayList<ContentValues> alContactList;
    //VARIABLES
        private int mWhat = 0;
        /**
         * Empty means no search; refresh and refreshData both re-read it from the searchString
         * argument.
         */
        private String searchString = "";
        /**
         * Set by the show-all button and never reset, so every later refresh loads the list even
         * with an empty search.
         */
        boolean btnAllClicked = false;
        /**
         * Pixel sizes read once in initView; the binder uses them to pad the number line of merged
         * rows.
         */
        int padding4dp = 0, padding8dp = 0;
        /**
         * Static, so at most one observer is registered on the application content resolver per
         * process, the first time Edit is chosen from a long press.
         */
        private static Service_Reminder.MyContentObserver contactsObserver = null;
    //OBJECTS
        Contacts contacts;

    //FRAGMENT METHODS
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        //layout linking
        mRootView = inflater.inflate(R.layout.__fragment_contacts, container, false);
        //prepare
        initView();
        //execute
        refresh();
        return mRootView;
    }
    @Override
    public void refresh()
    {
        super.refresh();

        // A search argument always loads; with none, the list stays hidden behind the show-all
        // panel, so the full contact list is read only when the user asks for it.
        searchString = getArgumentString("searchString", "");
        if (TextUtils.isEmpty(searchString) && !btnAllClicked)
        {
            llShowAll.setVisibility(View.VISIBLE);
        }
        else
        {
            refreshData();
        }
    }
    @Override
    public void refresh(Bundle refreshBundle)
    {
        super.refresh(refreshBundle);
        // The bundle goes to the base class first, then the reload reads the fragment's arguments
        // as usual.
        refresh();
    }

    //VIEW EVENTS
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// A result with request code 12 that is OK or RES_REFRESH closes the host only when the
		// fragment was opened with a preset OPTION and not as a picker, and it passes the result
		// on to the host's own caller. Any other result, including a cancelled one, reloads the
		// list.
		if (requestCode == 12 && (resultCode == ActivityEx.RES_REFRESH || resultCode == Activity.RESULT_OK) && !getArgumentBoolean("pickLog", false) && getArgumentInt("OPTION", 0) > 0)
        {
            mListener.getMainActivity().setResult(resultCode, data);
            mListener.getMainActivity().finish();
        }
        else
        {
            refresh();
        }
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) 
    {
        super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        return super.onOptionsItemSelected(menuItem);
    }
    @Override
    public void onDestroy()
    {
        // A wait for the contact re-index ends with the fragment.
        stopWaiting();
        super.onDestroy();
    }

    //PRIVATE METHODS
        //VIEW METHODS
        private void initView()
        {
            try
            {
                // Hidden until the snackbar's refresh action starts a re-index.
                progressBarLoading = mRootView.findViewById(R.id.progressBarLoading);
                progressBarLoading.setVisibility(View.GONE);

                llShowAll = mRootView.findViewById(R.id.llShowAll);
                btnShowAll = mRootView.findViewById(R.id.btnShowAll);
                // Loads at once, and because the flag stays set, later refreshes keep loading
                // without a search string.
                btnShowAll.setOnClickListener(view -> {
                    btnAllClicked = true;
                    refreshData();
                });
                tvNoResult = mRootView.findViewById(R.id.tvNoResult);
                rvContactList = mRootView.findViewById(R.id.rvContactList);
                alContactList = new ArrayList<ContentValues>();
                // mBinder is a field initializer, so it already exists when initView runs from
                // onCreateView.
                raContactList = new RecyclerListAdapter<ContentValues>(context,
                        rvContactList, R.layout.__lv_contact, alContactList, null, mBinder);

                padding4dp = getResources().getDimensionPixelSize(R.dimen.margin_4dp);
                padding8dp = getResources().getDimensionPixelSize(R.dimen.margin_8dp);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        /**
         * Binds each row, handles taps and long presses, and turns off drag and swipe by returning
         * false from onItemMove and onItemDismiss.
         */
        private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder()
        {
            @Override
            public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position)
            {
                try
                {
                    // Views are looked up on every bind, and each branch below sets every state it
                    // touches, because a recycled row keeps whatever its previous binding left.
                    TextView tvId = holder.mItemView.findViewById(R.id.tvId);
                    ImageView imgIconDummy = holder.mItemView.findViewById(R.id.imgIconDummy);
                    ImageView imgIcon = holder.mItemView.findViewById(R.id.imgIcon);
                    TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                    TextView tvNumber = holder.mItemView.findViewById(R.id.tvNumber);
                    ImageView imgSMS = holder.mItemView.findViewById(R.id.imgSMS);
                    ImageView imgWhatsApp = holder.mItemView.findViewById(R.id.imgWhatsApp);

                    tvId.setText(alContactList.get(position).getAsString("ID"));
                    tvName.setText(alContactList.get(position).getAsString("DISPLAY_NAME"));
                    // The number line is TYPE, two spaces, then NUMBER.
                    tvNumber.setText(alContactList.get(position).getAsString("TYPE") + "  " + alContactList.get(position).getAsString("NUMBER"));

                    //combine double entries for same contact
                    if (position > 0 && alContactList.get(position).getAsString("CONTACT_ID").equals(alContactList.get(position-1).getAsString("CONTACT_ID")))
                    {
                        // This row has the same CONTACT_ID as the row above, so only its number
                        // shows, and the dummy icon keeps the indent. For example, rows 4 and 5
                        // with one CONTACT_ID show one name over two numbers. Only direct
                        // neighbours are compared, so numbers are merged only when the query
                        // returns them next to each other.
                        imgIcon.setVisibility(View.GONE);
                        imgIconDummy.setVisibility(View.VISIBLE);
                        tvName.setVisibility(View.GONE);
                        tvNumber.setPadding(padding4dp, padding8dp, padding4dp, padding8dp);
                    }
                    else
                    {
                        imgIcon.setVisibility(View.VISIBLE);
                        imgIconDummy.setVisibility(View.GONE);
                        tvName.setVisibility(View.VISIBLE);
                        tvNumber.setPadding(padding4dp, 0, padding4dp, 0);
                    }

                    // Pickers hide the quick SMS and WhatsApp icons, so a tap only selects the
                    // row.
                    if (getArgumentBoolean("pickLog", false))
                    {
                        imgSMS.setVisibility(View.GONE);
                        imgWhatsApp.setVisibility(View.GONE);
                    }
                    else
                    {
                        // The WhatsApp icon shows only when WhatsApp is present and getWAContact
                        // returns a positive value for this number; that lookup runs on every
                        // bind.
                        imgWhatsApp.setVisibility((StaticFxs.hasWhatsApp(context) ? ContactData.getWAContact(getActivity(), alContactList.get(position).getAsString("NUMBER")) : 0) > 0 ? View.VISIBLE : View.GONE);
                        imgSMS.setVisibility(View.VISIBLE);

                        // The row index is stored in the tag as a string and parsed back on click
                        // to read the number.
                        imgSMS.setTag(String.valueOf(position));
                        imgSMS.setOnClickListener(view -> {
                            int pos = Integer.parseInt(view.getTag().toString());
                            String attachment = "";
                            String number = alContactList.get(pos).getAsString("NUMBER");
                            // Mode 2 is the same value the SMS entry passes in
                            // performNormalOptions.
                            CommunicationUtils.communicate(context, 2, number, attachment, alContactList.get(position).getAsString("DISPLAY_NAME"), "", "", "", "", null);
                        });

                        imgWhatsApp.setTag(String.valueOf(position));
                        imgWhatsApp.setOnClickListener(view -> {
                            int pos = Integer.parseInt(view.getTag().toString());
                            String attachment = "";
                            String number = alContactList.get(pos).getAsString("NUMBER");
                            CommunicationUtils.communicate(context, 4, number, attachment, alContactList.get(position).getAsString("DISPLAY_NAME"), "", "", "", "", null);
                        });
                    }

                    //icon
                    try
                    {
                        // Photo path: the thumbnail URI is opened through the content resolver and
                        // decoded; with no URI, a letter tile is drawn from the name already set
                        // on tvName and the row's number.
                        String imgStr = alContactList.get(position).getAsString("PHOTO_THUMBNAIL_URI");
                        if(imgStr!=null && !imgStr.equals(""))
                        {
                            Uri photoUri = Uri.parse(imgStr);
                            AssetFileDescriptor fd = getActivity().getContentResolver().openAssetFileDescriptor(photoUri, "r");
                            FileDescriptor descriptor = fd.getFileDescriptor();
                            if(descriptor!=null)
                            {
                                Bitmap bmp= BitmapFactory.decodeFileDescriptor(descriptor,null,null);
                                imgIcon.setImageBitmap(bmp);
                                fd.close();
                            }
                        }
                        else
                        {
                            ImageUtils.setLetterTile(context, imgIcon, tvName.getText().toString(), alContactList.get(position).getAsString("NUMBER"));
                        }
                    }
                    catch (Exception e)
                    {
                        // A failure to load the picture is only logged and does not stop the rest
                        // of the bind.
                        Log.d(".icon", e.toString());
                    }
                }
                catch (Exception e)
                {
                    Log.d(".onItemView", e.toString());
                }
            }
            // A tap is decided by argument flags in this order: FROM_SHARE, then pickLog with
            // KEEP_IN_TOUCH, SMS_AFTER, OPTIONS or a plain pick. Without either flag the option
            // menu handles it, and only the first matching flag acts.
            @Override
            public void onClick(RecyclerListAdapter adapter, View view, int position)
            {
                try
                {
                    String number = alContactList.get(position).getAsString("NUMBER");
                    String name = alContactList.get(position).getAsString("DISPLAY_NAME");

                    if (getArgumentBoolean("FROM_SHARE", false))
                    {
                        // For example, name Ann and number 555 give "Ann: 555", and an empty name
                        // gives "555".
                        String data = ((name.isEmpty() ? "" : name + ": ") + number);
                        if (getArgumentBoolean("CUSTOM_CMD", false))
                        {
                            // MODULE_ID falls back to 8600 when it is absent and is sent to the
                            // share activity along with the row's CID.
                            int moduleID = getArgumentInt("MODULE_ID", 8600);
                            Activity_Share.finishCmdSelection(getActivity(), moduleID, alContactList.get(position).getAsInteger("CID"), data);
                        }
                        else
                        {
                            ShareHelper.shareVia(getActivity(), data);
                        }
                    }
                    else if (getArgumentBoolean("pickLog", false))
                    {
                        // Keep-in-touch pickers skip the menu and go straight to case 5, the
                        // profile editor, which receives the contact id and lookup key.
                        if (getArgumentBoolean("KEEP_IN_TOUCH", false))
                        {
                            //show specific options
                            performNormalOptions(getActivity(), 5, alContactList.get(position).getAsString("DISPLAY_NAME"), alContactList.get(position).getAsString("NUMBER"), alContactList.get(position).getAsInteger("CONTACT_ID"), alContactList.get(position).getAsString("LOOKUP_KEY"));
                        }
                        else if (getArgumentBoolean("SMS_AFTER", false))
                        {
                            String data = getArgumentString(Intent.EXTRA_TEXT, "");
                            // EXTRA_TEXT supplies the message. The host closes either when SMSorWA
                            // returns true or from the after() callback, whichever path that
                            // method takes.
                            if (CommunicationUtils.SMSorWA(context, number, data, name, new CommunicationUtils.CommunicationListener()
                            {
                                @Override
                                public boolean before(int mode, String subject)
                                {
                                    return false;
                                }

                                @Override
                                public void after(int mode, String subject, boolean success)
                                {
                                    mListener.getMainActivity().finish();
                                }
                            }))
                            {
                                mListener.getMainActivity().finish();
                            }
                        }
                        else if (getArgumentBoolean("OPTIONS", false))
                        {
                            // The user chooses which fields of the row come back as text.
                            askAndPickData(position);
                        }
                        else
                        {
                            //put out the object
                            Intent intent = new Intent();

                            // AS_OBJECT returns the whole row with OBJECT_FROM 2. Otherwise the
                            // caller gets name and number extras, plus the contact lookup URI as
                            // intent data when one can be built.
                            if (getArgumentBoolean("AS_OBJECT", false))
                            {
                                intent.putExtra("OBJECT", alContactList.get(position));
                                intent.putExtra("OBJECT_FROM", 2);
                            }
                            else
                            {
                                Uri lookupUri = android.provider.ContactsContract.Contacts.getLookupUri(alContactList.get(position).getAsInteger("CONTACT_ID"), alContactList.get(position).getAsString("LOOKUP_KEY"));
                                if (lookupUri == null)
                                {
                                    intent.putExtra("number", alContactList.get(position).getAsString("NUMBER"));
                                    intent.putExtra("name", alContactList.get(position).getAsString("DISPLAY_NAME"));
                                }
                                else
                                {
                                    intent.setData(lookupUri);
                                    intent.putExtra("number", alContactList.get(position).getAsString("NUMBER"));
                                    intent.putExtra("name", alContactList.get(position).getAsString("DISPLAY_NAME"));
                                }
                            }
                            mListener.getMainActivity().setResult(Activity.RESULT_OK, intent);
                            mListener.getMainActivity().finish();
                        }
                    }
                    else
                    {
                        // Outside share and pick modes, the OPTION argument either runs one action
                        // directly or shows the full menu.
                        showNormalOptions(position);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // Shows the popup_options_contacts array, where only index 0, Edit, has an action: it
            // opens the contact through its lookup URI. Always returns false.
            @Override
            public boolean onLongClick(RecyclerListAdapter adapter, View view, int position)
            {
                //show options
                AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(true);
                String[] items = Lang.getStringArray(context, R.array.popup_options_contacts);
                builder.setItems(items, (dialog, selectedIndex) -> {
                    if (selectedIndex == 0)//EDIT
                    {
                        try
                        {
                            try
                            {
                                //SET MONITOR SERVICES
                                if (contactsObserver == null)
                                {
                                    // Before editing, an observer on ContactsContract.Contacts and
                                    // its descendants is registered on the application context, so
                                    // it outlives this fragment. The static field keeps it to one
                                    // registration per process.
                                    Service_Reminder.MyContentObserver contentObserver = new Service_Reminder.MyContentObserver(getContext().getApplicationContext());
                                    getContext().getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);
                                    contactsObserver = contentObserver;
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            int contactID = alContactList.get(position).getAsInteger("CONTACT_ID");
                            String contactKey = alContactList.get(position).getAsString("LOOKUP_KEY");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // ACTION_VIEW with the contact item MIME type hands the contact to
                            // whichever app handles that type.
                            Uri uri = android.provider.ContactsContract.Contacts.getLookupUri(contactID, contactKey);
                            intent.setDataAndType(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                            startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                return false;
            }
            @Override
            public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition)
            {
                return false;
            }
            @Override
            public boolean onItemDismiss(RecyclerListAdapter adapter, int position)
            {
                return false;
            }
        };

        //EVENTS
        Snackbar snackbar = null;
        /**
         * stage is 0 while waiting for indexing to start, 1 while waiting for it to end and 2 when
         * done; stage 2 also stops showSnackBar from showing the hint again. stageZeroPolls counts
         * polls spent in stage 0.
         */
        int stage = 0, stageZeroPolls = 0;
        /**
         * Created lazily by waitForRefresh on the thread that calls it, which for the snackbar
         * action and the runnable is the UI thread.
         */
        Handler handler;
        /**
         * This is a polling state machine driven by the refresh action. Stage 0 waits for the
         * indexing flag to be raised, stage 1 waits for it to drop, and stage 2 stops polling and
         * reloads. It reposts itself every second until it reaches stage 2. A run that starts and
         * ends between two polls, or never starts, never shows the flag raised, so after three
         * polls in stage 0 the run is taken as started and the next poll sees the flag down.
         */
        Runnable runnable = () -> {
            try
            {
                if (stage == 0)
                {
                    // The short circuit increments the counter only while the flag is down. If no
                    // run is ever seen, stage 1 starts at the third poll, about three seconds
                    // after the action, and the fourth poll reloads.
                    if (Service_Indexing.CONTACTS_INDEXING || ++stageZeroPolls >= 3)
                    {
                        stage = 1;
                    }
                }
                else if (stage == 1)
                {
                    if (!Service_Indexing.CONTACTS_INDEXING)
                    {
                        // Stage 2 is set before refresh so that showListEx, through showSnackBar,
                        // dismisses the hint instead of showing it again.
                        stage = 2;
                        // Returning here skips waitForRefresh, which ends the polling.
                        stopWaiting();
                        refresh();
                        return;
                    }
                }
                // Stages 0 and 1 post the next poll one second later.
                waitForRefresh();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        };

        /**
         * Hides the progress bar and the show-all panel, re-reads what and searchString, then
         * loads only once the contacts permission result arrives.
         */
        private void refreshData()
        {
            try
            {
                progressBarLoading.setVisibility(View.GONE);
                llShowAll.setVisibility(View.GONE);

                mWhat = getArgumentInt("what", 0);
                searchString = getArgumentString("searchString", "");

                //permissions
                PermissionManager.getInstance(getActivity())
                        .set(new PermissionManager.AfterPermissions() {
                    @Override
                    public void afterResult(int permissionsResult)
                    {
                        // Permission is checked again rather than read from the result code. A
                        // refusal closes the host unless the result is 2, in which case the
                        // fragment stays open with nothing loaded.
                        if (PermissionManager.hasSelfPermission(getActivity(), PermissionManager.PERMISSION_CONTACTS))
                        {
                            showListEx();
                        }
                        else
                        {
                            if (permissionsResult != 2)
                            {
                                mListener.getMainActivity().finish();
                            }
                        }
                    }
                }).request(PermissionManager.PERMISSION_CONTACTS);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Runs an exact search first and falls back to a broader filter with suggestions only when
         * that finds nothing. The fallback reports through a callback, so afterSearch may run
         * later.
         */
        public void showListEx()
        {
            //PREPARATION
            try
            {
                // Shown on every load until a re-index has completed; after that it is dismissed
                // instead.
                showSnackBar();

                // The list and the no-result text both stay hidden until afterSearch decides which
                // one to show.
                alContactList.clear();
                tvNoResult.setVisibility(View.GONE);
                rvContactList.setVisibility(View.GONE);

                // The package name argument is the only difference between the two list kinds;
                // Activity_Base.publicSearchMode sets the mode for both search passes.
                contacts = new Contacts(context, Db, "C", mWhat == _WA_CONTACT ? "com.whatsapp" : "", false);
                contacts.filterExact(searchString).openSearch(Activity_Base.publicSearchMode);
                if (contacts.recordList().size() == 0)
                {
                    contacts.filter(searchString).openSearchWithSuggestions(Activity_Base.publicSearchMode, () -> afterSearch());
                }
                else
                {
                    afterSearch();
                }
            }
            catch (Exception e)
            {
                Log.e(".showList", e.toString());
            }
        }
        /**
         * Appends the results to the cleared list and shows either the list or the no-result text;
         * zero records leave tvNoResult visible and the list gone.
         */
        private void afterSearch()
        {
            try
            {
                alContactList.addAll(contacts.recordList());
                raContactList.notifyDataSetChanged();

                tvNoResult.setVisibility(alContactList.size() > 0 ? View.GONE : View.VISIBLE);
                rvContactList.setVisibility(alContactList.size() > 0 ? View.VISIBLE : View.GONE);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        //UTILITY METHODS
        private void showNormalOptions(int position)
        {
            // Row taps use this overload, which passes the row's id and lookup key so case 5 can
            // open the profile for that contact.
            showNormalOptions(getActivity(), getArgumentInt("OPTION", 0), alContactList.get(position).getAsString("DISPLAY_NAME"), alContactList.get(position).getAsString("NUMBER"), alContactList.get(position).getAsInteger("CONTACT_ID"), alContactList.get(position).getAsString("LOOKUP_KEY"));
        }
        public static void showNormalOptions(Activity activity, int option, String name, String number)
        {
            // Callers without a contact give an id of 0 and an empty key.
            showNormalOptions(activity, option, name, number, 0, "");
        }
        public static void showNormalOptions(Activity activity, int sub, String name, String number, int id, String key)
        {
            try
            {
                // A positive option skips the menu; for example, option 5 runs case 4, the wish
                // templates.
                if (sub > 0)
                {
                    performNormalOptions(activity, sub - 1, name, number, id, key);
                }
                else
                {
                    // Labels are in switch order, so the chosen index goes to performNormalOptions
                    // unchanged. There are eight entries, and no OPTION constant reaches the last
                    // one.
                    String[] items = new String[] {
                            Lang.getString(activity, R.string.action_call),
                            Lang.getString(activity, R.string.action_sms),
                            Lang.getString(activity, R.string.log_an_event),
                            Lang.getString(activity, R.string.action_set_reminder),
                            Lang.getString(activity, R.string.send_wishes),
                            Lang.getString(activity, R.string.contact_profile),
                            Lang.getString(activity, R.string.greetings_festivals),
                            Lang.getString(activity, R.string.show_greetings_and_festivals),
                    };
                    new AlertDialog.Builder(activity)
                            .setItems(items, (dialog1, selectedIndex) -> performNormalOptions(activity, selectedIndex, name, number, id, key))
                            .setNegativeButton(R.string.action_cancel, null)
                            .show();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        /**
         * Each case starts one activity or communication for the contact and catches its own
         * exceptions, so a failure only prints a stack trace. Indexes outside 0 to 7 do nothing.
         */
        private static void performNormalOptions(Activity activity, int selectedIndex, String name, String number, int id, String key)
        {
            switch (selectedIndex)
            {
                case 0://call
                    try
                    {
                        // When the number belongs to a WhatsApp contact, the WhatsApp options open
                        // instead of the plain call mode 1.
                        int whatsAppContact = StaticFxs.hasWhatsApp(activity) ? ContactData.getWAContact(activity, number) : 0;
                        if (whatsAppContact > 0)
                        {
                            CommunicationUtils.startWhatsappOptions(activity, whatsAppContact, number, null);
                        }
                        else
                        {
                            CommunicationUtils.communicate(activity, 1, number, "", name, "", "", "", "", null);
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case 1://sms
                    try
                    {
                        CommunicationUtils.communicate(activity, 2, number, "", name, "", "", "", "", null);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case 2://log
                    try
                    {
                        // A new contact log entry is prefilled before opening in edit mode: PTYPE
                        // and TRN_TYPE are CONT, PID is 0, TRN_NAME is "number - name", and the
                        // date, entry and last-change fields get the current time.
                        MyLogs mLogs = new MyLogs(activity, ActivityEx.Db);
                        mLogs.record.clear();
                        mLogs.record.PTYPE = "CONT";
                        mLogs.record.PID = 0;
                        mLogs.record.TRN_TYPE = "CONT";
                        mLogs.record.TRN_DATE = DateUtils.getDateTimeStr();
                        mLogs.record.TRN_NAME = number + " - " + name;
                        mLogs.record.TRN_DESC = "";
                        mLogs.record.ENTRY_TIME = DateUtils.getDateTimeStr();
                        mLogs.record.LAST_TIME = DateUtils.getDateTimeStr();
                        mLogs.record.LAST_VIEW = "";

                        MyLogParcel data = new MyLogParcel(mLogs);

                        Intent goTo = new Intent(activity, Activity_MyLog_Entry.class);
                        goTo.putExtra("PTYPE", "CONT");
                        goTo.putExtra("EditMode", true);
                        goTo.putExtra("MY_LOG_DATA", data);
                        // Request code 12 is the code onActivityResult checks; the result is
                        // delivered to the activity passed in.
                        activity.startActivityForResult(goTo, 12);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case 3://remind
                    try
                    {
                        // The reminder is a one-off ("N") at getDateTimeStr(30), the same value as
                        // TASK_TIME, with no attachments; its name is the number and the name
                        // joined by a space.
                        ToDo toDo = new ToDo(activity, ActivityEx.Db);
                        ContentValues values = new ContentValues();
                        values.put("LAST_TIME", DateUtils.getDateTimeStr());
                        values.put("TASK_NAME", number + " " + name);
                        values.put("TASK_TYPE", "");
                        values.put("TASK_TIME", DateUtils.getDateTimeStr(30));
                        values.put("TASK_NOTE", "");
                        values.put("CONTACT_URI", "");
                        values.put("ASSET_ID", "0");

                        toDo.reminder.changed = true;
                        toDo.reminder.enabled = true;
                        toDo.reminder.remindOn = DateUtils.getDateTimeStr(30);
                        toDo.reminder.repeatFrq = "N";
                        toDo.reminder.frqDays = 1;
                        toDo.reminder.snooze_total = 0;

                        toDo.attachments.alAttachments.clear();
                        toDo.setRecord(values);

                        Intent goTo = new Intent(activity, Activity_ToDoEntry_GNRL.class);
                        goTo.putExtra("todo", new ToDoParcel(toDo));
                        // Started without a request code, so no result comes back from this
                        // screen.
                        activity.startActivity(goTo);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case 4://wishes
                    try
                    {
                        // The templates screen receives the contact and pickLog true.
                        Intent goTo = new Intent(activity, Activity_Templates.class);
                        goTo.putExtra("contactName", name);
                        goTo.putExtra("contactNumber", number);
                        goTo.putExtra("pickLog", true);
                        activity.startActivityForResult(goTo, 12);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case 5://keep in touch
                    try
                    {
                        // Case 5 passes the contact id and lookup key; case 6 opens the same
                        // editor with only the name and number.
                        Intent goTo = new Intent(activity, Activity_ContactProfileEdit.class);
                        goTo.putExtra("contactName", name);
                        goTo.putExtra("contactNumber", number);
                        goTo.putExtra("contactID", id);
                        goTo.putExtra("contactKey", key);
                        activity.startActivityForResult(goTo, 12);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    try
                    {
                        Intent goTo = new Intent(activity, Activity_ContactProfileEdit.class);
                        goTo.putExtra("contactName", name);
                        goTo.putExtra("contactNumber", number);
                        activity.startActivityForResult(goTo, 12);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case 7://list F&G
                    try
                    {
                        // Opens the festivals and greetings list without any contact data.
                        Intent goTo = new Intent(activity, Activity_FestivalsGreetings.class);
                        activity.startActivityForResult(goTo, 12);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        /**
         * Shows pick_contact_options as a multi-choice list with every entry ticked, and the
         * positive button joins the ticked fields with " - ". For example, name Ann, number 555
         * and TYPE Mobile give "Ann - 555(Mobile)", and an empty TYPE drops the brackets.
         */
        private void askAndPickData(final int index)
        {
            try
            {
                final String[] options = Lang.getStringArray(context, R.array.pick_contact_options);
                final boolean[] optionsSelected = new boolean[options.length];
                for (int i=0; i<options.length; i++) optionsSelected[i] = true;
                new AlertDialog.Builder(context)
                        .setMultiChoiceItems(options, optionsSelected, new DialogInterface.OnMultiChoiceClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked)
                            {
                                optionsSelected[which] = isChecked;
                            }
                        })
                        .setPositiveButton(R.string.action_insert_selected, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                String result = "";
                                for (int i=0; i<options.length; i++)
                                {
                                    if (optionsSelected[i])
                                    {
                                        result += (result.equals("") ? "" : " - ");
                                        if (i == 0)
                                            result += alContactList.get(index).getAsString("DISPLAY_NAME");
                                        else if (i == 1)
                                            result += (alContactList.get(index).getAsString("NUMBER") + (alContactList.get(index).getAsString("TYPE").equals("") ? "" : "(" + alContactList.get(index).getAsString("TYPE") + ")"));
                                    }
                                }
                                // With nothing ticked, the dialog closes and the host stays open.
                                if (!result.equals(""))
                                {
                                    Intent intent = new Intent();
                                    intent.putExtra("result", result);
                                    mListener.getMainActivity().setResult(Activity.RESULT_OK, intent);
                                    mListener.getMainActivity().finish();
                                }
                            }
                        })
                        .setNegativeButton(R.string.action_cancel, null)
                        .show();
            }
            catch (Exception e)
            {
                Log.e(".askAndPickData", e.toString());
            }
        }
    /**
     * Builds the re-index hint once and reuses it; once a re-index has completed (stage 2), it
     * only dismisses it.
     */
    private void showSnackBar() {
        if (stage == 2)
        {
            if (snackbar != null) snackbar.dismiss();
            return;
        }

        //build snack
        if (snackbar == null)
        {
            // Attached to snackHolderIndex, it stays until it is dismissed.
            snackbar = Snackbar.make(mRootView.findViewById(R.id.snackHolderIndex), "Didn't find what you are looking for? Refresh contact list to search again...!", Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.refresh, view -> {
                //REFRESH INDEX
                try
                {
                    // Asks Service_Indexing to re-index with INDEX_WHAT 2; the runnable then
                    // watches Service_Indexing.CONTACTS_INDEXING for this run.
                    Intent intent = new Intent(context.getApplicationContext(), Service_Indexing.class);
                    intent.putExtra("INDEX_WHAT", 2);
                    intent.putExtra("from", "Contacts");
                    context.getApplicationContext().startService(intent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Records the time of this re-index for Activity_Home.
                Activity_Home.ContactLastIndexTime = System.currentTimeMillis();

                snackbar.dismiss();
                progressBarLoading.setVisibility(View.VISIBLE);
                // Resetting both counters restarts the state machine at stage 0 before the first
                // poll is queued.
                stage = stageZeroPolls = 0;
                waitForRefresh();
            });
            View view = snackbar.getView();
            // The cast needs the snackbar to sit in a CoordinatorLayout. Bottom gravity and a
            // 100-pixel right margin are set only when the snackbar is built.
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
            params.gravity = Gravity.BOTTOM;
            params.rightMargin = 100;
            view.setLayoutParams(params);
        }

        //prepare text
        snackbar.setText("Didn't find what you are looking for? Refresh contact list to search again...!");
        // The text is set again before every show.
        snackbar.show();
    }
    private void waitForRefresh()
    {
        // Each call queues one more run of the runnable after 1000 ms on this fragment's single
        // handler.
        if (handler == null) handler = new Handler();
        handler.postDelayed(runnable, 1000);
    }
    private void stopWaiting()
    {
        // Returns early when polling never started; otherwise it removes the queued runs, so no
        // reload follows.
        if (handler == null) return;
        handler.removeCallbacks(runnable);
    }
}
