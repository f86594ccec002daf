/*
 * Builds and shows the home screen's options list, where each entry is a Bundle holding a menu id,
 * title, subtext and icon, kept in alMoreOptions and drawn by a RecyclerListAdapter. initView must
 * run before showPopupOptions, since the rebuild clears that list and notifies that adapter.
 * onCreateView keeps that order, and refresh, onResume, onActivityResult and the lock action all
 * rebuild the list, so conditional entries and the phone or silent mode subtexts follow the
 * current state. A tap reads the entry's menu id and runs the matching action, mostly starting an
 * activity through the listener's main activity.
 */
package main.java.com.selvavia._new_ui.module_home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.activities.tools.Activity_CardReader;
import main.java.com.selvavia._new_ui.activities.tools.Activity_QRCode;
import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.data_security.Activity_DataSecurity;
import main.java.com.selvavia._new_ui.error_and_feedback.ActivitySendFeedback;
import main.java.com.selvavia._new_ui.module_memocard.Activity_MEMOcard;
import main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies.Activity_Lullabies;
import main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies.classes.LullabySource;
import main.java.com.selvavia._new_ui.module_phonemodes.Activity_PhoneModes;
import main.java.com.selvavia._new_ui.module_phonemodes.PhoneModes;
import main.java.com.selvavia._new_ui.module_share.Activity_Share;
import main.java.com.selvavia._new_ui.module_shopping.Activity_ShoppingList;
import main.java.com.selvavia._new_ui.preferences.Preferences;
import main.java.com.selvavia._new_ui.static_fx.Modules;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;

public class Fragment_Home_Options extends FragmentEx{
	public Fragment_Home_Options() {
	}
	public static Fragment_Home_Options newInstance(){
		return newInstance(null);
	}
	/**
	 * Writes the module id and the title string resource into the arguments; a null bundle is
	 * replaced by a new one, and a passed bundle's own FRAGMENT_ID or FRAGMENT_TITLE values are
	 * overwritten.
	 */
	public static Fragment_Home_Options newInstance( Bundle bundle){
		Fragment_Home_Options     fragment = new Fragment_Home_Options();
		if( bundle == null ){
			bundle = new Bundle();
		}
		bundle.putInt   ("FRAGMENT_ID",     Modules.HOME_OPTIONS);
		bundle.putInt   ("FRAGMENT_TITLE",  R.string.label_options);
		fragment.setArguments(bundle);
		return fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without a parent, so the layout's root parameters are not resolved against
		// container.
		mRootView = inflater.inflate(R.layout.__activity_home_fragment_options, null);
		// initView must come first, because refresh calls showPopupOptions, which uses the list
		// and adapter made here; if they are null, the exception is caught and printed and the
		// list stays empty.
		initView();
		refresh();
		return mRootView;
	}
	@Override
	public void refresh(){
		super.refresh();

		showPopupOptions();
	}
	@Override
	public void onResume(){
		super.onResume();

		showPopupOptions();
	}
	// ---------------------------------------------------------------------------------------------
	//							layout
	// ---------------------------------------------------------------------------------------------
	FastScrollRecyclerView rvMoreOptions;
	/**
	 * Backing list for the adapter; showPopupOptions clears and refills this same instance and
	 * then notifies the adapter, rather than assigning a new list.
	 */
	ArrayList<Bundle> alMoreOptions;
	RecyclerListAdapter<Bundle> raMoreOptions;

