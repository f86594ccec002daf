/*
 * Shows a list of phone numbers, passed in as ContentValues, in a fast-scroll recycler view, and
 * hands a tapped number to the host activity through mListener.runCommandWithContact. Entries with
 * a DISPLAY_NAME key are contact rows, and entries with only a lowercase number key are bare
 * numbers. Null entries become control rows built in drawOptions: at index 0 a prompt to choose
 * another contact, and elsewhere an input that links the search string to the single listed
 * contact. Each contact row offers its spoken name, WhatsApp, and a popup for editing the contact
 * or managing its phonetic equivalents, which are Table_Alternatives records mapping a spoken word
 * to the display name. Almost every listener first calls mListener.stopVoice(). The later changes
 * to alContactNumbers, in the done button and in onActivityResult, are each followed by an adapter
 * notify call.
 */
package main.java.com.selvavia._new_ui.module_voiceguide.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvavia.speech.synthesis.ModuleManager;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.alarm_manager.Service_Reminder;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogInput;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ImageUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.database.Table_Alternatives;
import main.java.com.selvavia._new_ui.static_fx.EditFx;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.static_fx.StaticFxs;

import net.gotev.speech.Speech;

/**
 * Relies on its host, which must implement InteractionListener, for speech control, activity
 * launching and the search field.
 */
public class FragmentContacts extends FragmentEx {

    /**
     * Bundle keys shared by newInstance and onCreate; changing one side alone leaves the fragment
     * without its search string or list.
     */
    private static final String ARG_SEARCH_STRING = "searchString";
    private static final String ARG_CONTACTS = "contacts";
    /**
     * Target of the fragment's onClick override; it only shows a short toast and touches no list
     * state.
     */
    private final View.OnClickListener mOnClickListener = view -> {
        Toast.makeText(getContext(), "Hello", Toast.LENGTH_SHORT).show();
    };
    /**
     * Text the user searched for; it seeds the association input in drawOptions and the new-entry
     * dialog in addUniqueID. onCreate overwrites it from the arguments, and a missing key leaves
     * it null.
     */
    String mSearchString = "";
    /**
     * The open phonetic-equivalents dialog, kept so that deleting its last entry can close it;
     * both dismiss paths in showUidList set it back to null.
     */
    private AlertDialog mUidListDialog;
    /**
     * Host activity, set in onAttach and cleared in onDetach, so callbacks that run after detach
     * find it null.
     */
    InteractionListener mListener;
    private View mRootView = null;
    /**
     * Rows of the list: ContentValues for contact or bare-number rows, and null for control rows.
     * The adapter is built over this list, so every structural change here must be followed by a
     * notify call on raContactNumbers.
     */
    ArrayList<ContentValues> alContactNumbers = new ArrayList<>();
    RecyclerListAdapter<ContentValues> raContactNumbers;
    /**
     * Phonetic equivalents of the contact whose popup was opened last; created together with
     * caUidList and refilled by prepareUidList, so it is null until the first popup.
     */
    ArrayList<Table_Alternatives> alUidList;
    private CustomAdapter<Table_Alternatives> caUidList;
    private FastScrollRecyclerView rvContactList;
    /**
     * Static, so the contacts observer registered in the edit action is shared by every instance
     * and is registered again only while this field is still null.
     */
    private static Service_Reminder.MyContentObserver contactsObserver = null;

