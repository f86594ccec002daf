/*
 * Lists the user's phone modes as a numbered choice when the search text is the phone-mode token,
 * and runs the chosen mode through the host. onCreate reads the search text from the arguments.
 * onCreateView wires a single list into the command-list slot of the shared layout and calls
 * refreshOptions, which adds one Bundle per mode. A tap stops speech and hands the mode's ID and
 * NAME to the host's runCommandWithPhoneMode; focus changes and long presses only stop speech.
 */
package main.java.com.selvavia._new_ui.module_voiceguide.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_phonemodes.PhoneModes;

public class FragmentPhoneModeOptions extends FragmentEx {
    private static final String ARG_SEARCH = "search";
    public String mSearchText;
    /**
     * One Bundle per phone mode, holding NAME for display and ID for runCommandWithPhoneMode.
     * refreshOptions clears and refills this list in place.
     */
    ArrayList<Bundle> alOptions;
    RecyclerListAdapter<Bundle> raOptions;
    private InteractionListener mListener;
    private FastScrollRecyclerView rvOptions;
    private View mRootView = null;
    private final View.OnFocusChangeListener mFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            mOnClickListener.onClick(v);
        }
    };
    private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {

        @Override
        public void onBindView(final RecyclerListAdapter adapter, final RecyclerListAdapter.ItemViewHolder holder, int position) {
            try {
                TextView tvVariable = holder.mItemView.findViewById(R.id.tvVariable);
                // The position is shown from 1 and in bold through HTML. Any exception is
                // swallowed, which leaves the row's earlier text in place.
                tvVariable.setText(Html.fromHtml("<strong>" + (position + 1) + "</strong>" + ") " + alOptions.get(position).getString("NAME")));
            } catch (Exception ex) {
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
                // Both calls share one try, so if stopping speech throws, the mode is not run and
                // the error is only logged.
                mListener.stopVoice();
                mListener.runCommandWithPhoneMode(alOptions.get(position).getInt("ID"), alOptions.get(position).getString("NAME"));
            } catch (Exception ex) {
                Log.e("onClick", ex.toString());
            }
        }

        @Override
        public boolean onLongClick(RecyclerListAdapter adapter, View v, int position) {
            // A long press only stops speech, ignoring any failure, and returns false.
            try {
                mListener.stopVoice();
            } catch (Exception ignored) {
            }
            return false;
        }
    };
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                mListener.stopVoice();
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * The search text goes into the arguments so that onCreate can read it back when the fragment
     * is created again.
     */
    public static FragmentPhoneModeOptions newInstance(String searchText) {
        FragmentPhoneModeOptions fragment = new FragmentPhoneModeOptions();
        Bundle args = new Bundle();
        args.putString(ARG_SEARCH, searchText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSearchText = getArguments().getString(ARG_SEARCH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_voice_options, container, false);
        try {
            // The layout's command list is reused to hold the phone-mode options.
            rvOptions = (FastScrollRecyclerView) mRootView.findViewById(R.id.rvVoiceCommands);
            rvOptions.setOnFocusChangeListener(mFocusListener);
            alOptions = new ArrayList<>();
            raOptions = new RecyclerListAdapter<>(getActivity(), rvOptions, R.layout.ja_lv_single, alOptions, null, mBinder);
            refreshOptions();
        } catch (Exception e) {
            Log.e("onCreateView", e.toString());
        }
        return mRootView;
    }

    @Override
    public void onClick(View v) {
        mOnClickListener.onClick(v);
    }

    private void refreshOptions() {
        try {
            alOptions.clear();
            // Any other search text leaves the list empty. A null search text makes the String
            // switch throw, the catch logs it, and the adapter is not notified.
            switch (mSearchText) {
                case "{phone_mode}":
                    PhoneModes pm = new PhoneModes(getActivity(), ActivityEx.Db);
                    // Modes are added only when openAuto(false) reports success. Otherwise the
                    // list stays empty, but the adapter is still notified.
                    if (pm.openAuto(false)) {
                        for (PhoneModes.Record rec : pm.recordsList) {
                            Bundle bundle = new Bundle();
                            bundle.putString("NAME", rec.MODE_NAME);
                            bundle.putInt("ID", rec.ID);
                            alOptions.add(bundle);
                        }
                    }
                    break;
            }
            raOptions.notifyDataSetChanged();
        } catch (Exception ex) {
            Log.e("refreshOptions", ex.toString());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InteractionListener) {
            // The host has to implement InteractionListener; any other host fails with an
            // exception when attached.
            mListener = (InteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Listener calls made after detach throw; the catch blocks log or swallow them.
        mListener = null;
    }
}
