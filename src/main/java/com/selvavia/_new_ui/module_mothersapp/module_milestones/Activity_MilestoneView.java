/*
 * Shows one milestone item and lets the user record its status and date. onCreate reads the ID and
 * MID extras and opens the item record, closing if that fails. It takes IID from that record,
 * binds the views and fills them. prepareView sets the title, description, status radio and date
 * from the item and its log transaction, and shows slides of content for MID and IID, downloading
 * content data first when none is stored. initPointsList lists the matching points. Each radio
 * click or date pick saves at once through MilestoneManager.completeItem, and tapping a slide asks
 * for storage permission before opening or downloading that content.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_milestones;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;
import java.util.Calendar;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.MilestoneItems;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.MilestoneManager;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.TemplateMilestoneItemContents;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.TemplateMilestonePoints;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;

public class Activity_MilestoneView extends ActivityEx {

    TextView tvTitle;

    TextView tvDescription;
    /**
     * Wraps the slide show; it stays hidden unless content rows match MID and IID.
     */
    RelativeLayout sliderContainer;

    SliderLayout slider;
    PagerIndicator custom_indicator1;
    PagerIndicator custom_indicator2;
    FastScrollRecyclerView rvPoints;
    RadioButton rbNotYet;
    RadioButton rbNotSure;
    RadioButton rbNotDone;
    RadioButton rbDone;
    /**
     * Date row, shown for every status except Idle (Not yet).
     */
    LinearLayout llEventDate;
    /**
     * Holds the date as local-format text; it is the picker's starting value and the text parsed
     * by localToDate on every save.
     */
    TextView tvValuationDate;
    ImageButton btnValuationDate;


    /**
     * Data helpers, all built in onCreate from the inherited context and Db.
     */
    MilestoneItems milestoneItems;
    TemplateMilestonePoints templateMilestonePoints;
    TemplateMilestoneItemContents milestoneItemContents;
    MyLogs myLogs;


    /**
     * mBinder reads this same list by position, so it is refilled in place rather than replaced.
     */
    ArrayList<TemplateMilestonePoints.Record> alPoints;
    RecyclerListAdapter<TemplateMilestonePoints.Record> raPoints;

    /**
     * ID selects the item and its log transaction, MID comes from the intent, and IID is copied
     * from the opened item; MID and IID together select slides and points. Each stays 0 when
     * absent.
     */
    int ID = 0;
    int MID = 0;
    int IID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_milestone_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Any failure here is only logged, leaving the activity open with whatever was bound so
        // far.
        try{
            ID = getIntent().getIntExtra("ID",0);
            MID = getIntent().getIntExtra("MID",0);

            milestoneItems = new MilestoneItems(context,Db);
            templateMilestonePoints = new TemplateMilestonePoints(context,Db);
            milestoneItemContents = new TemplateMilestoneItemContents(context,Db);
            myLogs = new MyLogs(context,Db);

            // With no item for ID the activity closes before any view is bound, so slider stays
            // null, which onStop tolerates.
            if(!milestoneItems.open(ID)){
                finish();
                return;
            }

            IID = milestoneItems.record.IID;


            tvTitle = findViewById(R.id.tvTitle);
            tvDescription = findViewById(R.id.tvDescription);
            sliderContainer = findViewById(R.id.sliderContainer);
            slider = (SliderLayout)findViewById(R.id.slider);
            custom_indicator1 = findViewById(R.id.custom_indicator1);
            custom_indicator2 = findViewById(R.id.custom_indicator2);
            rvPoints = findViewById(R.id.rvPoints);
            rbNotYet = findViewById(R.id.rbNotYet);
            rbNotSure = findViewById(R.id.rbNotSure);
            rbNotDone = findViewById(R.id.rbNotDone);
            rbDone = findViewById(R.id.rbDone);
            llEventDate = findViewById(R.id.llEventDate);
            tvValuationDate = findViewById(R.id.tvValuationDate);
            btnValuationDate = findViewById(R.id.btnValuationDate);

            // Defaults are no slides, Not yet checked, date row hidden and today's local date;
            // prepareView overrides them only where the data says otherwise.
            sliderContainer.setVisibility(View.GONE);
            rbNotYet.setChecked(true);
            llEventDate.setVisibility(View.GONE);
            tvValuationDate.setText(DateUtils.getLocalDate());


            // Runs only after the views are bound and IID is set, since prepareContentShow selects
            // content by MID and IID.
            prepareView();

            initPointsList();

        }catch (Exception e){
            Log.e("onCreate", e.toString());
        }
    }

    private void prepareView() {
        try{

            Calendar ActualDate = Calendar.getInstance();
            tvTitle.setText(milestoneItems.record.ITEM_NAME);
            tvDescription.setText(milestoneItems.record.DESCRIPTION);

            //checked radio button according to record, also check event_date
            if (milestoneItems.record.ITEM_STATUS.equals("Completed"))
                ActualDate.setTime(DateUtils.getDate(milestoneItems.record.COMPLETED_DATE));

            // Status and date come from the item's log transaction of type "MLIT"; without one the
            // view stays on Not yet with no date row, whatever ITEM_STATUS holds.
            if (myLogs.openTransaction(ID, "MLIT")) {
                // The newline is added only when the item has its own description, e.g. an empty
                // DESCRIPTION shows just TRN_DESC with no blank first line.
                tvDescription.append("".equals(milestoneItems.record.DESCRIPTION) ? "" : "\n");
                tvDescription.append(myLogs.record.TRN_DESC);
                // An unreadable TRN_DATE falls back to today's local date instead of aborting the
                // rest of the setup.
                try {
                    tvValuationDate.setText(DateUtils.getLocalDate(myLogs.record.TRN_DATE));
                } catch (Exception e) {
                    tvValuationDate.setText(DateUtils.getLocalDate());
                    e.printStackTrace();
                }

                // Completed maps to Done, Failed to Not done, Idle to Not yet and NoData to Not
                // sure, with the date row shown for all but Idle; any other value keeps the
                // defaults set in onCreate.
                switch (milestoneItems.record.ITEM_STATUS) {
                    case "Completed":
                        rbDone.setChecked(true);
                        llEventDate.setVisibility(View.VISIBLE);
                        break;
                    case "Failed":
                        rbNotDone.setChecked(true);
                        llEventDate.setVisibility(View.VISIBLE);
                        break;
                    case "Idle":
                        rbNotYet.setChecked(true);
                        llEventDate.setVisibility(View.GONE);
                        break;
                    case "NoData":
                        rbNotSure.setChecked(true);
                        llEventDate.setVisibility(View.VISIBLE);
                        break;
                }
            } else {
                rbNotYet.setChecked(true);
                llEventDate.setVisibility(View.GONE);
            }

            // Runs before any save can happen; both completeItem calls in onEditClick pass
            // myLogs.attachments.alAttachments.
            myLogs.openAttachment();

            prepareContentShow(false);

        }catch(Exception e){
            Log.e("prepareView",e.toString());
        }
    }


    private void prepareContentShow(boolean afterdownload) {
        try{


            // On the first pass, if no content rows are stored, they are downloaded and this
            // method re-enters with afterdownload true. That skips this check, so a table still
            // empty after download cannot start another download. The callback finishes the work
            // later, hence the early return.
            if(!afterdownload && !milestoneItemContents.openAll()){
                milestoneItemContents.downloadContentsData(new Runnable() {
                    @Override
                    public void run() {
                        prepareContentShow(true);
                    }
                });
                return;
            }

            // With no content for MID and IID the whole slide container stays hidden.
            if(milestoneItemContents.openItems(MID,IID)){
                slider.setPresetTransformer(SliderLayout.Transformer.Default);

                // The second indicator is the one attached, and auto-cycling is stopped, so slides
                // move only when swiped.
                slider.setCustomIndicator((PagerIndicator) findViewById(R.id.custom_indicator2));
                slider.setDuration(4000);
                slider.stopAutoCycle();

                // Clearing first keeps a second call, such as the one after a download, from
                // duplicating slides.
                slider.removeAllSliders();
                BaseSliderView textSliderView;
                for (TemplateMilestoneItemContents.Record rec: milestoneItemContents.recordsList) {
                    textSliderView = new DefaultSliderView(this);
                    textSliderView
                            .description("Content")
                            .image(rec.THUMB_URL)
                            .setScaleType(BaseSliderView.ScaleType.CenterInside)
                            .setOnSliderClickListener(mClickListener);
                    // Each slide carries its content record under "extra" so mClickListener can
                    // tell which content was tapped.
                    textSliderView.bundle(new Bundle());
                    textSliderView.getBundle().putSerializable("extra",rec);
                    slider.addSlider(textSliderView);
                }

                sliderContainer.setVisibility(View.VISIBLE);
            }else{
                sliderContainer.setVisibility(View.GONE);
            }


        }catch(Exception e){
            Log.e("prepareContentShow", e.toString());
        }
    }


    /**
     * Builds the adapter on the first call only, then replaces the list contents with the points
     * for MID and IID.
     */
    private void initPointsList() {
        try{

            if(alPoints == null) {
                alPoints = new ArrayList<TemplateMilestonePoints.Record>();
                raPoints = new RecyclerListAdapter<TemplateMilestonePoints.Record>(context, rvPoints, android.R.layout.simple_list_item_1, alPoints, null, mBinder);
                raPoints.mGridLayoutManager.setAutoMeasureEnabled(true);
            }

            // Cleared even when openItems finds nothing, so a failed lookup shows an empty list
            // rather than stale points.
            alPoints.clear();

            if(templateMilestonePoints.openItems(MID,IID)){
                raPoints.mergeLists(templateMilestonePoints.recordsList,alPoints);
            }

            raPoints.notifyDataSetChanged();

        }catch(Exception e){
            Log.e("initPointsList",e.toString());
        }
    }


    /**
     * Each point row shows its ITEM_NAME with a right-arrow icon; taps do nothing, and moves,
     * dismissals and long clicks return false.
     */
    private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {

        @Override
        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
            try {

                TextView tvPoint = holder.mItemView.findViewById(android.R.id.text1);
                // alPoints is the list given to the adapter, so position indexes it directly.
                tvPoint.setText(alPoints.get(position).ITEM_NAME);
                tvPoint.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_icon_arrow_right,0,0,0);

            } catch (Exception e) {
                Log.e("onBindView",e.toString());
            }
        }

        @Override
        public void onClick(RecyclerListAdapter adapter, View v, int position) {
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
        public boolean onLongClick(RecyclerListAdapter adapter, View v, int position) {
            return false;
        }
    };



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ja_search_add_close, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shared menu is trimmed each time it is prepared, dropping add and search.
        menu.removeItem(R.id.action_add);
        menu.removeItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Cancel and the Up arrow both act like Back.
            case R.id.action_cancel:
            case android.R.id.home:
                onBackPressed();
                return false;
        }
        return false;
    }






    /**
     * Storage permission is requested first; the content opens or downloads only if that
     * permission is held when the result arrives, and nothing happens otherwise.
     */
    private final BaseSliderView.OnSliderClickListener mClickListener = new BaseSliderView.OnSliderClickListener() {
        @Override
        public void onSliderClick(BaseSliderView slider) {
            PermissionManager.getInstance(Activity_MilestoneView.this).set(new PermissionManager.AfterPermissions() {
                @Override
                public void afterResult(int result) {
                    if(PermissionManager.hasSelfPermission(Activity_MilestoneView.this, PermissionManager.PERMISSION_STORAGE)) {
                        // Here slider is the tapped slide, since the parameter shadows the field;
                        // its bundle holds the record stored in prepareContentShow.
                        TemplateMilestoneItemContents.Record rec = (TemplateMilestoneItemContents.Record) slider.getBundle().getSerializable("extra");
                        milestoneItemContents.openOrDownloadContent(rec.ID);
                    }
                }
            }).request(PermissionManager.PERMISSION_STORAGE);
        }
    };


    @Override
    protected void onStop() {
        // slider is null when onCreate closed early or failed before binding views, so the call is
        // guarded and errors ignored.
        try {
            slider.stopAutoCycle();
        }catch(Exception e){

        }
        super.onStop();
    }


    /**
     * Handles the date button and the four status radios; each path saves the item's status and
     * date at once.
     */
    public void onEditClick(View v) {
        try{

            switch(v.getId()){
                case R.id.btnValuationDate:
                    // The picker opens on the shown date and cannot go past today because of the
                    // max date set below.
                    DatePickerDialog dpd = DateUtils.getDatePicker(null, tvValuationDate.getText().toString(), context,
                            (view,tvdate)->{
                                try{
                                    tvValuationDate.setText(tvdate);

                                        // Status follows the checked radio and defaults to Idle;
                                        // e.g. picking a date while Not done is checked saves
                                        // "Failed" with that date.
                                        String status="Idle";
                                        if(rbNotSure.isChecked())
                                        status="NoData";
                                    else if(rbNotDone.isChecked())
                                         status="Failed";
                                    else if(rbDone.isChecked())
                                        status="Completed";


                                    MilestoneManager.completeItem(context, Db, milestoneItems.record.ID, DateUtils.localToDate(tvdate),status, "",myLogs.attachments.alAttachments);

                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            });
                    dpd.getDatePicker().setMaxDate(DateUtils.getDate().getTime());
                    dpd.show();

                    break;

                case R.id.rbDone:
                case R.id.rbNotDone:
                case R.id.rbNotYet:
                case R.id.rbNotSure:
                    // Idle is the default, so Not yet needs no assignment.
                    String status="Idle";

                    switch(v.getId()){
                        case R.id.rbNotYet:
                            llEventDate.setVisibility(View.GONE);
                            break;
                        case R.id.rbNotSure:
                            llEventDate.setVisibility(View.VISIBLE);
                            status="NoData";
                            break;
                        case R.id.rbNotDone:
                            llEventDate.setVisibility(View.VISIBLE);
                            status="Failed";
                            break;
                        case R.id.rbDone:
                            status="Completed";
                            llEventDate.setVisibility(View.VISIBLE);
                            break;
                    }

                    // Saves with the date currently displayed, e.g. choosing Done while the row
                    // shows today saves "Completed" for today.
                    MilestoneManager.completeItem(context, Db, milestoneItems.record.ID, DateUtils.localToDate(tvValuationDate.getText().toString()), status, "",myLogs.attachments.alAttachments);

                    break;
            }


        }catch(Exception e){
            Log.e("onEditClick",e.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