	private void initView(){

		try{

			rvMoreOptions = mRootView.findViewById(R.id.rvMoreOptions);

			alMoreOptions = new ArrayList<>();
			raMoreOptions = new RecyclerListAdapter<Bundle>( context,
					rvMoreOptions, R.layout.__activity_home_fragment_options_item,
					alMoreOptions,
					null,
					new RecyclerListAdapter.Binder() {
						@Override
						public void onBindView( RecyclerListAdapter ra, RecyclerListAdapter.ItemViewHolder holder, final int position) {
							try{
								ImageView iconView =    holder.mItemView.findViewById( R.id.icon1);
								TextView titleView =    holder.mItemView.findViewById( R.id.text1);
								TextView subtextView =  holder.mItemView.findViewById( R.id.text2);

								// Every entry comes from addItem, so all four keys are present;
								// the icon is a drawable resource id.
								iconView  .setImageResource( alMoreOptions.get(position).getInt(    ICON));
								titleView .setText         ( alMoreOptions.get(position).getString( TITLE));
								subtextView.setText        ( alMoreOptions.get(position).getString( SUBTEXT));
								// An empty subtext hides the second line, e.g. silent mode off
								// gives silentModeStr "" and the row shows only its title.
								subtextView.setVisibility("".equals(alMoreOptions.get(position).getString( SUBTEXT))
										? View.GONE
										: View.VISIBLE);

							} catch( Exception e){
								// A failed bind is only logged, leaving the row as it was.
								e.printStackTrace();
							}
						}
						// -------------------------------------------------------------------------
						//							listener
						// -------------------------------------------------------------------------
						@Override
						public boolean onItemMove(      RecyclerListAdapter ra, int fromPosition, int toPosition) {
							// Both move and dismiss return false, and neither changes the list.
							return false;
						}
						@Override
						public boolean onItemDismiss(   RecyclerListAdapter ra, int position) {
							return false;
						}
						@Override
						public void onClick(            RecyclerListAdapter ra, View view, final int position) {
							try{
								// Menu ids mix Modules constants and R.id values in one switch, so
								// they must all differ; the compiler rejects duplicate case
								// labels, and an id with no case does nothing.
								switch(alMoreOptions.get(position).getInt( Fragment_Home_Options.MENU_ID )) {
									case Modules.POPUP_SEARCH:
										Activity_QuickSearch.showSearchWindow(context, "");
										break;
									case Modules.POPUP_SECURITY:
										Activity_DataSecurity.lockModules(context);
										// Rebuilt at once because the lock entry is added only
										// while security is enabled and the memopad or diary
										// reports unlocked.
										showPopupOptions( );
										break;
									case Modules.POPUP_PHONEMODE:
										Intent phoneModesIntent = new Intent(context, Activity_PhoneModes.class);
										// setFlags replaces any flags with NEW_TASK, then addFlags
										// adds EXCLUDE_FROM_RECENTS on top.
										phoneModesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										phoneModesIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
										context.startActivity(phoneModesIntent);
										break;
									case Modules.POPUP_SILENTMODE:
										Alarm_Receiver.silentMode(context);
										break;
									case Modules.POPUP_QRCODE:
										mListener.getMainActivity().startActivity(Activity_QRCode.class);
										break;
									case Modules.POPUP_CARDREADER:
										mListener.getMainActivity().startActivity(Activity_CardReader.class);
										break;
									case Modules.POPUP_LULLABIES:
										// The callback posts the activity start to the UI thread,
										// so it works whichever thread LullabySource calls it on.
										LullabySource.playLullabies(context, true,
												() -> mListener.getMainActivity().runOnUiThread(
														() -> mListener.getMainActivity().startActivity(Activity_Lullabies.class)));
										break;
									case Modules.POPUP_MEMOCARD:
										mListener.getMainActivity().startActivity(Activity_MEMOcard.class);
										break;
									case Modules.POPUP_SHOPPING:
										mListener.getMainActivity().startActivity(Activity_ShoppingList.class);
										break;
									case R.id.btnSendFeedback:
										mListener.getMainActivity().startActivity(ActivitySendFeedback.class);
										break;
									case R.id.action_share:
										mListener.getMainActivity().startActivity(Activity_Share.class);
										break;
									case R.id.action_view_data:
										Bundle bundle = new Bundle();
										// This flag makes the share screen open for viewing data
										// rather than plain sharing.
										bundle.putBoolean("SHARE_VIEW_DATA", true);
										mListener.getMainActivity().startActivity(Activity_Share.class, 0, bundle);
										break;
									case R.id.action_preferences:
										mListener.getMainActivity().startActivity(Preferences.class);
										break;
								}
							} catch( Exception e){
								// Any failure in an action is printed and the tap is otherwise
								// ignored.
								e.printStackTrace();
							}
						}
						@Override
						public boolean onLongClick(RecyclerListAdapter ra, View view, int position) {
							return false;
						}
					}
			);

			// Runs after the adapter exists, replacing its divider drawable.
			raMoreOptions.mDividerItemDecoration.setDrawable((context.getResources().getDrawable(R.drawable.__divider_dark_4dp)));

		} catch( Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Keys of each entry bundle, written by addItem and read by the binder and the click handler.
	 */
	private static final String MENU_ID = "menu_id";
	private static final String TITLE   = "title";
	private static final String SUBTEXT = "subtext";
	private static final String ICON    = "icon";
	private void showPopupOptions( ){

		try{

			// Clearing first keeps repeated rebuilds from adding each entry twice.
			alMoreOptions.clear();

			PhoneModes.Record item;
			// The assignment inside the condition runs only when a phone mode is active; if
			// getActiveMode then returns null the subtext is "", otherwise it is the record's
			// toTimeStr(context, false) text.
			String phoneModeStr = PhoneModes.isPhoneModeActive( context)               && ((item = PhoneModes.getActiveMode(context)) != null)
					? item.toTimeStr( context, false)
					: "";

			// When isSilentModeWithPhoneMode is true, the silent row gets no subtext even while
			// silent mode is active.
			String silentModeStr = Alarm_Receiver.isSilentModeActive( context)  && ( !PhoneModes.isSilentModeWithPhoneMode(context))
					? Alarm_Receiver.getSilentStr(context)
					: "";

			// The lock entry needs security enabled and at least one of memopad or diary unlocked;
			// with both locked it is left out.
			if( Activity_DataSecurity.securityEnabled( context)){
				if( Activity_DataSecurity.memopadUnlocked( context) || Activity_DataSecurity.diaryUnlocked( context)) {
					addItem(Modules.POPUP_SECURITY,           Lang.getString( context, R.string.lock_diary_memo	),      "",		R.drawable.__lock_inverted_72dp);
				}
			}

			addItem(Modules.POPUP_PHONEMODE, 	            Lang.getString( context, R.string.label_phone_modes	),		phoneModeStr,		R.drawable.__phone_mode_inverted_72dp);
			addItem(Modules.POPUP_SILENTMODE, 	            Lang.getString( context, R.string.label_silent_mode	),		silentModeStr,		R.drawable.__silent_mode_inverted_72dp);

			// The lullabies entry is added only when isAppMM is true.
			if( ActivityEx.isAppMM( context)){
				addItem(Modules.POPUP_LULLABIES,          Lang.getString( context, R.string.label_lullabies	),		"",					R.drawable.__lullaby_blue_144dp);
			}

			// The order of these addItem calls is the order the rows appear in.
			addItem(Modules.POPUP_QRCODE, 	            Lang.getString( context, R.string.label_tools_qrcode),	"",					R.drawable.__qr_code_scanner_inverted_72dp);
			addItem(Modules.POPUP_CARDREADER,             Lang.getString( context, R.string.label_tools_cardreader),	"",				R.drawable.__card_reader_inverted_72dp);
			addItem(R.id.action_share,                      Lang.getString( context, R.string.action_share),		"",					R.drawable.__share_inverted_72dp);
			addItem(R.id.action_view_data,                  Lang.getString( context, R.string.view_data),		    "",					R.drawable.__open_view_144dp);
			addItem(R.id.action_preferences,                Lang.getString( context, R.string.label_settings),      "",				    R.drawable.__settings_inverted_72dp);
			addItem(R.id.btnSendFeedback,                   Lang.getString( context, R.string.send_feedback),       "",				    R.drawable.__feedback_72dp);
			// One notify after all additions redraws the whole list, since addItem itself never
			// notifies.
			raMoreOptions.notifyDataSetChanged();

		} catch( Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Rebuilds the list for any result, whatever the request or result code.
		showPopupOptions();
	}
	/**
	 * Appends one entry bundle to alMoreOptions without notifying the adapter, so callers must
	 * call notifyDataSetChanged after adding.
	 */
	private void addItem( int menuId, String title, String subtext, int icon){

		Bundle bundle = new Bundle();
		bundle.putString(   Fragment_Home_Options.TITLE,   title);
		bundle.putString(   Fragment_Home_Options.SUBTEXT,	subtext);
		bundle.putInt   (	Fragment_Home_Options.ICON,      icon);
		bundle.putInt   (	Fragment_Home_Options.MENU_ID,  menuId);

		alMoreOptions.add( bundle);
	}
}
