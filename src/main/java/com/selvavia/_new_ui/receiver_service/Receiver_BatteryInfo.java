package main.java.com.selvavia._new_ui.receiver_service;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import main.java.com.selvavia._new_ui.activities.common.Activity_BatteryAlert;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.ActiveNotification;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.module_home.Activity_Home;

public class Receiver_BatteryInfo extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Later calls and preference reads use the application context rather than the receiver's
		// own context.
		context = (context instanceof Application) ? context : context.getApplicationContext();

		try {
			// A null action throws here and is caught by the outer handler, which logs it.
			if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW) || 
			intent.getAction().equals(Intent.ACTION_BATTERY_OKAY) || 
			intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED) || 
			intent.getAction().equals(Intent.ACTION_POWER_CONNECTED) || 
			intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)
			) {
				manageBatteryInfo(context);
				
				try {
					if (Activity_Home.mActivityHomeInstance != null) {
						Activity_Home.mActivityHomeInstance.startAutoRefreshBattery();
					}
				} catch (Exception e) { e.printStackTrace(); }
			}
		} catch (Exception e) {
			Log.e("Receiver_BootComplete","start failed1: "+e.toString());
		}
	}
	

	/**
	 * Returns true only when an alert was shown. A call in progress, alerts being disabled,
	 * missing battery data or any exception returns false.
	 */
	public static boolean manageBatteryInfo(Context context) {
		try {
			if (Receiver_CallsInOut.isCallActive(context)) { return false; }			//Dont allow if GSM call in progress
			
			// Any open alert is closed first, even when the checks below then skip showing a new
			// one.
			hideBatteryAlert();	//TO avoid duplicates
			
			if (!Pref.init(context).getBoolean("BATTERY_ALERT", true)) { return false; }	// Battery alert disabled
			
			BatteryInformation BI = BatteryInformation.get(context);
			if (BI == null) { return false; }
			
			// The full-charge branch returns true only when it shows the alert, as the low-battery
			// branches do. The alert repeats only when LAST_BATTERY is empty or before
			// DateUtils.getDateTime(-5).
			if (BI.batteryPct == 100 && BI.isCharging) {
				String lastBattery = Pref.init(context).getString("LAST_BATTERY", "");
				if (lastBattery.equals("") || DateUtils.getDateTime(lastBattery).before(DateUtils.getDateTime(-5))) {
					Pref.init(context).setBoolean("BAT_ALERT_100", true);
					showBatteryAlert(context, "BAT_ALERT_100", BI);
					return true;
				}
				return false;
			}

			// Dropping below 70% clears the full-charge flag for the next cycle.
			if (BI.batteryPct < 70) {
				Pref.init(context).setBoolean("BAT_ALERT_100", false);
			}

			int batteryAlertPer = Pref.init(context).getInt("BATTERY_ALERT_PER", 25);
			// The threshold is never below 15; a stored 10 is used as 15.
			if (batteryAlertPer < 15) { batteryAlertPer = 15; }
			
			// Charging alone clears the low flags but keeps LAST_BATTERY. Only a level above the
			// threshold clears it.
			if (BI.isCharging || BI.batteryPct > batteryAlertPer) {
				//Charger Connected OR Battery level is more than alertPercentage, so reset alertPercentage Flag
				Pref.init(context).setBoolean("BAT_ALERT_XX", false);
				//Round battery alert state
				Pref.init(context).setBoolean("BAT_ALERT_15", false);
				Pref.init(context).setBoolean("BAT_ALERT_10", false);
				//Reset last Battery reading
				if (BI.batteryPct > batteryAlertPer) { Pref.init(context).setString("LAST_BATTERY", ""); }
			} else {
				// Checked before the threshold branch. This alert ignores BAT_ALERT_10 and is
				// limited only by LAST_BATTERY age. For example, with threshold 25, 20% takes the
				// branch below and 8% takes this one.
				if (BI.batteryPct <= 10) {
					String lastBattery = Pref.init(context).getString("LAST_BATTERY", "");
					if (lastBattery.equals("") || DateUtils.getDateTime(lastBattery).before(DateUtils.getDateTime(-10))) {
						Pref.init(context).setBoolean("BAT_ALERT_10", true);
						showBatteryAlert(context, "BAT_ALERT_10", BI);
						return true;
					} else {
						return false;
					}
					
				} 
				else if (BI.batteryPct <= batteryAlertPer) {
					String lastBattery = Pref.init(context).getString("LAST_BATTERY", "");
					if (lastBattery.equals("") || DateUtils.getDateTime(lastBattery).before(DateUtils.getDateTime(-10))) {
						// Shown once until charging or a level above the threshold clears
						// BAT_ALERT_XX.
						if (!Pref.init(context).getBoolean("BAT_ALERT_XX", false)) {
							Pref.init(context).setBoolean("BAT_ALERT_XX", true);
							showBatteryAlert(context, "BAT_ALERT_XX", BI);
							return true;
						}
					}
				}
			}
		} catch (Exception e) { }
		return false;
	}
	
	
	public static void hideBatteryAlert() {
		try {
			if (Activity_BatteryAlert.activityBatteryAlert != null) {
				Activity_BatteryAlert.activityBatteryAlert.finish();
			}
		} catch (Exception e) { }
		
		// Notification 9797 is also hidden, always through ActivityEx.appContext.
		ActiveNotification.hide(ActivityEx.appContext,9797);
	}

	
	/**
	 * Call and enabled checks are repeated because this method is public and can be called
	 * directly.
	 */
	public static void showBatteryAlert(Context context, String alertWhat, BatteryInformation BI) {
		hideBatteryAlert();	//TO avoid duplicates
		if (Receiver_CallsInOut.isCallActive(context)) { return; }			//Dont allow if GSM call in progress
		
		if (!Pref.init(context).getBoolean("BATTERY_ALERT", true)) { return; }	// Battery alert disabled
		
		try {
			
			Intent alertIntent = new Intent(context, Activity_BatteryAlert.class);
			// NEW_TASK is required to start an activity from a non-activity context.
			alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			alertIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			alertIntent.putExtra("ALERT_WHAT", alertWhat);
			context.startActivity(alertIntent);
		} catch (Exception e) {
			Log.e("showBatteryAlert",e.toString(),e);
		}
	}
	
	
	public static class BatteryInformation {
		public boolean isCharging=false;
		public boolean usbCharge = false;
		public boolean acCharge = false;
		public boolean wlCharge = false;
		public int level = 50;
		public int scale = 100;
		public float batteryPct = 50;
		public long capacity;

		public static BatteryInformation get(Context context) {
			try {
				BatteryInformation BI = new BatteryInformation();
	
				// With a null receiver this only returns the last sticky battery broadcast and
				// registers nothing. If that intent is null, the next read throws and get()
				// returns null.
				Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	
				/*
				Possible Battery Status Codes:
				      BATTERY_STATUS_CHARGING=2;
				      BATTERY_STATUS_DISCHARGING=3;
				      BATTERY_STATUS_FULL=5;
				      BATTERY_STATUS_NOT_CHARGING=4;
				      BATTERY_STATUS_UNKNOWN=1;
				
				Possible Battery Charger Codes:
				      BATTERY_PLUGGED_AC=1;
				      BATTERY_PLUGGED_USB=2;
				      BATTERY_PLUGGED_WIRELESS=4;
				*/
				
				int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				BI.isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
	
				int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
				BI.usbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB;
				BI.acCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC;
				BI.wlCharge = plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
	
				BI.level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				BI.scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				
				// The float cast avoids integer division; for example, level 37 and scale 50 give
				// 74.0.
				BI.batteryPct = BI.level / (float) BI.scale;
				BI.batteryPct *= 100;
				
				// The power profile value is preferred, and the charge-counter estimate is used
				// when it returns 0.
				BI.capacity = BI.getBatteryCapacityFromPowerProfile(context);
				BI.capacity = (BI.capacity > 0) ? BI.capacity : BI.getBatteryCapacityFromChargeCounter(context);

				return BI;
			} catch (Exception ex) { return null; }
		}
		
		@SuppressLint("NewApi")
		public long getBatteryCapacityFromChargeCounter(Context context) {
			if (PermissionManager.is21()) {
				BatteryManager mBatteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
				Long chargeCounter = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
				Long capacity = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
				// Scales the current charge to a full battery. For example, 2,000,000 at 80% gives
				// 2,500,000, which exceeds 9999 and so becomes 2500.
				if (chargeCounter > 0 && capacity > 0) {
					chargeCounter = (long) (((float) chargeCounter / capacity) * 100);
					chargeCounter = (chargeCounter > 9999) ? chargeCounter / 1000 : chargeCounter;
					return chargeCounter;
				}
			}
			return 0;
		}
		
		
		/**
		 * Reads the hidden PowerProfile class by reflection. Any failure, including a null
		 * instance when construction failed, returns 0 so the caller falls back.
		 */
		public long getBatteryCapacityFromPowerProfile(Context context) {
			Object mPowerProfile;
			double batteryCapacity = 0;
			final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";
			try {
				mPowerProfile = Class.forName(POWER_PROFILE_CLASS).getConstructor(Context.class).newInstance(context);
			} catch (Exception e) { e.printStackTrace(); mPowerProfile = null; }
			try {
				batteryCapacity = (Double) Class.forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", java.lang.String.class).invoke(mPowerProfile, "battery.capacity");
			} catch (Exception e) { e.printStackTrace(); return 0; }
			return (long) batteryCapacity;
		}
	}
}
