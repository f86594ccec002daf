/*
 * Shows the voice commands that match a search, or the options under one command, and reads the
 * results aloud. The two lists share one row layout, and only one of them is visible at a time.
 * onCreate reads the search text and the starting parent from the arguments. onCreateView builds
 * both adapters and calls refreshVoiceCommandList, which fills the command list or, when
 * mParentCommand is non-zero, hands off to refreshCommandOptionsList. mParentCommand picks the
 * mode: showMore sets it, onBackPressed clears it, and mInitialParent overrides it on every
 * refresh while it is non-zero.
 */
package main.java.com.selvavia._new_ui.module_voiceguide.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selvavia.speech.synthesis.CmdClasses;
import com.selvavia.speech.synthesis.CmdConstants;
import com.selvavia.speech.synthesis.DB.DBHelper;
import com.selvavia.speech.synthesis.DB.Table_CommandOptions;
import com.selvavia.speech.synthesis.DB.Table_VoiceCommands;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.static_fx.TestMode;
import main.java.com.selvavia._new_ui.voice_commands.editor.Activity_ItemsEdit;

import net.gotev.speech.Speech;

public class FragmentOptions extends FragmentEx {
    private static final String ARG_SEARCH = "search";
    private static final String ARG_INITIAL_PARENT = "parent";
    private static final String NL = "\n";
    /**
     * Search text from the arguments. It is passed to VoiceOptions.openList, and on the first
     * empty spoken result it also goes to the apps processor.
     */
    public String mSearchText = "";
    /**
     * Parent id from the arguments. While it is non-zero, every refresh forces mParentCommand to
     * it, so the options list is shown. The value -3 also makes tapping an option run it and
     * finish the activity.
     */
    public int mInitialParent = 0;
    /**
     * Zero means the top-level command list is shown; any other value is the command_id whose
     * options are listed. It also gates the open button and the goto and edit menu items.
     */
    public int mParentCommand = 0;
    FastScrollRecyclerView rvVoiceCommands, rvCommandOptions;
    RecyclerListAdapter<Table_VoiceCommands> raVoiceCommands;
    RecyclerListAdapter<Table_CommandOptions> raCommandOptions;
    ArrayList<Table_VoiceCommands> alVoiceCommands;
    ArrayList<Table_CommandOptions> alCommandOptions;
    private InteractionListener mListener;
    private View mRootView = null;
    /**
     * A focus change on either list is treated like a click, which only stops speech.
     */
    private final View.OnFocusChangeListener mFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            mOnClickListener.onClick(v);
        }
    };
    private final RecyclerListAdapter.Binder mBinderVoiceCommands = new RecyclerListAdapter.Binder() {

        // Shared by the three row buttons. Each button's tag holds its row position as a string,
        // set in onBindView, and the view id picks the action. Speech is stopped in its own try,
        // so a failure there still lets the action run.
        private final View.OnClickListener mItemClickListener = v -> {
            try {
                mListener.stopVoice();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                int rPos = Integer.parseInt(v.getTag().toString());
                int id = v.getId();
                switch (id) {
                    case R.id.btnOpen:
                        openCommand(rPos);
                        break;
                    case R.id.btnMore:
                        showMore(rPos);
                        break;
                    case R.id.btnOptions:
                        showPopupOptions(v, rPos);
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        };

        @Override
        public void onBindView(final RecyclerListAdapter adapter, final RecyclerListAdapter.ItemViewHolder holder, int position) {
            try {
                TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                TextView tvMemo = holder.mItemView.findViewById(R.id.tvMemo);
                TextView tvKeywords = holder.mItemView.findViewById(R.id.tvKeywords);
                ImageButton btnOpenCommand = holder.mItemView.findViewById(R.id.btnOpen);
                ImageButton btnMoreCommands = holder.mItemView.findViewById(R.id.btnMore);
                ImageButton btnOptions = holder.mItemView.findViewById(R.id.btnOptions);

                // Rows are numbered from 1 to match the numbers read aloud by
                // refreshVoiceCommandList. Newlines in the description are flattened so the memo
                // reads as one line.
                tvName.setText((position + 1) + ") " + alVoiceCommands.get(position).getField("command_name"));
                tvMemo.setText(alVoiceCommands.get(position).getField("command_desc").replace("\n", " "));

                int command_id = alVoiceCommands.get(position).getFieldInt("command_id");
                // Keywords are looked up in the database on every bind; an empty result hides the
                // row's keyword line.
                String keywords = VoiceOptions.getKeywordsStr(DB, command_id);
                if (TextUtils.isEmpty(keywords)) {
                    tvKeywords.setVisibility(View.GONE);
                } else {
                    tvKeywords.setText(TextUtils.isEmpty(keywords) ? "" : "Keywords: " + keywords);
                    tvKeywords.setVisibility(View.VISIBLE);
                }

                // Tags are set again on each bind because a recycled view still carries the
                // position of the row it last showed.
                btnOpenCommand.setTag("" + position);
                btnMoreCommands.setTag("" + position);
                btnOptions.setTag("" + position);
                btnOpenCommand.setOnClickListener(mItemClickListener);
                btnMoreCommands.setOnClickListener(mItemClickListener);
                btnOptions.setOnClickListener(mItemClickListener);

                // The open button shows only at top level, and only for commands that CmdConstants
                // reports as openable. This is the same test that openCommand and the goto menu
                // item apply. The more button is always hidden.
                btnOpenCommand.setVisibility((mParentCommand == 0 && CmdConstants.isOpenable(command_id)) ? View.VISIBLE : View.GONE);
                btnMoreCommands.setVisibility(View.GONE);
                btnOptions.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Dragging and swiping are refused in both lists.
        @Override
        public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
            return false;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
            return false;
        }

        @Override
        public void onClick(RecyclerListAdapter adapter, View v, int position) {
            // A tap anywhere on a row acts like its open button; openCommand ignores rows that are
            // not openable.
            openCommand(position);
        }

        @Override
        public boolean onLongClick(RecyclerListAdapter adapter, View v, int position) {
            // A long press only stops speech, swallowing any failure, and returns false.
            try {
                mListener.stopVoice();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
    };
    private final RecyclerListAdapter.Binder mBinderCommandOptions = new RecyclerListAdapter.Binder() {

        @Override
        public void onBindView(final RecyclerListAdapter adapter, final RecyclerListAdapter.ItemViewHolder holder, int position) {
            try {
                TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                TextView tvMemo = holder.mItemView.findViewById(R.id.tvMemo);
                TextView tvKeywords = holder.mItemView.findViewById(R.id.tvKeywords);
                ImageButton btnOpenCommand = holder.mItemView.findViewById(R.id.btnOpen);
                ImageButton btnMoreCommands = holder.mItemView.findViewById(R.id.btnMore);
                ImageButton btnOptions = holder.mItemView.findViewById(R.id.btnOptions);

                // Option rows reuse the command row layout, and their numbering matches what
                // refreshCommandOptionsList reads aloud.
                tvName.setText((position + 1) + ") " + alCommandOptions.get(position).getField("option_name"));
                tvMemo.setText(alCommandOptions.get(position).getField("option_desc").replace("\n", " "));

                int command_id = alCommandOptions.get(position).getFieldInt("command_id");
                VoiceOptions.getKeywordsStr(DB, command_id);
                // The keyword line and all three buttons are hidden for options, so tapping the
                // row is the only action.
                tvKeywords.setVisibility(View.GONE);

                btnOpenCommand.setTag("" + position);
                btnMoreCommands.setTag("" + position);
                btnOptions.setTag("" + position);

                btnOpenCommand.setVisibility(View.GONE);
                btnMoreCommands.setVisibility(View.GONE);
                btnOptions.setVisibility(View.GONE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
            return false;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
            return false;
        }

        @Override
        public void onClick(RecyclerListAdapter adapter, View v, int position) {
            try {
                mListener.stopVoice();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                // Only the -3 starting parent runs a tapped option: VoiceOptions.handleCommand
                // gets the option_id, then the host activity is closed. For any other parent a tap
                // only stops speech.
                if (mInitialParent == -3) {
                    VoiceOptions.handleCommand(mListener.getActivity(), alCommandOptions.get(position).getFieldInt("option_id"), "");
                    mListener.getActivity().finish();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public boolean onLongClick(RecyclerListAdapter adapter, View v, int position) {
            try {
                mListener.stopVoice();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
    };
    /**
     * Target of the focus listener and of the fragment's own onClick. It only stops speech and
     * swallows any failure, such as after onDetach has cleared mListener.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                mListener.stopVoice();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Created lazily by refreshVoiceCommandList. Every list load passes through that method before
     * refreshCommandOptionsList uses it.
     */
    DBHelper DB;
    /**
     * True until a speaking refresh of the command list finds nothing. Only that first empty
     * result sends mSearchText to the apps processor instead of saying that nothing was found.
     */
    public boolean veryFirst = true;

    /**
     * The arguments are kept in a Bundle so that onCreate can read them back, including when the
     * system recreates the fragment.
     */
    public static FragmentOptions newInstance(String searchText, int parentId) {
        FragmentOptions fragment = new FragmentOptions();
        Bundle args = new Bundle();
        args.putString(ARG_SEARCH, searchText);
        args.putInt(ARG_INITIAL_PARENT, parentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSearchText = getArguments().getString(ARG_SEARCH);
            mInitialParent = getArguments().getInt(ARG_INITIAL_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both adapters wrap backing lists that the refresh methods clear and refill in place, so
        // each adapter keeps the same list object. mListener has to be set by onAttach before this
        // runs.
        mRootView = inflater.inflate(R.layout.fragment_voice_options, container, false);
        try {
            rvVoiceCommands = mRootView.findViewById(R.id.rvVoiceCommands);
            rvVoiceCommands.setOnFocusChangeListener(mFocusListener);
            alVoiceCommands = new ArrayList<>();
            raVoiceCommands = new RecyclerListAdapter<>(mListener.getActivity(), rvVoiceCommands, R.layout.__lv_voice_options, alVoiceCommands, 1, 1, null, mBinderVoiceCommands);

            rvCommandOptions = mRootView.findViewById(R.id.rvCommandOptions);
            rvCommandOptions.setOnFocusChangeListener(mFocusListener);
            alCommandOptions = new ArrayList<>();
            raCommandOptions = new RecyclerListAdapter<>(mListener.getActivity(), rvCommandOptions, R.layout.__lv_voice_options, alCommandOptions, 1, 1, null, mBinderCommandOptions);

            refreshVoiceCommandList();
        } catch (Exception e) {
            Log.e("onCreateView", e.toString());
        }
        return mRootView;
    }

    @Override
    public boolean onBackPressed() {
        // Back steps from an options list to the command list. With a starting parent set, both
        // ids are cleared and true is returned without reloading. Otherwise the command list is
        // reloaded without speech and false is returned. At top level it returns true.
        if (mParentCommand != 0) {
            mParentCommand = 0;
            if (mInitialParent != 0) {
                mInitialParent = 0;
                return true;
            }
            refreshVoiceCommandList(false);
            return false;
        }
        return true;
    }

    private void showPopupOptions(View v, final int rPos) {
        try {
            PopupMenu popup = new PopupMenu(getContext(), v);
            popup.getMenuInflater().inflate(R.menu.ja_menu_command_options, popup.getMenu());

            // The menu mirrors the row buttons: goto appears only for openable commands at top
            // level, sub-commands never, and edit only for admins at top level. Speak is always
            // kept and reads the command description.
            if (!(mParentCommand == 0 && CmdConstants.isOpenable(alVoiceCommands.get(rPos).getFieldInt("command_id")))) {
                popup.getMenu().removeItem(R.id.action_goto);
            }
            popup.getMenu().removeItem(R.id.action_sub_commands);
            if (!(TestMode.isAdmin(getContext()) && mParentCommand == 0)) {
                popup.getMenu().removeItem(R.id.action_edit);
            }

            popup.setOnMenuItemClickListener(item -> {
                try {
                    switch (item.getItemId()) {
                        case R.id.action_goto:
                            openCommand(rPos);
                            break;
                        case R.id.action_sub_commands:
                            showMore(rPos);
                            break;
                        case R.id.action_speak:
                            Speech.getInstance().say(alVoiceCommands.get(rPos).getField("command_desc"), null);
                            break;
                        case R.id.action_edit:
                            editText(rPos);
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Every menu click is reported as handled, including ids that match no case.
                return true;
            });

            popup.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openCommand(int rPos) {
        try {
            mListener.stopVoice();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // This is the same openable test used for button visibility, so opening a row at a
            // sub-level or a non-openable row does nothing.
            if (mParentCommand == 0 && CmdConstants.isOpenable(alVoiceCommands.get(rPos).getFieldInt("command_id"))) {
                VoiceOptions.handleCommand(mListener.getActivity(), alVoiceCommands.get(rPos).getFieldInt("command_id"), "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showMore(int rPos) {
        try {
            // Setting mParentCommand makes the following refresh load that command's options
            // instead of the command list.
            mParentCommand = alVoiceCommands.get(rPos).getFieldInt("command_id");
            refreshVoiceCommandList();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void editText(int rPos) {
        try {
            Intent intent = new Intent(mListener.getActivity(), Activity_ItemsEdit.class);
            // Request code 220 is matched in onActivityResult, which reloads the list without
            // speech when the editor returns RESULT_OK.
            intent.putExtra("ID", alVoiceCommands.get(rPos).getFieldInt("command_id"));
            intent.putExtra("WHAT", 1);
            mListener.getActivity().startAnActivity(intent, 220, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        mOnClickListener.onClick(v);
    }

    private void refreshVoiceCommandList() {
        refreshVoiceCommandList(true);
    }

    private void refreshVoiceCommandList(boolean speakResult) {
        try {
            // A starting parent wins over any parent chosen since, so while it is non-zero the
            // options list is always shown.
            if (mInitialParent != 0) {
                mParentCommand = mInitialParent;
            }
            if (DB == null) {
                DB = new DBHelper(mListener.getActivity());
            }
            if (mParentCommand != 0) {
                refreshCommandOptionsList(speakResult);
                return;
            } else {
                rvCommandOptions.setVisibility(View.GONE);
                rvVoiceCommands.setVisibility(View.VISIBLE);
            }
            alVoiceCommands.clear();
            ArrayList<Table_VoiceCommands> list = VoiceOptions.openList(DB, mSearchText);

            StringBuilder sb = new StringBuilder();
            ActivityEx.isAppMM(mListener.getActivity());

            // Builds the spoken text. The first description is added without a number. When a
            // second item arrives, "1" and a blank line are inserted in front, and each later item
            // is preceded by a separator and its count. For items A and B this gives 1, A, 2, B,
            // separated by blank lines; a single result is read with no number.
            if (list != null) {
                for (Table_VoiceCommands voiceCommand : list) {
                    alVoiceCommands.add(voiceCommand);
                    if (alVoiceCommands.size() != 1) {
                        if (alVoiceCommands.size() == 2) {
                            sb.insert(0, 1);
                            sb.insert(1, NL + NL);
                        }
                        sb.append(" ");
                        sb.append(NL).append(NL).append(NL);

                        sb.append(alVoiceCommands.size());
                        sb.append(NL).append(NL);
                    }
                    sb.append(voiceCommand.getField("command_desc"));
                    sb.append(NL).append(NL);
                }
            }
            raVoiceCommands.notifyDataSetChanged();
            // Speech still playing is stopped before the new result is announced.
            mListener.stopVoice();
            if (speakResult) {
                if (sb.length() > 0) {
                    // More than four results are not read one by one. For example, seven results
                    // become "7 Options found." followed by a prompt to browse or say the command.
                    if (alVoiceCommands.size() > 4) {
                        sb = new StringBuilder();
                        sb.append(alVoiceCommands.size()).append(" Options found. ");
                        sb.append(NL).append(NL);
                        sb.append(" " + "Browse through these and select the option or say the right command or one of its equivalents");
                    }
                    Speech.getInstance().say("" + sb.toString(), null);
                } else {
                    // With no results, mOnEvents is told that the command finished, when it is
                    // set. Listening is then restarted and aborted is reset.
                    if (mListener.getVoiceHelper().mOnEvents != null) {
                        mListener.getVoiceHelper().mOnEvents.onCommandFinish(new CmdClasses.CommandResult(10, 1), mListener.getVoiceHelper().mSynthesisData.mProcessedText);
                    }
                    mListener.startVoiceEx(false);
                    mListener.getVoiceHelper().aborted = false;
                    // On the first empty result with a search text, that text goes to the apps
                    // processor. Later empty results copy the current synthesis data into
                    // mLastSynthesisData and say that nothing was found, with the helper's
                    // callback attached.
                    if (veryFirst && !TextUtils.isEmpty(mSearchText)) {
                        mListener.getVoiceHelper().mVoiceHelperApps.processCommand_Apps(mSearchText);
                    } else {
                        mListener.getVoiceHelper().mLastSynthesisData = mListener.getVoiceHelper().mSynthesisData.copy();
                        Speech.getInstance().say("" + "No Options found." + NL + " please say again", mListener.getVoiceHelper().mTextToSpeechCallback);
                    }
                    // Cleared only on a spoken empty result, so silent refreshes never use up the
                    // first-result handling.
                    veryFirst = false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the options of mParentCommand, swaps which list is visible, and builds the spoken text
     * the same way as refreshVoiceCommandList. Unlike there, an empty result always says that
     * nothing was found and neither notifies mOnEvents nor restarts listening.
     */
    private void refreshCommandOptionsList(boolean speakResult) {
        try {
            rvCommandOptions.setVisibility(View.VISIBLE);
            rvVoiceCommands.setVisibility(View.GONE);
            alCommandOptions.clear();
            ArrayList<Table_CommandOptions> list = Table_CommandOptions.getList(DB.getWritableDatabase(), mParentCommand, true);
            StringBuilder sb = new StringBuilder();
            for (Table_CommandOptions commandOption : list) {
                alCommandOptions.add(commandOption);
                if (alCommandOptions.size() != 1) {
                    if (alCommandOptions.size() == 2) {
                        sb.insert(0, 1);
                        sb.insert(1, NL + NL);
                    }
                    sb.append(" ");
                    sb.append(NL).append(NL).append(NL);
                    sb.append(alCommandOptions.size());
                    sb.append(NL).append(NL);
                }
                sb.append(commandOption.getField("option_desc"));
                sb.append(NL).append(NL);
            }
            raCommandOptions.notifyDataSetChanged();
            mListener.stopVoice();
            if (speakResult) {
                if (sb.length() > 0) {
                    if (alCommandOptions.size() > 4) {
                        sb = new StringBuilder();
                        sb.append(alCommandOptions.size()).append(" Options found. ");
                        sb.append(NL).append(NL);
                        sb.append(" " + "Browse through these and select the option or say the right command or one of its equivalents");
                    }
                    Speech.getInstance().say("" + sb.toString(), null);
                } else {
                    mListener.getVoiceHelper().mLastSynthesisData = mListener.getVoiceHelper().mSynthesisData.copy();
                    Speech.getInstance().say("" + "No Options found." + NL + " please say again", mListener.getVoiceHelper().mTextToSpeechCallback);
                    veryFirst = false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host has to implement InteractionListener; any other host fails with an exception
        // when attached.
        if (context instanceof InteractionListener) {
            mListener = (InteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the editor started by editText triggers a reload, and that
        // reload is silent.
        if (requestCode == 220 && resultCode == Activity.RESULT_OK) {
            refreshVoiceCommandList(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Listener calls made after this throw, and the surrounding catch blocks print them.
        mListener = null;
    }
}
