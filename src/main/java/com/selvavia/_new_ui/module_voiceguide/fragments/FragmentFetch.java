/*
 * Runs a spoken search over memo cards and document tracks and lists the hits as rows in
 * llFetchResult. newInstance packs a command, a module code and the spoken text. onCreateView
 * calls refreshList, which first tries whole-name matches in both sources. If none match, it drops
 * the words "number", "card" or "file", which narrow the search to one source through codes 9000
 * and 6000, and searches loosely. The total is spoken through Speech. Row clicks go through
 * OnItemClick, and onActivityResult reruns the search when the unlock screen or a record screen
 * returns.
 */
package main.java.com.selvavia._new_ui.module_voiceguide.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvavia.speech.synthesis.CmdClasses;
import com.johnnysapp.R;

import java.io.File;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.activities.common.ImageSlideShow_Utils.ImageHelper;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.MediaTracks;
import main.java.com.selvavia._new_ui.data_security.Activity_DataSecurity;
import main.java.com.selvavia._new_ui.module_documents.Activity_Document_Entry;
import main.java.com.selvavia._new_ui.module_memocard.Activity_MEMOcardEntry;
import main.java.com.selvavia._new_ui.module_memocard.MEMOcard;
import main.java.com.selvavia._new_ui.static_fx.ShareHelper;

import net.gotev.speech.Speech;

public class FragmentFetch extends FragmentEx {
    /**
     * Host activity seen through InteractionListener; it is set in onAttach, cleared in onDetach,
     * and used to stop speech, reach the voice helper and start other activities.
     */
    private InteractionListener mListener;
    private LinearLayout llFetchResult;
    /**
     * Memo card store, rebuilt on every refreshList; alMemoCards holds the filtered records that
     * are drawn as rows and indexed by OnItemClick.
     */
    MEMOcard mMEMOcard;
    ArrayList<MEMOcard.Record> alMemoCards;
    /**
     * Document tracks read from the shared database; its recordList is both the search result and
     * the list that document rows index into.
     */
    MediaTracks mMediaTracks;
    private static final String ARG_COMMAND = "command";
    private static final String ARG_IN_MODULE = "in_module";
    private static final String ARG_CMD_TEXT = "cmd_text";

    private View mRootView = null;
    /**
     * mInModule 0 searches both sources; refreshList may set it to 9000 (memo cards only, since
     * findDocuments skips) or 6000 (documents only, since findMemoCard skips), and that value and
     * the rewritten mCMDText stay in place for later refreshes.
     */
    public int mCommand, mInModule;
    public String mCMDText;
    public FragmentFetch() {
    }

