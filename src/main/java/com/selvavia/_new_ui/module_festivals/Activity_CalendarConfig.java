/*
 * Lets the user pick places from a loaded list and keeps the picks as a comma-separated string of
 * ltype+id keys under the setting "CAL_PREF". onCreate wires the search controls, builds both
 * adapters in prepareLists, then runs SyncPlaces.SyncTask; its callback stores the places in
 * alAllPlaces and calls prepareData. prepareData reads the saved keys back, matches them against
 * alAllPlaces to fill alAddedData, and shows either the added panel or the search panel. Adding
 * from a search row or confirming a removal writes the keys with setList and then calls
 * prepareData again, so the saved setting drives what both lists show.
 */
package main.java.com.selvavia._new_ui.module_festivals;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.module_shopping.classes.ProgressHelper;

public class Activity_CalendarConfig extends ActivityEx
{
    FastScrollRecyclerView rvSearchResult, rvAddedData;
    RecyclerListAdapter<Bundle> raSearchResult, raAddedData;
    LinearLayout llSearch, llAddedData;
    EditText edSearchFor;
    TextView tvNoResult;
    ArrayList<Bundle> alSearchResult;
    ArrayList<Bundle> alAddedData;
    /**
     * Stays null until the sync callback runs, so a search started before then throws; the catch
     * in startSearch prints the exception.
     */
    ArrayList<Bundle> alAllPlaces;
    /**
     * Each key is the place's ltype string followed by its int id, so ltype "x" with id 12 gives
     * "x12".
     */
    ArrayList<String> SelectedPlaces;
    ImageButton imgbtnClearSearch,imgbtnStartSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_calendar_config);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        edSearchFor=findViewById(R.id.edSearchFor);
        tvNoResult=findViewById(R.id.tvNoResult);
        imgbtnClearSearch=findViewById(R.id.imgbtnClearSearch);
        imgbtnStartSearch=findViewById(R.id.imgbtnStartSearch);
        llSearch=findViewById(R.id.llSearch);
        llAddedData=findViewById(R.id.llAddedData);
        rvSearchResult=findViewById(R.id.rvSearchResult);
        rvAddedData=findViewById(R.id.rvAddedData);

        // With the text cleared, startSearch lists every place if nothing is selected, or else
        // returns to the added panel.
        imgbtnClearSearch.setOnClickListener(view -> {
            edSearchFor.setText("");
            startSearch();
        });
        imgbtnStartSearch.setOnClickListener(view -> startSearch());
        // Returning true consumes every editor action, so each one runs a search.
        edSearchFor.setOnEditorActionListener((v, actionId, event) -> {
            startSearch();
            return true;
        });

        // Must run before the sync callback, because prepareData notifies the adapters built here.
        prepareLists();
        ProgressHelper progressHelper=ProgressHelper.get(context);
        progressHelper.show("Loading Places. Please wait...");
        // The callback copies the returned places into a new list before prepareData uses them to
        // resolve the saved keys.
        new SyncPlaces.SyncTask(context, data ->{
            try{
                progressHelper.hide();
                alAllPlaces=new ArrayList<>();
                alAllPlaces.addAll(data);
                prepareData();
            }catch(Exception e){
                e.printStackTrace();
            }
        }).run();
    }

    private void startSearch() {
        try{
            // Empty text never filters: it either shows the full list or switches back to the
            // added panel, depending on whether anything is selected.
            if(edSearchFor.getText().toString().isEmpty()){
                if(alAddedData.size()==0) {
                    alSearchResult.clear();
                    alSearchResult.addAll(alAllPlaces);
                    tvNoResult.setVisibility(View.GONE);
                    rvSearchResult.setVisibility(View.VISIBLE);
                }
                else{
                    llAddedData.setVisibility(View.VISIBLE);
                    llSearch.setVisibility(View.GONE);
                }
            }
            else {
                // Matching is a case-insensitive substring test on "description", so "PAR" matches
                // "Paris Fest".
                String SearchFor=edSearchFor.getText().toString().toLowerCase();
                alSearchResult.clear();
                for(Bundle place:alAllPlaces){
                    if(place.getString("description").toLowerCase().contains(SearchFor))
                        alSearchResult.add(place);
                }
                // Only the search panel is made visible here, and llAddedData keeps its current
                // visibility.
                llSearch.setVisibility(View.VISIBLE);
                // When nothing matches, the "no result" text replaces the list.
                tvNoResult.setVisibility(alSearchResult.size()>0?View.GONE:View.VISIBLE);
                rvSearchResult.setVisibility(alSearchResult.size()>0?View.VISIBLE:View.GONE);
            }
            raSearchResult.notifyDataSetChanged();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
            case R.id.action_close:
            case R.id.action_cancel:
                // All three menu ids cancel the same way, returning the launching intent with
                // RES_CANCEL, and the super call below still runs.
                this.setResult(RES_CANCEL,getIntent());
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void prepareLists() {
        try{
            SelectedPlaces=getList();
            alSearchResult=new ArrayList<>();
            alAddedData=new ArrayList<>();
            // Search rows reuse the delete-row layout, with btnRemove switched to an add icon.
            raSearchResult=new RecyclerListAdapter<>(context,rvSearchResult, R.layout.__lv_list_with_delete,alSearchResult,null,new RecyclerListAdapter.Binder() {
                @Override
                public void onBindView(RecyclerListAdapter<?> adapter, RecyclerListAdapter.ItemViewHolder holder, int position)
                {
                    try{
                        TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                        ImageButton btnRemove = holder.mItemView.findViewById(R.id.btnRemove);

                        tvName.setText(alSearchResult.get(position).getString("description"));
                        // A place whose key is already in SelectedPlaces gets no button, so it
                        // can't be added twice from this list.
                        if(SelectedPlaces.indexOf(alSearchResult.get(position).getString("ltype")+alSearchResult.get(position).getInt("id"))>=0)
                            btnRemove.setVisibility(View.GONE);
                        else{
                            btnRemove.setVisibility(View.VISIBLE);
                            btnRemove.setImageResource(R.drawable.__add_white_72dp);
                            btnRemove.setOnClickListener(view -> {
                                // The lambda captures position at bind time, and setList plus
                                // prepareData then persist the pick and rebuild both lists.
                                alAddedData.add(alSearchResult.get(position));
                                setList(alAddedData);
                                prepareData();
                            });
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
                @Override
                public void onClick(RecyclerListAdapter<?> adapter, View v, int position) {

                }
                @Override
                public boolean onLongClick(RecyclerListAdapter<?> adapter, View v, int position) {
                    return false;
                }
                @Override
                public boolean onItemMove(RecyclerListAdapter<?> adapter, int from, int to) {
                    return false;
                }
                @Override
                public boolean onItemDismiss(RecyclerListAdapter<?> adapter, int position) {
                    return false;
                }
            });
            // Rows here show the selected places, and each button opens the removal dialog for
            // that row's position.
            raAddedData=new RecyclerListAdapter<>(context,rvAddedData, R.layout.__lv_list_with_delete,alAddedData,null,new RecyclerListAdapter.Binder() {
                @Override
                public void onBindView(RecyclerListAdapter<?> adapter, RecyclerListAdapter.ItemViewHolder holder, int position)
                {
                    try{
                        TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                        ImageButton btnRemove = holder.mItemView.findViewById(R.id.btnRemove);
                        tvName.setText(alAddedData.get(position).getString("description"));
                        btnRemove.setOnClickListener(view -> removePlace(position));
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
                @Override
                public void onClick(RecyclerListAdapter<?> adapter, View v, int position) {

                }
                @Override
                public boolean onLongClick(RecyclerListAdapter<?> adapter, View v, int position) {
                    return false;
                }
                @Override
                public boolean onItemMove(RecyclerListAdapter<?> adapter, int from, int to) {
                    return false;
                }
                @Override
                public boolean onItemDismiss(RecyclerListAdapter<?> adapter, int position) {
                    return false;
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void prepareData() {
        try{
            // alAddedData is rebuilt from the saved keys on each call, not edited in place.
            alAddedData.clear();
            // Clearing the search text here means any add or remove ends the search that was
            // running.
            hideFocus(edSearchFor);
            edSearchFor.setText("");
            SelectedPlaces=getList();
            if(SelectedPlaces.size()>0){
                // The outer loop runs over the keys, so alAddedData follows the saved order; a key
                // that matches no loaded place is dropped, and every place sharing a matching key
                // is added.
                for(String selectedKey:SelectedPlaces){
                    for(Bundle place:alAllPlaces){
                        String placeKey=place.getString("ltype")+place.getInt("id");
                        if(placeKey.equals(selectedKey))
                            alAddedData.add(place);
                    }
                }
            }
            // Any selection shows the added panel; with none, the search panel shows every place,
            // e.g. after the last place is removed.
            if(alAddedData.size()>0){
                llAddedData.setVisibility(View.VISIBLE);
                llSearch.setVisibility(View.GONE);
            }
            else{
                llAddedData.setVisibility(View.GONE);
                llSearch.setVisibility(View.VISIBLE);
                alSearchResult.clear();
                alSearchResult.addAll(alAllPlaces);
                tvNoResult.setVisibility(View.GONE);
                rvSearchResult.setVisibility(View.VISIBLE);
            }
            raAddedData.notifyDataSetChanged();
            raSearchResult.notifyDataSetChanged();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows a confirm dialog naming the place; only the positive button removes the entry, saves
     * the rest and rebuilds both lists.
     */
    private void removePlace(int position)
    {
        try{
            new AlertDialog.Builder(context)
                    .setTitle(R.string.action_confirm)
                    .setMessage(Lang.getString(context,R.string.label_confirm_delete_x,alAddedData.get(position).getString("description")))
                    .setPositiveButton(R.string.action_delete, (dialog, id) -> {
                        alAddedData.remove(position);
                        raAddedData.notifyDataSetChanged();
                        setList(alAddedData);
                        prepareData();
                    })
                    .setNegativeButton(R.string.action_cancel,null)
                    .show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A null or empty setting gives an empty list; otherwise "x12,y7" splits into ["x12","y7"].
     * Wrapping Arrays.asList in a new ArrayList makes the result resizable.
     */
    private ArrayList<String> getList(){
        try{
            String PrefValue=settings.getSetting("CAL_PREF");
            return TextUtils.isEmpty(PrefValue)?new ArrayList<>(): new ArrayList<String>(Arrays.asList(PrefValue.split(",")));
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        // Reached only when reading or splitting throws, so callers always get a list and never
        // null.
        return new ArrayList<String>();
    }

    /**
     * Writes keys in list order, and an empty list stores "", which getList reads back as no
     * selection.
     */
    private void setList(ArrayList<Bundle> alAddedData)
    {
        try{
            // Saved as a comma-separated list of ltype+id keys
            String keys="";
            for(Bundle place:alAddedData){
                // The comma is added only once keys is non-empty, so two places give "x12,y7" with
                // no leading comma.
                keys+=TextUtils.isEmpty(keys)?"":",";
                keys+=place.getString("ltype")+place.getInt("id");
            }
            settings.setSetting("CAL_PREF",keys);
            // Re-reading from the setting keeps SelectedPlaces in the exact form getList produces,
            // which the search binder's indexOf check depends on.
            SelectedPlaces=getList();
            raSearchResult.notifyDataSetChanged();
            raAddedData.notifyDataSetChanged();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideFocus(edSearchFor);
    }
}
