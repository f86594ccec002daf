/*
 * Reports this device and its user to a remote server and shows app-update dialogs. Each report is
 * an AsyncTask started on its own new single-thread executor, and ProcessAllUpdates starts the
 * four reports in turn. Shared preferences connect the steps: DEVICE_COUNTRY is filled before the
 * installed-user report, FIRST_UPDATED and FIRST_UPDATE_ON track the first report, and LM_MU/LM_UC
 * record a mandatory update. Daily progress rows in the analytics database stay pending while
 * their updatedOn is empty. DataProgressUpdater writes today's row and then chains
 * DataProgressUploader, which sends every pending row.
 */
package main.java.com.selvavia._new_ui.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.johnnysapp.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.analytics.DatabaseHandler_Analytics;
import main.java.com.selvavia._new_ui.analytics.Table_DataVolume;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.gdrive.AccountHelper;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.database.DBHandler;
import main.java.com.selvavia._new_ui.firebase.Firebase_InstanceIDService;

import org.json.JSONObject;

public class Updates
{
	/**
	 * Single shared instance, created by the first getInstance call, so mContext always refers to
	 * the context given on that call.
	 */
	private static Updates mUpdates;
	/**
	 * Held weakly so this singleton does not keep an activity alive; every use goes through get(),
	 * which returns null once the context has been collected.
	 */
	private final WeakReference<Context> mContext;

	private Updates(Context context)
	{
		mContext = new WeakReference<>(context);
	}

	public static Updates getInstance(Context context)
	{
		// Lazily creates the instance; later calls return it unchanged and do not use their
		// context argument.
		mUpdates = mUpdates == null ? new Updates(context) : mUpdates;
		return mUpdates;
	}

	public static void checkForUpdates(Activity activity, boolean onStart)
	{
		UpdaterHelper.CheckForUpdates(activity, onStart);
	}

	/**
	 * Mode values for showDialog; any other value shows a dialog with only the title and the store
	 * button.
	 */
	public static final int DLG_NO_UPDATES = 1;
	public static final int DLG_NEW_UPDATE = 2;
	public static final int DLG_NO_CONNECTION = 3;
	public static final int DLG_CHECK_FAILED = 4;