    /**
     * Arguments go through a Bundle so they survive the system recreating the fragment; the
     * contacts must form a Parcelable list, which ContentValues satisfies.
     */
    public static FragmentContacts newInstance(String searchString, ArrayList<ContentValues> contacts) {
        FragmentContacts fragment = new FragmentContacts();
        Bundle args = new Bundle();
        args.putString(ARG_SEARCH_STRING, searchString);
        args.putParcelableArrayList(ARG_CONTACTS, contacts);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSearchString = getArguments().getString(ARG_SEARCH_STRING);
            ArrayList<ContentValues> arrayList = getArguments().getParcelableArrayList(ARG_CONTACTS);
            // Clearing before addAll keeps a repeated onCreate from duplicating rows; a missing
            // contacts argument leaves the list empty.
            alContactNumbers.clear();
            if (arrayList != null) {
                alContactNumbers.addAll(arrayList);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflated without attaching, since the fragment framework adds the returned view to
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_voice_recycler_view, container, false);

        try {

            rvContactList = mRootView.findViewById(R.id.rvContactList);
            // mBinder does all row binding and click handling for this adapter. If setup throws,
            // the error is printed and the inflated layout is still returned, without a working
            // list.
            raContactNumbers = new RecyclerListAdapter<ContentValues>(getContext(), rvContactList, R.layout.__lv_contact, alContactNumbers, null, mBinder);
            // Any touch on the list silences speech; returning false lets the recycler view still
            // scroll and deliver clicks.
            rvContactList.setOnTouchListener((view, motionEvent) -> {
                mListener.stopVoice();
                return false;
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


        return mRootView;
    }

    @Override
    public void onClick(View view) {
        mOnClickListener.onClick(view);
    }


    /**
     * Binds each row of alContactNumbers and handles its clicks; the position argument indexes
     * that list directly.
     */
    private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {
        @Override
        public boolean onLongClick(RecyclerListAdapter adapter, View itemView, int position) {
            return false;
        }

        @Override
        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
            try {

                View view = holder.mItemView;
                TextView tvId = view.findViewById(R.id.tvId);
                ImageView imgIconDummy = view.findViewById(R.id.imgIconDummy);
                ImageView imgIcon = view.findViewById(R.id.imgIcon);
                TextView tvName = view.findViewById(R.id.tvName);
                TextView tvNumber = view.findViewById(R.id.tvNumber);
                ImageView imgSMS = view.findViewById(R.id.imgSMS);
                ImageView imgWhatsApp = view.findViewById(R.id.imgWhatsApp);
                ImageView imgVoice = view.findViewById(R.id.imgVoice);
                LinearLayout llControlsContainer = view.findViewById(R.id.llControlsContainer);
                LinearLayout llDataContainer = view.findViewById(R.id.llDataContainer);

                // Row views are recycled, so the icons are reset to a default state before every
                // bind, and the branches below turn them back on as needed.
                imgSMS.setPadding(5, 5, 5, 5);
                imgSMS.setImageResource(R.drawable.__more_options_96dp);
                imgSMS.setVisibility(View.INVISIBLE);
                imgWhatsApp.setVisibility(View.GONE);
                imgVoice.setVisibility(View.GONE);

                // A null entry marks a control row: the data views are hidden and drawOptions
                // fills the controls container.
                if (alContactNumbers.get(position) == null) {
                    llControlsContainer.setVisibility(View.VISIBLE);
                    llDataContainer.setVisibility(View.GONE);
                    drawOptions(llControlsContainer, position);

                } else {

                    llControlsContainer.setVisibility(View.GONE);
                    llDataContainer.setVisibility(View.VISIBLE);

                    // Contact rows carry ID, DISPLAY_NAME, TYPE, NUMBER, CONTACT_ID and
                    // LOOKUP_KEY; rows without DISPLAY_NAME are bare numbers read from the
                    // lowercase number key.
                    if (alContactNumbers.get(position).containsKey("DISPLAY_NAME")) // contacts data
                    {
                        tvId.setText(alContactNumbers.get(position).getAsString("ID"));
                        tvName.setText(alContactNumbers.get(position).getAsString("DISPLAY_NAME"));
                        tvNumber.setText(alContactNumbers.get(position).getAsString("TYPE") + "  " + alContactNumbers.get(position).getAsString("NUMBER"));


                        // Consecutive numbers of one contact show the name and icon only on the
                        // first of them. The offset treats a row right after a null control row as
                        // a first row: position 1 after a null at 0 gives 1 - 1 = 0, so it draws
                        // in full, while position 3 after a contact row at 2 gives 3 > 0 and
                        // compares CONTACT_ID with row 2.
                        if ((position + (position > 0 && alContactNumbers.get(position - 1) == null ? -1 : 0)) > 0 &&
                                alContactNumbers.get(position).getAsString("CONTACT_ID").equals(alContactNumbers.get(position - 1).getAsString("CONTACT_ID"))) {

                            imgIcon.setVisibility(View.GONE);
                            imgIconDummy.setVisibility(View.VISIBLE);
                            tvName.setVisibility(View.GONE);

                        } else {

                            imgIcon.setVisibility(View.VISIBLE);
                            imgIconDummy.setVisibility(View.GONE);
                            tvName.setVisibility(View.VISIBLE);

                            // The speaker, options and WhatsApp handlers read their row index from
                            // the view tag, stored as text at bind time and parsed back on click.
                            imgVoice.setVisibility(View.VISIBLE);
                            imgVoice.setTag(position + "");
                            imgVoice.setOnClickListener(clickedView -> {

                                try {
                                    mListener.stopVoice();
                                    int clickedPosition = Integer.parseInt(clickedView.getTag().toString());
                                    // Speaks the contact's display name through the Speech
                                    // singleton once any current voice output is stopped.
                                    Speech.getInstance().say(alContactNumbers.get(clickedPosition).getAsString("DISPLAY_NAME"));

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });

                            imgSMS.setVisibility(View.VISIBLE);
                            // On follow-on rows of the same contact the options icon stays
                            // INVISIBLE, which still reserves its space, while the speaker icon is
                            // GONE.
                            imgSMS.setTag(position + "");
                            imgSMS.setPadding(5, 5, 5, 5);
                            imgSMS.setImageResource(R.drawable.__more_options_96dp);
                            imgSMS.setOnClickListener(clickedView -> {

                                try {

                                    mListener.stopVoice();

                                    final PopupMenu popup = new PopupMenu(getContext(), clickedView);
                                    popup.getMenuInflater().inflate(R.menu.ja_menu_contact_options, popup.getMenu());
                                    int clickedPosition = Integer.parseInt(clickedView.getTag().toString());

                                    // Loads this contact's phonetic equivalents before the menu is
                                    // shown, so the previous-ids item can be removed when there
                                    // are none.
                                    prepareUidList(alContactNumbers.get(clickedPosition).getAsString("DISPLAY_NAME"));
                                    if (alUidList.size() == 0) {
                                        popup.getMenu().removeItem(R.id.action_previous_ids);
                                    }
                                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            mListener.stopVoice();
                                            int itemPosition = Integer.parseInt(clickedView.getTag().toString());
                                            switch (item.getItemId()) {
                                                case R.id.action_edit: {
                                                    try {
                                                        // Register a contacts observer (once) before launching the
                                                        // editor so the edit is picked up. A failure here is
                                                        // ignored so the editor still opens.
                                                        if (contactsObserver == null) {
                                                            Service_Reminder.MyContentObserver mObserver = new Service_Reminder.MyContentObserver(getContext().getApplicationContext());
                                                            getContext().getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
                                                            contactsObserver = mObserver;
                                                        }
                                                    } catch (Exception e) {

                                                    }
                                                    // The contact's id and lookup key form a lookup URI;
                                                    // ACTION_EDIT with the contact item MIME type asks
                                                    // the system contact editor to open it.
                                                    int id = alContactNumbers.get(itemPosition).getAsInteger("CONTACT_ID");
                                                    String lookup = alContactNumbers.get(itemPosition).getAsString("LOOKUP_KEY");
                                                    Intent i = new Intent(Intent.ACTION_EDIT);
                                                    Uri uri = ContactsContract.Contacts.getLookupUri(id, lookup);
                                                    i.setDataAndType(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                                    mListener.startAnActivity(i, 0, true);
                                                }
                                                break;

                                                case R.id.action_previous_ids:
                                                    // Opens the list that prepareUidList filled above
                                                    // for the same display name.
                                                    showUidList(alContactNumbers.get(itemPosition).getAsString("DISPLAY_NAME"));
                                                    break;

                                                case R.id.action_uniq_id:
                                                    // Starts a new phonetic equivalent prefilled with
                                                    // the current search string; id 0 means saveUniquqID
                                                    // leaves the record's ID unset.
                                                    addUniqueID(alContactNumbers.get(itemPosition).getAsString("DISPLAY_NAME"), mSearchString, 0, null);
                                                    break;
                                            }
                                            return false;
                                        }
                                    });
                                    popup.show();


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        }

                        // WhatsApp is offered only when StaticFxs.hasWhatsApp passes and
                        // ContactData.getWAContact returns nonzero for this number; otherwise the
                        // icon stays GONE from the reset above.
                        if (StaticFxs.hasWhatsApp(getActivity()) && ContactData.getWAContact(getActivity(), alContactNumbers.get(position).getAsString("NUMBER")) != 0) {
                            imgWhatsApp.setVisibility(View.VISIBLE);

                            imgWhatsApp.setTag(position + "");
                            imgWhatsApp.setOnClickListener(clickedView -> {

                                try {

                                    int clickedPosition = Integer.parseInt(clickedView.getTag().toString());

                                    // Hands the row's number and name to CommunicationUtils with
                                    // the WhatsApp type; the remaining text arguments are empty
                                    // and the last is null.
                                    CommunicationUtils.communicate(getActivity(), CommunicationUtils.CM_TYPE_WA,
                                            alContactNumbers.get(clickedPosition).getAsString("NUMBER"), "",
                                            alContactNumbers.get(clickedPosition).getAsString("DISPLAY_NAME"), "", "", "", "", null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });

                        }
                    } else {
                        // Bare-number rows show the list position as their id and hide the name
                        // and icon, so only the number line is visible.
                        tvId.setText(String.valueOf(position));
                        tvName.setText(alContactNumbers.get(position).getAsString("number"));
                        tvNumber.setText(alContactNumbers.get(position).getAsString("number"));

                        imgIcon.setVisibility(View.GONE);
                        imgIconDummy.setVisibility(View.VISIBLE);
                        tvName.setVisibility(View.GONE);
                    }


                    // The letter tile is drawn from the name view's text, even on rows where that
                    // view is hidden.
                    ImageUtils.setLetterTile(getContext(), imgIcon, tvName.getText().toString(), alContactNumbers.get(position).getAsString("NUMBER"));

                }
            } catch (Exception e) {
                // A bind failure is logged and leaves the row in whatever state it had reached.
                Log.d(".onBindView", e.toString());
            }

        }

        // Reports whether the data rows belong to more than one contact by comparing every
        // CONTACT_ID with that of the first data row, skipping a leading null control row. Any
        // exception, including reaching a later null entry, makes it return false; for [null, A,
        // null] the scan stops at index 2 and yields false.
        private boolean multipleContacts() {
            try {

                int firstRec = (alContactNumbers.get(0) == null ? 1 : 0);
                String id = alContactNumbers.get(firstRec).getAsString("CONTACT_ID");
                for (int i = firstRec; i < alContactNumbers.size(); i++) {
                    if (!id.equals(alContactNumbers.get(i).getAsString("CONTACT_ID"))) {
                        return true;
                    }
                }

            } catch (Exception e) {
            }
            return false;
        }

        // Fills a control row. Row 0 becomes a link back to the search field; any other control
        // row becomes an association input only when the list holds a single contact and more than
        // one entry, and is otherwise left empty.
        private void drawOptions(LinearLayout ll, int position) {
            try {
                // The container is recycled, so earlier children are removed before new ones are
                // added.
                ll.removeAllViews();
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setPadding(5, 0, 5, 0);

                // 40dp converted to pixels for the current screen density, for example 80px at
                // density 2.0.
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                TypedValue outValue = new TypedValue();

                // Resolves the theme's selectable background so the added buttons show the
                // standard touch feedback.
                getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

                if (position == 0) {
                    Button tvFooter = new Button(getContext());
                    tvFooter.setGravity(Gravity.LEFT | Gravity.START);
                    tvFooter.setLayoutParams(llp);
                    // A list holding only this null entry reads "Choose a contact". Several
                    // contacts give "Whom did you mean? Choose another contact". A single contact
                    // with more entries gets just "Choose another contact".
                    if (multipleContacts() || alContactNumbers.size() == 1) {
                        tvFooter.setText(Html.fromHtml("Whom did you mean? <u>Choose " + (alContactNumbers.size() > 1 ? "another" : "a") + " contact</u>"));
                    } else {
                        tvFooter.setText(Html.fromHtml("<u>Choose another contact</u>"));
                    }
                    tvFooter.setAllCaps(false);
                    tvFooter.setTextColor(Color.BLUE);
                    tvFooter.setBackgroundResource(outValue.resourceId);
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Stops speech, empties the host's listen field and passes it to
                                // showFocus.
                                mListener.stopVoice();
                                mListener.getActivity().edListen.setText("");
                                mListener.getActivity().showFocus(mListener.getActivity().edListen);
                            } catch (Exception e) {
                            }
                        }
                    });
                    ll.addView(tvFooter);
                } else if (!multipleContacts() && alContactNumbers.size() > 1) {
                    ll.setOrientation(LinearLayout.HORIZONTAL);

                    String displayName = alContactNumbers.get(1).getAsString("DISPLAY_NAME");
                    // Zero width with weight 1 lets the input take all space left beside the
                    // fixed-size done button.
                    LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    inputParams.gravity = Gravity.CENTER_VERTICAL;
                    inputParams.weight = 1;

                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    View view = inflater.inflate(R.layout.ja_dialog_input_text, null);
                    view.setLayoutParams(inputParams);

                    final TextInputLayout inputLayout = view.findViewById(R.id.inputLayout);
                    final AutoCompleteTextView input = view.findViewById(R.id.input);
                    input.setText(mSearchString);
                    // The hint names the contact, shortened by ModuleManager.compressedText with a
                    // limit of 20, while the input starts with the search string.
                    inputLayout.setHint(Html.fromHtml("Associate [" + ModuleManager.compressedText(displayName, 20) + "] with"));

                    ll.addView(view);

                    // The done button is a 35dp square.
                    int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
                    LinearLayout.LayoutParams doneButtonParams = new LinearLayout.LayoutParams(size, size);
                    doneButtonParams.gravity = Gravity.CENTER_VERTICAL;

                    ImageButton imgDone = new ImageButton(getContext());
                    imgDone.setLayoutParams(doneButtonParams);

                    imgDone.setBackgroundResource(outValue.resourceId);
                    imgDone.setImageResource(R.drawable.btn_icon_done);
                    // setImageTintList exists only from API 21, so older devices keep the
                    // drawable's own colors.
                    if (PermissionManager.is21()) {
                        imgDone.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.__colorAccent)));
                    }
                    // Saves the typed text as a phonetic equivalent of displayName, then removes
                    // this control row by its bind-time position. saveUniquqID rethrows failures,
                    // so on error the row stays and no Saved toast appears.
                    imgDone.setOnClickListener(clickedView -> {
                        try {
                            EditFx.hideFocus(getContext(), input);
                            saveUniquqID(input.getText().toString(), displayName, 0);
                            alContactNumbers.remove(position);
                            raContactNumbers.notifyItemRemoved(position);
                            MsgHelper.ToastIt("Saved");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    ll.addView(imgDone);

                }

            } catch (Exception e) {
            }
        }


        // Row moves and dismissals are not handled; both callbacks return false and leave the list
        // as it is.
        @Override
        public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
            return false;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
            return false;
        }


        // Tapping a data row sends its name, with a trailing space, and its formatted number to
        // the host, and control rows are ignored. For a bare-number row the name is empty and the
        // lowercase number key is used.
        @Override
        public void onClick(RecyclerListAdapter adapter, View itemView, int position) {
            try {
                if (alContactNumbers.get(position) == null) {
                    return;
                } else {
                    String name = alContactNumbers.get(position).containsKey("DISPLAY_NAME") ? alContactNumbers.get(position).getAsString("DISPLAY_NAME") + " " : "";
                    String number = PhoneNumberCleaner.format(alContactNumbers.get(position).getAsString(alContactNumbers.get(position).containsKey("NUMBER") ? "NUMBER" : "number"));
                    mListener.runCommandWithContact(name, number);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Shows a text dialog for a phonetic equivalent of displayName, prefilled with uuid. A
     * positive id titles it Edit and is passed on to saveUniquqID, while 0 titles it New. Blank
     * input is dropped, and onComplete runs only after a save that did not throw.
     */
    final void addUniqueID(final String displayName, final String uuid, final int id, final Runnable onComplete) {

        try {
            mListener.stopVoice();
            String title = "<u>" + (id > 0 ? "Edit" : "New") + " Phonetic Equivalent</u>:<br/><strong>" + displayName + "</strong>";
            DialogInput.showString(getContext(), uuid, title, value -> {

                try {
                    if (value.trim().equals(""))
                        return;

                    saveUniquqID(value, displayName, id);

                    EditFx.hideFocus(getContext(), rvContactList);
                    if (onComplete != null)
                        onComplete.run();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a Table_Alternatives record mapping the spoken value to displayName through
     * ActivityEx.Db, and sets the ID only for a positive id. Failures are printed and rethrown as
     * RuntimeException, and the callers' catch blocks rely on that to skip their follow-up steps.
     */
    final void saveUniquqID(String value, String displayName, int id) {
        try {
            Table_Alternatives alternative = new Table_Alternatives();
            if (id > 0) {
                alternative.setID(id);
            }
            alternative.setFieldWordFrom(value);
            alternative.setFieldWordTo(displayName);
            alternative.save(ActivityEx.Db);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Refills alUidList with the phonetic equivalents that Table_Alternatives.getAll returns for
     * displayName. The list and its adapter are created only on the first call and reused
     * afterwards, so showUidList and the delete handler work on the same objects.
     */
    final void prepareUidList(final String displayName) {
        try {
            if (caUidList == null) {
                alUidList = new ArrayList<>();
                caUidList = new CustomAdapter<>(getContext(), R.layout.ja_lv_quicknotes, R.id.tvItem, alUidList, new CustomAdapter.AdapterCallbacks() {
                    @Override
                    public void onItemView(final int position, View view) {
                        try {
                            TextView tvItem = view.findViewById(R.id.tvItem);
                            final ImageView imgDelete = view.findViewById(R.id.imgDelete);
                            // Each item shows the spoken form; its delete icon asks for
                            // confirmation before anything is removed.
                            tvItem.setText(alUidList.get(position).getFieldWordFrom());
                            imgDelete.setVisibility(View.VISIBLE);
                            imgDelete.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    new AlertDialog.Builder(getContext())
                                            .setTitle(R.string.action_confirm)
                                            .setMessage(R.string.msg_delete_confirm)
                                            .setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        // The record is deleted from the database before it
                                                        // leaves the list; if the deletion throws, the list
                                                        // is left unchanged.
                                                        alUidList.get(position).delete(ActivityEx.Db);
                                                        alUidList.remove(position);
                                                        caUidList.notifyDataSetChanged();
                                                    } catch (Exception e) {
                                                    }
                                                    try {
                                                        // Closes the open dialog once its last entry is
                                                        // gone.
                                                        if (alUidList.size() == 0 && mUidListDialog != null) {
                                                            mUidListDialog.dismiss();
                                                        }
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            })
                                            .setNegativeButton(R.string.action_no_no, null)
                                            .show();
                                }
                            });
                        } catch (Exception e) {
                            Log.e("onItemView", e.toString());
                        }
                    }
                });
                caUidList.bAddNull = false;
            }
            // Clearing first keeps the entries of a previously opened contact out of this one.
            alUidList.clear();
            caUidList.mergeLists(Table_Alternatives.getAll(ActivityEx.Db, "", displayName), alUidList);
            caUidList.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("prepareUidList", e.toString());
        }
    }

    /**
     * Shows the entries held in caUidList, so prepareUidList must already have run for the same
     * name, as the popup does. Tapping an entry reopens it for editing with its own id, and the
     * neutral button starts a new one from the search string; both paths clear mUidListDialog.
     */
    final void showUidList(final String displayName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(Html.fromHtml("<u>Phonetic Equivalents</u>:<br/><strong>" + displayName + "</strong>"))
                .setAdapter(caUidList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int position) {
                        dialog.dismiss();
                        mUidListDialog = null;
                        // getFieldWordTo holds the display name and getFieldWordFrom the spoken
                        // form, matching how saveUniquqID writes them.
                        addUniqueID(alUidList.get(position).getFieldWordTo(),
                                alUidList.get(position).getFieldWordFrom(),
                                alUidList.get(position).getID(), null);
                    }
                })
                .setNeutralButton(R.string.action_enter_unique_id, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mUidListDialog = null;
                        addUniqueID(displayName, mSearchString, 0, null);
                    }
                })
                .setPositiveButton(R.string.action_close, null);
        mUidListDialog = builder.create();
        mUidListDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // For request code 155 with RESULT_OK, the list is replaced by the contact from the OBJECT
        // extra, placed between two null control rows. Row 0 then shows the choose-another link,
        // and row 2 shows the association input, because multipleContacts returns false for this
        // list.
        if ((requestCode == 155) && (resultCode == Activity.RESULT_OK)) {
            ContentValues content = intent.getParcelableExtra("OBJECT");
            alContactNumbers.clear();
            alContactNumbers.add(null);
            alContactNumbers.add(content);
            alContactNumbers.add(null);
            raContactNumbers.notifyDataSetChanged();

        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context that does not implement InteractionListener fails at attach with a
        // RuntimeException.
        if (context instanceof InteractionListener) {
            mListener = (InteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


}
