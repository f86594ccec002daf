/*
 * Lists app records from the MediaTracks store (type "A"), filtered by the name passed to
 * newInstance, in a fast-scroll recycler view with icons fetched from PackageManager. Tapping a
 * row launches that package. Clicks, focus, hover and any scroll after the first one each refresh
 * stop speech through the hosting InteractionListener. refreshList reloads the records, announces
 * the count or an empty message and restarts listening. The host activity must implement
 * InteractionListener; it is held from onAttach until onDetach. Arguments are read in onCreate
 * before onCreateView builds the list.
 */
package main.java.com.selvavia._new_ui.module_voiceguide.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvavia.speech.synthesis.CmdClasses;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.MediaTracks;
import main.java.com.selvavia._new_ui.data_security.Activity_DataSecurity;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

import net.gotev.speech.Speech;

/**
 * Use the {@link FragmentApps#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentApps extends FragmentEx
{
    private static final String ARG_COMMAND = "command";

    /**
     * Filled from the arguments in onCreate. They stay 0 and null when the fragment is created
     * without them.
     */
    public int mCommand;
    public String mAppName;

    public FragmentApps()
    {
        // Required empty public constructor
    }

    private View mRootView = null;

    /**
     * Gaining or losing focus is handled exactly like a click, which stops speech.
     */
    private final View.OnFocusChangeListener mFocusListener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            mOnClickListener.onClick(v);
        }
    };
    /**
     * initialScroll is re-armed by each refresh. The first scroll callback after a refresh only
     * clears scrollStoppedVoice, so one later scroll schedules a single stop and further scrolls
     * schedule none until the next refresh.
     */
    public boolean initialScroll=true;
    public boolean scrollStoppedVoice=false;
    /**
     * Exceptions are swallowed, for example when mListener is null after onDetach.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                mListener.stopVoice();
            }
            catch (Exception e)
            {
            }
        }
    };
    private static final String ARG_APPNAME = "app_name";
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param command the command id
     * @param app_name the application name to filter by
     * @return A new instance of fragment FragmentApps.
     */
    public static FragmentApps newInstance(int command,String app_name)
    {
        FragmentApps fragment = new FragmentApps();
        Bundle args = new Bundle();
        args.putInt(ARG_COMMAND, command);
        args.putString(ARG_APPNAME, app_name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mCommand = getArguments().getInt(ARG_COMMAND);
            mAppName = getArguments().getString(ARG_APPNAME);
        }
    }

    private RecyclerListAdapter<ContentValues> raAppsList;
    private ArrayList<ContentValues> alAppsList;
    private FastScrollRecyclerView rvAppsList;


    /**
     * Replaced by a fresh query object on every refresh.
     */
    MediaTracks mAppsTracks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_voice_apps, container, false);
        try
        {
            // The binder reads alAppsList by position, so refreshList must change this same
            // instance and then notify the adapter.
            alAppsList = new ArrayList<>();
            rvAppsList = mRootView.findViewById(R.id.rvAppsList);
            rvAppsList.setOnFocusChangeListener(mFocusListener);
            rvAppsList.setOnHoverListener((v, event) ->
            {
                mListener.stopVoice();
                return false;
            });
            rvAppsList.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);

                    // Example: after a refresh, the first callback only clears the flag. The
                    // second posts a stop for 500 ms later and sets the flag, so the third and
                    // later callbacks post nothing.
                    if(initialScroll)scrollStoppedVoice=false;
                    else
                    {
                        if (!scrollStoppedVoice)
                        {
                            try
                            {
                                // The delayed stop rechecks mListener, since the fragment may
                                // detach during the 500 ms delay.
                                rvAppsList.postDelayed(() -> { if (mListener != null) mListener.stopVoice(); }, 500);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        scrollStoppedVoice=true;
                    }
                    initialScroll=false;
                }
            });

            // Reuses the contact row layout: SMS, WhatsApp, time and placeholder icon views are
            // hidden, and the package name fills both the id and number fields.
            raAppsList = new RecyclerListAdapter<ContentValues>(getContext(), rvAppsList, R.layout.__lv_contact, alAppsList, null, new RecyclerListAdapter.Binder()
            {
                @Override /** implements RecyclerListAdapter.Binder.onBindView() */
                public void onBindView(RecyclerListAdapter adapt, RecyclerListAdapter.ItemViewHolder holder, int position)
                {
                    try
                    {
                        TextView tvId = holder.mItemView.findViewById(R.id.tvId);

                        ImageView imgIconDummy = holder.mItemView.findViewById(R.id.imgIconDummy);
                        ImageView imgIcon = holder.mItemView.findViewById(R.id.imgIcon);

                        TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                        TextView tvTime = holder.mItemView.findViewById(R.id.tvTime);

                        TextView tvNumber = holder.mItemView.findViewById(R.id.tvNumber);

                        ImageView imgSMS = holder.mItemView.findViewById(R.id.imgSMS);
                        ImageView imgWhatsApp = holder.mItemView.findViewById(R.id.imgWhatsApp);

                        imgIconDummy.setVisibility(View.GONE);
                        imgSMS.setVisibility(View.GONE);
                        imgWhatsApp.setVisibility(View.GONE);
                        tvTime.setVisibility(View.GONE);

                        tvId.setText(alAppsList.get(position).getAsString("package"));
                        tvName.setText(alAppsList.get(position).getAsString("name"));
                        tvNumber.setText(alAppsList.get(position).getAsString("package"));
                        final PackageManager pm = getContext().getPackageManager();
                        // Throws if the package is no longer installed. The icon is cleared
                        // first so the recycled row does not keep another app's icon.
                        imgIcon.setImageDrawable(null);
                        ApplicationInfo ai = pm.getApplicationInfo(alAppsList.get(position).getAsString("package"), PackageManager.GET_META_DATA);
                        imgIcon.setImageDrawable(ai.loadIcon(pm));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Returning false disables moving, swipe dismissal and long-click handling.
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

                @Override
                public boolean onLongClick(RecyclerListAdapter adapter, View itemView, int position)
                {
                    return false;
                }

                @Override/** implements RecyclerListAdapter.Binder.onClick() */
                public void onClick(RecyclerListAdapter adapter, View view, int position)
                {
                    try
                    {
                        // Kept in its own try, so a failure to stop speech does not block the
                        // launch.
                        mListener.stopVoice();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    try
                    {
                        Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(alAppsList.get(position).getAsString("package"));
                        // getLaunchIntentForPackage returns null for packages without a launcher
                        // activity, so a toast is shown instead.
                        if (launchIntent != null)
                        {
                            startActivity(launchIntent);
                        }
                        else
                        {
                            MsgHelper.ToastIt(Lang.getString(getContext(),R.string.msg_unable_to_start));
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            // The first load announces the record count.
            refreshList(true);
        }
        catch (Exception e)
        {
            Log.e("onCreateView", e.toString());
        }
        return mRootView;
    }
    @Override
    public void onClick(View v)
    {
        mOnClickListener.onClick(v);
    }
    /**
     * Reloads the records, then restarts listening in both the empty and non-empty case. Example:
     * three records speak "3 Records". With speak false, say still runs but with an empty string.
     * Everything sits in a try with an empty catch, so a null mListener makes the whole refresh a
     * silent no-op.
     */
    private void refreshList(boolean speak)
    {
        try
        {
             mListener.stopVoice();
            // Re-arms the scroll logic so that the scroll caused by the reload does not count as
            // user scrolling.
            initialScroll=true;
            mAppsTracks = new MediaTracks(getActivity(), ActivityEx.Db, "A");
            alAppsList.clear();
            // Ordered by MEDIA_NAME ascending and filtered by mAppName, with the search opened at
            // 0.
            mAppsTracks.orderBy("MEDIA_NAME", "ASC").filter(mAppName,"").openSearch(0);
            alAppsList.addAll(mAppsTracks.recordList());
            raAppsList.notifyDataSetChanged();
            String speakMsg = "";
            if (alAppsList.size() == 0)
            {
                speakMsg = "No record found, Please Say again ";
                // On an empty result, output is cleared and finish is reported with module 13000
                // and the searched name.
                if(mListener.getVoiceHelper().mOnEvents !=null)
                {
                    mListener.getVoiceHelper().mOnEvents.clearOutput(true);
                    mListener.getVoiceHelper().mOnEvents.onCommandFinish(new CmdClasses.CommandResult(13000,0),mAppName);
                }
                mListener.getActivity().startVoiceEx(false);
            }
            else
            {
                mListener.getActivity().startVoiceEx(false);
                speakMsg=alAppsList.size()+" Records";
            }

            if (!speak)speakMsg="";

            Speech.getInstance().say(speakMsg, mListener.getVoiceHelper().mTextToSpeechCallback);
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Set in onAttach and nulled in onDetach, so every use after detach goes through a try or a
     * null check.
     */
    private InteractionListener mListener;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A host without InteractionListener makes attaching fail with a RuntimeException.
        if (context instanceof InteractionListener)
        {
            mListener = (InteractionListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 13232 unlocks the memo pad and refreshes with speech on RESULT_OK; any other
        // result restarts the command flow with null. Any other request code reloads the list
        // silently.
        if (requestCode == 13232)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Activity_DataSecurity.memopadUnlocked(getActivity());
                refreshList(true);
            }
            else mListener.getVoiceHelper().stopAndStartCommand(null);
        }
        else
        {
            refreshList(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