	/**
	 * Builds and shows an alert for the given mode. data is read only in DLG_NEW_UPDATE and must
	 * hold versionCode and versionName, with important optional; info is used only by
	 * DLG_CHECK_FAILED. Any exception, such as a missing JSON key or null data in new-update mode,
	 * is logged and no dialog appears.
	 */
	public static void showDialog(Context context, int mode, JSONObject data, String info)
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(true);
			builder.setTitle(Lang.getString(context, R.string.app_name));
			// Every mode except DLG_NEW_UPDATE gets a neutral button that opens the store.
			boolean showStore = true;
			switch (mode)
			{
				case DLG_NO_UPDATES:
				{
					builder.setMessage(Lang.getString(context, R.string.msg_update_no_updates).replace("{appname}", Lang.getString(context, R.string.app_name)));
					builder.setNegativeButton(Lang.getString(context, R.string.action_ok), null);
				}
				break;
				case DLG_NEW_UPDATE:
				{
					// getInt and getString throw when the key is absent, which skips to the catch
					// block without showing anything.
					int version = data.getInt("versionCode");
					String versionName = data.getString("versionName");
					// mandatory when the required version is newer than this build
					boolean isMandatory = data.has("important") && data.getInt("important") > 344;

					if (isMandatory)
					{
						// A mandatory update stores "T" and the required version code; otherwise
						// "F" and 0, so each new-update dialog overwrites the previous state.
						Pref.init(context).setString("LM_MU", "T");
						Pref.init(context).setInt("LM_UC", version);
					}
					else
					{
						Pref.init(context).setString("LM_MU", "F");
						Pref.init(context).setInt("LM_UC", 0);
					}
					// The date is always empty here, so {date} is removed from the message;
					// {version} becomes, for example, "2.1(50)" for versionName "2.1" and
					// versionCode 50.
					String date = "";
					builder.setMessage(Lang.getString(context, R.string.msg_update_new_update).replace("{version}", versionName + "(" + version + ")").replace("{date}", date));
					builder.setPositiveButton(Lang.getString(context, R.string.action_update), (dialog, which) -> goMarket(context));
					builder.setNegativeButton(Lang.getString(context, R.string.action_later), (dialog, which) ->
					{
						// Declining a mandatory update ends the process; declining an optional one
						// only closes the dialog.
						if (isMandatory)
						{
							System.exit(0);
						}
					});
					showStore = false;
				}
				break;
				case DLG_NO_CONNECTION:
				{
					builder.setMessage(Lang.getString(context, R.string.msg_update_no_connection));
					builder.setNegativeButton(Lang.getString(context, R.string.action_ok), null);
				}
				break;
				case DLG_CHECK_FAILED:
				{
					// info is appended in brackets only when it is non-empty, for example "
					// [timeout]".
					builder.setMessage(Lang.getString(context, R.string.msg_update_check_failed) + (TextUtils.isEmpty(info) ? "" : " [" + info + "]"));
					builder.setNegativeButton(Lang.getString(context, R.string.action_ok), null);
				}
				break;
			}
			if (showStore)
			{
				builder.setNeutralButton(Lang.getString(context, R.string.action_store), (dialogInterface, i) -> UpdaterHelper.openMarket(context));
			}
			builder.show();
		}
		catch (Exception e)
		{
			Log.e("showDialog", e.toString());
		}
	}

	private static void goMarket(Context context)
	{
		// Builds a market details URI from this app's own package name.
		Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
		context.startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
	}

	/**
	 * Fills DEVICE_COUNTRY and then runs runAfterFinish. It tries the telephony network country
	 * ISO first; if that is empty it falls back to CountryCodeReader when online, otherwise it
	 * runs the callback at once with no country stored. The callback therefore runs either
	 * synchronously here or later from CountryCodeReader.onPostExecute.
	 */
	private void getCountryCode(Runnable runAfterFinish)
	{
		String c_code = "";
		try
		{
			TelephonyManager telephonyManager = ((TelephonyManager) mContext.get().getSystemService(Context.TELEPHONY_SERVICE));
			// Any telephony failure is ignored and leaves c_code empty, which leads to the network
			// lookup below.
			if (telephonyManager != null) c_code = telephonyManager.getNetworkCountryIso();
		}
		catch (Exception ignored)
		{
		}

		try
		{
			if (c_code == null || c_code.equals(""))
			{
				if (Http.isConnectingToInternet(mContext.get()))
				{
					new CountryCodeReader(mContext.get(), runAfterFinish).executeOnExecutor(Executors.newSingleThreadExecutor());
				}
				else runAfterFinish.run();
			}
			else
			{
				// Stores the bare ISO code here, whereas CountryCodeReader stores the "code-name"
				// form, for example "US-United States".
				Pref.init(mContext.get()).setString("DEVICE_COUNTRY", c_code);
				runAfterFinish.run();
			}
		}
		catch (Exception ex)
		{
			Log.e("private.gc", ex.toString());
		}
	}

	/**
	 * Each step has its own try so a failure in one does not skip the rest. The steps mostly just
	 * start background tasks, so their network work has not finished when this returns and may
	 * complete in any order.
	 */
	public static void ProcessAllUpdates(Context context)
	{
		try
		{
			getInstance(context).updateInstalledUser();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		try
		{
			getInstance(context).updateDeviceToken();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		try
		{
			getInstance(context).updateLastLoginInfo();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		try
		{
			getInstance(context).updateDataProgress();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Looks up the country from an external JSON endpoint on a background thread, then runs the
	 * callback on the main thread.
	 */
	public static class CountryCodeReader extends AsyncTask<Void, Void, Void>
	{
		private JSONObject data = null;
		private final WeakReference<Context> mContext;
		private final Runnable mRunAfter;

		private CountryCodeReader(Context context, Runnable runnable)
		{
			mContext = new WeakReference<>(context);
			mRunAfter = runnable;
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			try
			{
				data = Http.fetchJSONEx("http://ip-api.com/json");
				if (data != null)
				{
					try
					{
						// Saves the country only when countryCode is non-empty; a missing key
						// throws and is caught just below.
						if (!data.getString("countryCode").equalsIgnoreCase(""))
						{
							String country = data.getString("countryCode") + "-" + data.getString("country");
							Pref.init(mContext.get()).setString("DEVICE_COUNTRY", country);
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			catch (Exception ex)
			{
				Log.d("private.bg", ex.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void s)
		{
			super.onPostExecute(s);
			// The callback runs whether or not the lookup succeeded, so the installed-user report
			// still goes out, possibly with an empty country.
			if (mRunAfter != null) mRunAfter.run();
		}
	}

	/**
	 * Returns without reporting unless the privacy policy was accepted, the device has a first
	 * account and a connection exists. When DEVICE_COUNTRY is still empty, the report is deferred
	 * until getCountryCode finishes.
	 */
	public void updateInstalledUser()
	{
		try
		{
			if (!Activity_PrivacyPolicy.isPrivacyPolicyDCAccepted(mContext.get())) return;
			String mainAccount = AccountHelper.getDeviceFirstAccount(mContext.get());
			if (mainAccount == null || mainAccount.equals("")) return;
			if (Http.isConnectingToInternet(mContext.get()))
			{
				String c_code = Pref.init(mContext.get()).getString("DEVICE_COUNTRY", "");
				if (c_code == null || c_code.equals(""))
				{
					getCountryCode(() -> updateInstalledUserEx(mainAccount));
				}
				else updateInstalledUserEx(mainAccount);
			}
		}
		catch (Exception ex)
		{
			Log.e("private.main", ex.toString());
		}
	}

	private void updateInstalledUserEx(String mainAccount)
	{
		try
		{
			new InstalledUserUpdater(mContext.get(), mainAccount).executeOnExecutor(Executors.newSingleThreadExecutor());
		}
		catch (Exception ex)
		{
			Log.e("private", ex.toString());
		}
	}

	/**
	 * Reports the account to the server. Until a report succeeds it sends update_mode "new" with
	 * the first-attempt time; after that it sends "last_seen" with the current time.
	 */
	private static class InstalledUserUpdater extends AsyncTask<Void, Void, Void>
	{
		private String data = null;
		private final WeakReference<Context> mContext;
		private final String mAccountName;
		private final Pref pref;

		private InstalledUserUpdater(Context context, String accountName)
		{
			mContext = new WeakReference<>(context);
			mAccountName = accountName;
			pref = Pref.init(context);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Re-saves the existing value, or now when absent, so FIRST_UPDATE_ON keeps the time
			// of the first attempt across retries.
			pref.setString("FIRST_UPDATE_ON", pref.getString("FIRST_UPDATE_ON", DateUtils.getDateTimeStr()));
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			try
			{
				Http.Params params = Http.getParams();
				params.add("action", "update_mail");
				if (pref.getBoolean("FIRST_UPDATED", false))
				{
					params.add("update_mode", "last_seen");
					params.add("onTime", DateUtils.getDateTimeStr());
				}
				else
				{
					params.add("update_mode", "new");
					params.add("onTime", pref.getString("FIRST_UPDATE_ON", DateUtils.getDateTimeStr()));
				}
				params.add("email", mAccountName);
				params.add("device_id", AccountHelper.getUniqueID(mContext.get()));
				params.add("device", AccountHelper.getDeviceName());
				params.add("device_country", pref.getString("DEVICE_COUNTRY", ""));
				data = Http.fetchStr(params.toString());
			}
			catch (Exception ex)
			{
				Log.d("private.bg", ex.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void s)
		{
			super.onPostExecute(s);
			if (data != null)
			{
				try
				{
					// Only a response starting with "success" sets FIRST_UPDATED; otherwise the
					// next run sends "new" again with the original FIRST_UPDATE_ON.
					if (data.startsWith("success"))
					{
						pref.setBoolean("FIRST_UPDATED", true);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * The token report starts only from the FCM token callback.
	 */
	public void updateDeviceToken()
	{
		try
		{
			Firebase_InstanceIDService.getFCMToken(this::updateDeviceTokenEx);
		}
		catch (Exception ex)
		{
			Log.e("private1.main", ex.toString());
		}
	}

	private void updateDeviceTokenEx()
	{
		try
		{
			new DeviceTokenUpdater(mContext.get()).executeOnExecutor(Executors.newSingleThreadExecutor());
		}
		catch (Exception ex)
		{
			Log.e("private1", ex.toString());
		}
	}

	/**
	 * Sends the FCM token as a "customer" using the stored P_EMAIL, or as a "guest" using the
	 * device's first account when no email is stored.
	 */
	private static class DeviceTokenUpdater extends AsyncTask<Void, Void, Void>
	{
		private final WeakReference<Context> mContext;
		private String mEmailID;
		private String mUpdateMode;
		private String mAccountName;
		private final Pref pref;

		private DeviceTokenUpdater(Context context)
		{
			mContext = new WeakReference<>(context);
			pref = Pref.init(context);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Settings are read in onPreExecute on the main thread; a null email is normalised to
			// "" so the mode checks below can rely on it.
			mEmailID = Settings.getString(mContext.get(), ActivityEx.Db, "P_EMAIL");
			mEmailID = TextUtils.isEmpty(mEmailID) ? "" : mEmailID;
			mUpdateMode = TextUtils.isEmpty(mEmailID) ? "guest" : "customer";
			mAccountName = mUpdateMode.equals("guest") ? AccountHelper.getDeviceFirstAccount(mContext.get()) : mEmailID;
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			try
			{
				// Guests need the privacy policy accepted; a customer with a stored email skips
				// this check.
				if (TextUtils.isEmpty(mEmailID) && !Activity_PrivacyPolicy.isPrivacyPolicyDCAccepted(mContext.get())) return null;
				if (Http.isConnectingToInternet(mContext.get()))
				{
					Http.Params params = Http.getParams();
					params.add("action", "update_token");
					params.add("update_mode", mUpdateMode);
					params.add("email", mAccountName);
					// The token is read again from FirebaseInstanceId rather than passed in by the
					// callback.
					params.add("token", FirebaseInstanceId.getInstance().getToken());
					Http.fetchStr(params.toString());
				}
			}
			catch (Exception ex)
			{
				Log.d("private1.bg", ex.toString());
			}
			return null;
		}
	}

	public void updateLastLoginInfo()
	{
		try
		{
			new LastLoginInfoUpdater(mContext.get()).executeOnExecutor(Executors.newSingleThreadExecutor());
		}
		catch (Exception ex)
		{
			Log.e("lastLogin", ex.toString());
		}
	}

	/**
	 * Sends a lastseen record with token and device name, only for a user with a stored P_EMAIL
	 * and only when online.
	 */
	private static class LastLoginInfoUpdater extends AsyncTask<Void, Void, Void>
	{
		private final WeakReference<Context> mContext;
		private String mEmailID;
		private final Pref pref;

		private LastLoginInfoUpdater(Context context)
		{
			mContext = new WeakReference<>(context);
			pref = Pref.init(context);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			mEmailID = Settings.getString(mContext.get(), ActivityEx.Db, "P_EMAIL");
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			try
			{
				if (TextUtils.isEmpty(mEmailID)) return null;
				if (Http.isConnectingToInternet(mContext.get()))
				{
					Http.Params params = Http.getParams();
					params.add("action", "lastseen");
					params.add("email", mEmailID);
					params.add("token", FirebaseInstanceId.getInstance().getToken());
					params.add("device", AccountHelper.getDeviceName());
					Http.fetchStr(params.toString());
				}
			}
			catch (Exception ex)
			{
				Log.d("lastLogin.bg", ex.toString());
			}
			return null;
		}
	}

	/**
	 * Requires the privacy policy to be accepted, then starts the snapshot after 3000 ms. The
	 * no-argument Handler uses the calling thread's Looper, so this must be called from a Looper
	 * thread such as the main thread; otherwise the constructor throws and the error is logged.
	 */
	public void updateDataProgress()
	{
		try
		{
			if (!Activity_PrivacyPolicy.isPrivacyPolicyDCAccepted(mContext.get())) return;
			new Handler().postDelayed(() ->
			{
				try
				{
					new DataProgressUpdater(mContext.get()).executeOnExecutor(Executors.newSingleThreadExecutor());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}, 3000);
		}
		catch (Exception ex)
		{
			Log.e("private", ex.toString());
		}
	}

	/**
	 * Makes sure today's progress row exists and is pending, then chains the upload in
	 * onPostExecute.
	 */
	private static class DataProgressUpdater extends AsyncTask<Void, Void, Void>
	{
		private final WeakReference<Context> mContext;

		private DataProgressUpdater(Context context)
		{
			mContext = new WeakReference<>(context);
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			try
			{
				DatabaseHandler_Analytics db_analytics = new DatabaseHandler_Analytics(mContext.get());
				try
				{
					Table_DataVolume dataVolume = Table_DataVolume.getToday(db_analytics);
					// Recomputes only when today has no row or today's row has not been uploaded
					// yet; after an upload, today's snapshot stays as sent.
					if (dataVolume == null || dataVolume.getUpdatedOn() == null || dataVolume.getUpdatedOn().equals(""))
					{
						// Today's row ID is carried into the new object, or 0 when no row exists
						// for today.
						int volumeID = dataVolume == null ? 0 : dataVolume.getID();
						SQLiteDatabase table_products = ActivityEx.createDb(mContext.get());
						try
						{
							dataVolume = new Table_DataVolume();
							dataVolume.setID(volumeID);
							dataVolume.setVolumeDate(DateUtils.getDateStr());
							dataVolume.setVolumeData(DBHandler.getDataProgress(mContext.get(), table_products));
							// An empty updatedOn marks the row as pending for
							// DataProgressUploader.
							dataVolume.setUpdatedOn("");
							dataVolume.save(db_analytics);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
				finally
				{
					// The analytics database is closed even when the snapshot fails.
					try
					{
						db_analytics.close();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			catch (Exception ex)
			{
				Log.d("private.bg", ex.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void s)
		{
			super.onPostExecute(s);
			// The upload is chained after every snapshot attempt, including failed ones, so older
			// pending rows are still sent.
			getInstance(mContext.get()).updateDataProgressEx();
		}
	}

	private void updateDataProgressEx()
	{
		try
		{
			new DataProgressUploader(mContext.get()).executeOnExecutor(Executors.newSingleThreadExecutor());
		}
		catch (Exception ex)
		{
			Log.e("private", ex.toString());
		}
	}

	/**
	 * Sends each pending row to the server and stamps updatedOn after a "success" reply so it is
	 * not sent again. Rows that fail stay pending for the next run; with three pending rows where
	 * the second fails, only the first and third are stamped.
	 */
	private static class DataProgressUploader extends AsyncTask<Void, Void, Void>
	{
		private final WeakReference<Context> mContext;
		private String mEmailID;
		private String mAccountName;
		private final Pref pref;

		private DataProgressUploader(Context context)
		{
			mContext = new WeakReference<>(context);
			pref = Pref.init(context);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			mEmailID = Settings.getString(mContext.get(), ActivityEx.Db, "P_EMAIL");
			mEmailID = TextUtils.isEmpty(mEmailID) ? "" : mEmailID;
			// The stored email wins; the device's first account is used only when no email is
			// stored.
			mAccountName = TextUtils.isEmpty(mEmailID) ? AccountHelper.getDeviceFirstAccount(mContext.get()) : mEmailID;
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			try
			{
				if (Http.isConnectingToInternet(mContext.get()))
				{
					// With no account name, nothing is sent and every row stays pending.
					if (TextUtils.isEmpty(mAccountName)) return null;
					DatabaseHandler_Analytics db_analytics = new DatabaseHandler_Analytics(mContext.get());
					try
					{
						List<Table_DataVolume> volumeList = Table_DataVolume.getPending(db_analytics);
						if (volumeList != null && volumeList.size() != 0)
						{
							for (Table_DataVolume dataVolume : volumeList)
							{
								Http.Params params = Http.getParams();
								params.add("action", "update_progress");
								params.add("email", mAccountName);
								params.add("device_id", AccountHelper.getUniqueID(mContext.get()));
								params.add("device", AccountHelper.getDeviceName());
								params.add("progressDate", dataVolume.getVolumeDate());
								params.add("progressInfo", dataVolume.getVolumeData());
								String data = Http.fetchStr(params.toString());
								if (data != null && data.startsWith("success"))
								{
									dataVolume.setUpdatedOn(DateUtils.getDateTimeStr());
									dataVolume.save(db_analytics);
								}
							}
						}
					}
					finally
					{
						try
						{
							db_analytics.close();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
			catch (Exception ex)
			{
				Log.d("private.bg", ex.toString());
			}
			return null;
		}
	}

	/**
	 * Asks the server to send an email; the reply is ignored and nothing is sent when offline.
	 */
	public void sendMailTo(String to, String toName, String subject, String msg)
	{
		try
		{
			new MailSender(mContext.get(), to, toName, subject, msg).executeOnExecutor(Executors.newSingleThreadExecutor());
		}
		catch (Exception ex)
		{
			Log.e("sendMailTo", ex.toString());
		}
	}

	private static class MailSender extends AsyncTask<Void, Void, Void>
	{
		private final WeakReference<Context> mContext;
		private final String mTo;
		private final String mToName;
		private final String mSubject;
		private final String mMessage;

		private MailSender(Context context, String To, String ToName, String Subject, String msg)
		{
			mContext = new WeakReference<>(context);
			mTo = To;
			mToName = ToName;
			mSubject = Subject;
			mMessage = msg;
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			try
			{
				if (Http.isConnectingToInternet(mContext.get()))
				{
					Http.Params params = Http.getParams();
					params.add("action", "sendmail");
					params.add("email", mTo);
					params.add("toname", mToName);
					params.add("subject", mSubject);
					params.add("message", mMessage);
					Http.fetchStr(params.toString());
				}
			}
			catch (Exception ex)
			{
				Log.d("sendMailTo.bg", ex.toString());
			}
			return null;
		}
	}
}