    /**
     * Packs the values into the fragment arguments, which onCreate reads back.
     */
    public static FragmentFetch newInstance(int command, int inModule, String text) {
        FragmentFetch fragment = new FragmentFetch();
        Bundle args = new Bundle();
        args.putInt(ARG_COMMAND, command);
        args.putInt(ARG_IN_MODULE, inModule);
        args.putString(ARG_CMD_TEXT, text);
        //set the arguments to the fragment
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCommand = getArguments().getInt(ARG_COMMAND, 0);
            mInModule = getArguments().getInt(ARG_IN_MODULE);
            mCMDText = getArguments().getString(ARG_CMD_TEXT);

        }
    }

    /**
     * Calls the click handler on both gaining and losing focus, so any focus change on the result
     * list stops the voice.
     */
    private final View.OnFocusChangeListener mFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            mOnClickListener.onClick(view);
        }
    };
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stopping speech is best effort: any exception from the listener call is swallowed.
            try {
                mListener.stopVoice();
            }catch (Exception e){}
        }
    };



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_voice_fetch, container, false);
        try {
            llFetchResult = mRootView.findViewById(R.id.llFetchResult);
            llFetchResult.setOnFocusChangeListener(mFocusListener);

            // Hovering over the results also stops the voice; returning false leaves the hover
            // event unconsumed.
            llFetchResult.setOnHoverListener((v, event) -> {
                mListener.stopVoice();
                return false;
            });
            // Searches and announces the count as soon as the view exists.
            refreshList(true);


        }catch (Exception e){ Log.e("onCreateView", e.toString());}
        return mRootView;
    }

    @Override
    public void onClick(View v) {
        // Clicks forwarded from the host only stop the voice.
        mOnClickListener.onClick(v); }

    /**
     * Rebuilds both result lists and all rows from scratch, then announces the total. Example: for
     * "card groceries" with no whole-name match, the text becomes "groceries" and mInModule
     * becomes 6000, so only documents are searched loosely.
     */
    private void refreshList(boolean voice) {
        try{
            // Speech is stopped before the rows are replaced.
            mListener.stopVoice();
            mMEMOcard = new MEMOcard(getActivity(), ActivityEx.Db);
            mMediaTracks = new MediaTracks(getActivity(), ActivityEx.Db, "D");
            // Old rows are removed first, so repeated refreshes do not stack rows.
            llFetchResult.removeAllViews();

            boolean memoFound = false,docuFound = false;
            boolean unlockAsked = false;
            // The whole-name pass runs only while no module narrowing is set; a document match
            // also counts as found, which skips the loose pass.
            if(mInModule ==0){
                memoFound = findMemoCard(mCMDText,true);
                // Read right after findMemoCard, which starts the unlock screen when the pad is
                // locked, so the loose pass below does not start it a second time.
                unlockAsked = !Activity_DataSecurity.memopadUnlocked(getActivity());
                docuFound = findDocuments(true);
                if (docuFound)
                    memoFound = true;
            }
            if(!memoFound){
                // Only multi-word text is rewritten; the first "number", "card" or "file" sets the
                // module, and because mInModule is then nonzero, any later such word is kept in
                // the text.
                if(mCMDText.contains(" ") && mInModule ==0){
                   String words[] = mCMDText.split(" ");
                        StringBuilder cmdBuild = new StringBuilder();
                    for (String word : words) {
                        if(mInModule==0 && word.equals("number")){
                            mInModule = 9000;
                        } else if(mInModule==0 && (word.equals("card") || word.equals("file"))){
                            mInModule = 6000;
                        } else {
                            // A space is added only after the first kept word, so the rebuilt text
                            // has single spaces.
                            if (!cmdBuild.toString().trim().equals(""))
                                cmdBuild.append(" ");
                            cmdBuild.append(word);
                        }
                    }
                    mCMDText = cmdBuild.toString().trim();
                }
                if (!unlockAsked)
                    findMemoCard(mCMDText,false);
                findDocuments(false);

            }
            drawLists();
            String txt = "";
            // With no hits in either list, the voice helper is told the command finished and the
            // user is asked to repeat; otherwise the total is spoken, e.g. 2 cards and 3 documents
            // give "5 Records".
            if(alMemoCards.size()+mMediaTracks.recordList().size()==0) {
                if(mListener.getVoiceHelper().mOnEvents!=null) {
                    mListener.getVoiceHelper().mOnEvents.clearOutput(true);
                    mListener.getVoiceHelper().mOnEvents.onCommandFinish(new CmdClasses.CommandResult(30, 1), mCMDText);
                }
                mListener.getActivity().startVoiceEx(false);
                txt = "No record found, Please Say again ";

            }
            else {
                mListener.getActivity().startVoiceEx(false);
                txt = (alMemoCards.size() + mMediaTracks.recordList().size()) + " Records";
            }
            if(!voice)
                txt = "";
            // Passing the voice helper's callback lets it follow the speech.
            Speech.getInstance().say(txt, mListener.getVoiceHelper().mTextToSpeechCallback);

        }catch (Exception e){

        }

    }

    /**
     * The track list is cleared first, so with mInModule 9000 it stays empty and this returns
     * false. With wholeName the upper-cased name must equal the upper-cased text; otherwise filter
     * does the matching.
     */
    private boolean findDocuments(boolean wholeName) {
        try {
            int count = 0;
            boolean found = false;
            // Cleared first so the list holds only this search's results, which drawLists and
            // OnItemClick read by index.
            mMediaTracks.clear();
            if(mInModule!=9000) {
                if(wholeName)
                    // quotes are doubled so the spoken text stays inside the SQL string literal
                    mMediaTracks.filter("", " WHERE UPPER(M.MEDIA_NAME)=UPPER('" + mCMDText.replace("'", "''") + "') ").openSearch(0);
                else
                    mMediaTracks.filter(mCMDText, "").openSearch(0);
            }
            count = mMediaTracks.recordList().size();
            if (count > 0)
                found = true;
            return found;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Loads the memo pad and filters it by the spoken text, trying match types from strict to
     * loose: "=" always, then "start" and "contains" only in the loose pass and only while the
     * previous type found nothing, so exact matches hide prefix matches. Returns true when any
     * card matched.
     */
    private boolean findMemoCard(String search,boolean wholeName) {
        boolean found=false;
        try {
            mMEMOcard.recordsList.clear();
            if(mInModule!=6000) {
                // A locked memo pad starts the unlock screen with request code 13232, which
                // onActivityResult handles, and returns an empty list.
                if (!Activity_DataSecurity.memopadUnlocked(getActivity())) {
                    Intent unlockIntent = Activity_DataSecurity.getUnlockModuleIntent(getActivity(), "MEMOPAD", false);
                    mListener.startAnActivity(unlockIntent,13232,true);
                    alMemoCards = new ArrayList<>();
                    return false;
                }
                if (mMEMOcard.openMemoList()) {
                    alMemoCards = filterMemoCards(search,"=");
                    if(!wholeName) {
                        if (alMemoCards.size() == 0)
                            alMemoCards  = filterMemoCards(search, "start");
                        if (alMemoCards.size() == 0)
                            alMemoCards  = filterMemoCards(search, "contains");
                    }
                }
            }
            // Still null when memo cards were skipped on the first search or the memo list did not
            // open.
            if(alMemoCards==null)
                alMemoCards = new ArrayList<>();
            int count = alMemoCards.size();
            if (count > 0)
                found = true;
            return found;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Applies the shared MEMOcard filter to the loaded recordsList, passing a fresh empty list as
     * the last argument.
     */
    private ArrayList<MEMOcard.Record> filterMemoCards(String search,String type) {
        return MEMOcard.filterMemoCards(mMEMOcard.recordsList, search, type, new ArrayList<String>());
    }

    /**
     * Adds memo rows first, then document rows; each row's index is its position in its own list.
     */
    private void drawLists(){
        try{
            for (int i=0;i<alMemoCards.size();i++){
                drawListMemoCard(i,alMemoCards.get(i));
            }
            if(mMediaTracks.recordList()!=null && mMediaTracks.recordList().size()>0){
                for(int i=0;i<mMediaTracks.recordList().size();i++){
                    drawListDocument(i,mMediaTracks.recordList().get(i));
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Builds one memo row with the reorder handle, selection marks and control strip hidden,
     * leaving the title, the content and the share and copy buttons.
     */
    private void drawListMemoCard(int idx, MEMOcard.Record record){
        try{
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View memoItem = inflater.inflate(R.layout.__activity_memocard_item, null);
            ImageView imgHandle = memoItem.findViewById(R.id.handle);
            ImageView imgSelected = memoItem.findViewById(R.id.imgSelected);
            ImageView imgSelectedS = memoItem.findViewById(R.id.imgSelectedS);
            TextView tvName = memoItem.findViewById(R.id.tvName);
            TextView tvContent = memoItem.findViewById(R.id.tvContent);
            ImageButton imgShare = memoItem.findViewById(R.id.imgShare);
            ImageButton imgCopy = memoItem.findViewById(R.id.imgCopy);
            LinearLayout llControls = memoItem.findViewById(R.id.llVControls);
            imgHandle.setVisibility(View.GONE);
            imgSelected.setVisibility(View.GONE);
            imgSelectedS.setVisibility(View.GONE);
            llControls.setVisibility(View.GONE);

            tvName.setText(record.TITLE);
            // Line breaks become two spaces so the content reads as one line.
            tvContent.setText(record.CONTENT.replace("\n","  "));
            // Type 1 marks a memo row; one handler serves the row, share and copy, and tells them
            // apart by view id.
            OnItemClick fn = new OnItemClick(1,idx);
            imgShare.setOnClickListener(fn);
            imgCopy.setOnClickListener(fn);
            memoItem.setOnClickListener(fn);
            llFetchResult.addView(memoItem);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Builds one document row with a thumbnail chosen from the file at MEDIA_PATH, plus formatted
     * created, modified and last-viewed times.
     */
    private void drawListDocument(int idx, ContentValues record){
        try{
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View document = inflater.inflate(R.layout.ja_lv_media, null);
            TextView  tvId = document.findViewById(R.id.tvID);
            ImageView imgThumb = document.findViewById(R.id.imgThumb);
            TextView tvName = document.findViewById(R.id.tvName);
            TextView tvDescription = document.findViewById(R.id.tvDescription);
            TextView tvCDateTime = document.findViewById(R.id.tvCDateTime);
            TextView tvMDateTime = document.findViewById(R.id.tvMDateTime);
            TextView tvADateTime = document.findViewById(R.id.tvADateTime);
            ImageView imgMore = document.findViewById(R.id.imgMore);
            ImageButton imgShare = document.findViewById(R.id.imgShare);
            imgShare.setVisibility(View.VISIBLE);
            String thumbPath = record.getAsString("MEDIA_PATH");
            // Thumbnail rules: an empty path or a missing file shows the unknown icon; an existing
            // image, video or apk file gets a 200 by 200 bitmap; other files get an icon from
            // their extension; a directory gets the folder icon.
            if(thumbPath.equals(""))
                imgThumb.setImageResource(R.drawable.type_unkown);
            else {
                File f = new File(thumbPath);
                if (f.exists() && f.isFile()) {
                    String typeName =  Activity_Browse.getTypeFromName(f);
                    String ext = Activity_Browse.getFileExt(f);
                    if(typeName.equals("IMAGES") || typeName.equals("VIDEOS") || ext.equalsIgnoreCase("apk")) {
                        ImageHelper.loadBitmap(thumbPath, imgThumb, 200, 200);
                    } else {
                        if(f.isDirectory())
                            imgThumb.setImageResource(R.drawable.type_folder);
                        else {
                            String fileExt= Activity_Browse.getFileExt(f);
                            imgThumb.setImageResource(Activity_Browse.getIconFromExt(fileExt));
                        }
                    }
                } else  if (f.exists() && f.isDirectory())
                    imgThumb.setImageResource(R.drawable.type_folder);
                else
                    imgThumb.setImageResource(R.drawable.type_unkown);
            }
            tvId.setText(record.getAsString("ID"));
            tvName.setText(record.getAsString("MEDIA_NAME"));
            tvDescription.setText(record.getAsString("MEDIA_DESCRIPTION"));
            tvCDateTime.setText(DateUtils.timeFormat(DateUtils.getDateTime(record.getAsString("TIME"))));
            // Empty modified or viewed times are shown blank instead of being parsed.
            if(record.getAsString("LAST_TIME").equals(""))
                tvMDateTime.setText("");
            else
                tvMDateTime.setText(DateUtils.timeFormat(DateUtils.getDateTime(record.getAsString("LAST_TIME"))));
            if(record.getAsString("LAST_VIEW").equals(""))
                tvADateTime.setText("");
            else
                tvADateTime.setText(DateUtils.timeFormat(DateUtils.getDateTime(record.getAsString("LAST_VIEW"))));
            // Type 2 marks a document row, served by the same handler for the row, more and share.
            OnItemClick fn = new OnItemClick(2,idx);
            imgMore.setOnClickListener(fn);
            imgShare.setOnClickListener(fn);
            document.setOnClickListener(fn);
            llFetchResult.addView(document);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Click handler for one result row: mType picks the memo list (1) or the document list (2) and
     * mPosition indexes it, so the lists must still be the ones the rows were drawn from.
     */
    private class OnItemClick implements View.OnClickListener {
        final int mType;
        final int mPosition;

        OnItemClick(int type,int position) {
            mType = type;
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            try {
                mListener.stopVoice();
                if(mType==1){
                    switch (v.getId()){
                        // The whole memo row opens its entry screen by ID with request code 1, and
                        // when that screen returns the results are refreshed without speech.
                        case R.id.cvMemocardItemRootView:
                            Intent intent = new Intent(getActivity(), Activity_MEMOcardEntry.class);
                            intent.putExtra("ID",alMemoCards.get(mPosition).ID);
                            mListener.startAnActivity(intent,1,true);
                            break;
                        case R.id.imgShare:
                            // The share, copy, open-file and share-file paths all set
                            // supressPauseFinish on the host before leaving it.
                            mListener.getActivity().supressPauseFinish = true;
                            ShareHelper.shareVia(getActivity(), alMemoCards.get(mPosition).TITLE + ": " +
                                    alMemoCards.get(mPosition).CONTENT);
                            // Usage is recorded after each share or copy of a card.
                            mMEMOcard.updateUsage(alMemoCards.get(mPosition).ID);
                            break;
                        case R.id.imgCopy:
                            mListener.getActivity().supressPauseFinish = true;
                            ShareHelper.copy(getActivity(), alMemoCards.get(mPosition).CONTENT,alMemoCards.get(mPosition).TITLE);
                            mMEMOcard.updateUsage(alMemoCards.get(mPosition).ID);
                            break;
                    }
                } else if(mType==2){
                    switch (v.getId()){
                        case R.id.llMediaItemRootView:
                            Intent intent = new Intent(getActivity(), Activity_Document_Entry.class);
                            // Documents are opened by their integer ID.
                            intent.putExtra("ID",mMediaTracks.recordList().get(mPosition).getAsInteger("ID"));
                            mListener.startAnActivity(intent,1,true);
                            break;
                        case R.id.imgMore:
                            mListener.getActivity().supressPauseFinish = true;
                            // The more button opens the file itself from MEDIA_PATH.
                            Activity_Browse.openAFile(getActivity(),mMediaTracks.recordList().get(mPosition).getAsString("MEDIA_PATH"));
                            break;
                        case R.id.imgShare:
                            mListener.getActivity().supressPauseFinish = true;
                            Activity_Browse.shareAFile(getActivity(),mMediaTracks.recordList().get(mPosition).getAsString("MEDIA_PATH"));
                            break;
                    }
                }
            } catch (Exception e){ Log.e("OnItemClick", e.toString()); }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement InteractionListener; otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof InteractionListener) {
            mListener = (InteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()+ " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 13232 is the unlock request from findMemoCard: success reruns the search with speech,
        // and any other result hands control back to the voice helper. Any other request, such as
        // a record screen started with code 1, refreshes without announcing the count.
        if (requestCode == 13232) {
            if (resultCode == Activity.RESULT_OK) {
                // Its return value is unused; refreshList checks the lock again.
                Activity_DataSecurity.memopadUnlocked(getActivity());
                refreshList(true);
            } else {
                mListener.getVoiceHelper().stopAndStartCommand(null);
            }
        }
        else
            refreshList(false);

        super.onActivityResult(requestCode, resultCode, data);
    }

}
