/*
 * Maps voice command ids to app destinations and reads command data from the database. openList
 * fetches the commands that can be offered, getKeywordsStr builds a keyword label for one command,
 * and handleCommandOnResult unpacks a result Intent and passes its id and search text to
 * handleCommand. handleCommand first checks that the id exists in the command table. It then opens
 * a fragment by numeric tag with the search text in a Bundle, starts an activity, or runs an
 * action directly. All methods are static, and the empty constructor holds no state.
 */
package main.java.com.selvavia._new_ui.module_voiceguide.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selvavia.speech.synthesis.DB.DBHelper;
import com.selvavia.speech.synthesis.DB.Table_VoiceCommands;
import com.selvavia.speech.synthesis.DB.Table_VoiceCommandsKeywords;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.activities.common.Activity_Stopwatch;
import main.java.com.selvavia._new_ui.activities.tools.Activity_CardReader;
import main.java.com.selvavia._new_ui.activities.tools.Activity_QRCode;
import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.module_messaging.Activity_Messaging_Chats;
import main.java.com.selvavia._new_ui.module_memocard.Activity_MEMOcard;
import main.java.com.selvavia._new_ui.module_phonemodes.Activity_PhoneModes;
import main.java.com.selvavia._new_ui.module_share.Activity_Share;
import main.java.com.selvavia._new_ui.preferences.Preferences;
import main.java.com.selvavia._new_ui.torch.TorchLight_NotificationService;
import main.java.com.selvavia._new_ui.voice_commands.editor.Activity_CustomCommands;

public class VoiceOptions
{
	public VoiceOptions()
	{
	}

	/**
	 * Joins the command_keyword field of each keyword row for commandId, putting ", " only between
	 * items, so rows "call" and "phone" give "call, phone". A null list or no rows gives an empty
	 * string.
	 */
	public static String getKeywordsStr(DBHelper db, int commandId)
	{
		StringBuilder sb = new StringBuilder();

		ArrayList<Table_VoiceCommandsKeywords> list= Table_VoiceCommandsKeywords.getList(db, commandId);

		if (list!=null)
		{
			for(Table_VoiceCommandsKeywords item : list)
			{
			  if(sb.length()>0)
                sb.append(", ");
				sb.append((item.getField("command_keyword")));
			}
		}

		return sb.toString();
	}

	/**
	 * Returns null when openSearch throws, so callers must handle null as well as an empty list.
	 * The fixed condition keeps only rows whose command_what is 0 or 1, and condExtra is passed to
	 * openSearch alongside it.
	 */
	public static ArrayList<Table_VoiceCommands> openList(DBHelper db, String condExtra)
	{
		ArrayList<Table_VoiceCommands> list = null;

		try
		{
			String condStr = " AND command_what IN (0,1) ";
			list = Table_VoiceCommands.openSearch(db, condStr, condExtra, 0,true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * A missing COMMAND_ID extra becomes 0. Any exception, including one from a null data Intent,
	 * is printed and not rethrown. The boolean from handleCommand is discarded here.
	 */
	public static void handleCommandOnResult(Activity activity, Intent data)
	{
		try
		{
			int commandId= data.getIntExtra("COMMAND_ID", 0);
			String searchStr =  data.getStringExtra("searchString");

			handleCommand(activity, commandId, searchStr);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/* Returns true when a fragment was opened or the command id is unknown, false when an activity or action was started or on error. */
	public static boolean handleCommand(Activity activity, int commandId, String searchStr)
	{
		try
		{
			// If creating the helper or anything below throws, the outer catch prints it and the
			// method returns false.
			DBHelper db = new DBHelper(activity);

			// The finally block closes db on every exit from this block, including the early
			// returns in the null check and in the activity cases.
			try
			{
		  		Bundle args= new Bundle();
				// One Bundle is shared by all fragment cases, so each opened fragment receives the
				// search text under "searchString".
				args.putString("searchString", searchStr);

				Table_VoiceCommands command = Table_VoiceCommands.get(db, commandId);

				// An id with no row in the table returns false before the switch, even when a case
				// exists for it.
				if (command ==null )
					return false;

				switch (commandId)
				{
					case 20:
						{
							ActivityEx.startFragmentByTag(activity, 9400,args, 0);
							break;
						}

					case 100:
						{
							Alarm_Receiver.silentMode(activity);
							return false;
						}

					case 500:
						{
							activity.startActivity(new Intent(activity, Activity_CustomCommands.class) );
							return false;
						}

					case 1000:
						{
							ActivityEx.startFragmentByTag(activity, 20,args, 0);
							break;
						}

					case 2000:
						{
							ActivityEx.startFragmentByTag(activity, 30,args, 0);
							break;
						}

					case 3000:
						{
							ActivityEx.startFragmentByTag(activity, 40,args, 0);
							break;
						}

					case 3100:
						{
							// Opens the same tag 40 as case 3000. When isAppMM is false it adds
							// TAB 1; otherwise the arguments match those of 3000.
							if(!ActivityEx.isAppMM(activity))
								args.putInt("TAB", 1);
							ActivityEx.startFragmentByTag(activity, 40,args, 0);
							break;
						}

					case 4000:
						{
							ActivityEx.startFragmentByTag(activity, 50,args, 0);
							break;
						}

					case 5000:
						{
							ActivityEx.startFragmentByTag(activity, 60,args, 0);
							break;
						}

					case 6000:
						{
							ActivityEx.startFragmentByTag(activity, 70,args, 0);
							break;
						}

					case 7000:
						{
							ActivityEx.startFragmentByTag(activity, 80,args, 0);
							break;
						}

					case 8000:
						{
							ActivityEx.startFragmentByTag(activity, 90,args, 0);
							break;
						}

					case 9000:
						{
							// The memo card cases pass the search text as Intent extras rather
							// than through args. TAB is 0 here and 1 for case 10000.
							Intent intent = new Intent(activity, Activity_MEMOcard.class);
							intent.putExtra("TAB", 0);
							intent.putExtra("searchString", searchStr);
							activity.startActivity(intent);
							return false;
						}

					case 10000:
						{
							Intent intent = new Intent(activity, Activity_MEMOcard.class);
							intent.putExtra("TAB", 1);
							intent.putExtra("searchString", searchStr);
							activity.startActivity(intent);
							return false;
						}

					case 11000:
						{
							ActivityEx.startFragmentByTag(activity, 110,args, 0);
							break;
						}

					case 12000:
						{
							ActivityEx.startFragmentByTag(activity, 120,args, 0);
							break;
						}

					case 13000:
						{
							ActivityEx.startFragmentByTag(activity,130,args, 0);
							break;
						}

					case 14000:
						{
							activity.startActivity(new Intent(activity, Activity_CardReader.class) );
							return false;
						}

					case 15000:
						{
							activity.startActivity(new Intent(activity, Activity_QRCode.class) );
							return false;
						}

					case 16000:
						{
							activity.startActivity(new Intent(activity, Activity_Share.class) );
							return false;
						}

					case 17000:
						{
							ActivityEx.startFragmentByTag(activity, 180,args, 0);
							break;
						}

					case 18000:
						{
							activity.startActivity(new Intent(activity, Activity_PhoneModes.class) );
							return false;
						}

					case 19000:
						{
							ActivityEx.startFragmentByTag(activity, 150,args, 0);
							break;
						}

					case 20000:
						{
							activity.startActivity(new Intent(activity, Activity_Messaging_Chats.class) );
							return false;
						}

					case 21000:
						{
							ActivityEx.startFragmentByTag(activity, 170,args, 0);
							break;
						}

					case 22000:
						{
							activity.startActivity(new Intent(activity, Activity_Stopwatch.class) );
							return false;
						}

					case 23000:
						{
							TorchLight_NotificationService.startTorchService(activity, 60000);
							return false;
						}

					case 24000:
						{
							activity.startActivity(new Intent(activity, Preferences.class) );
							return false;
						}

					case 50000:
						{
							ActivityEx.startFragmentByTag(activity, 540,args, 0);
							break;
						}

					default:
						break;
			}
		}
		finally
		{
			db.close();
		}

		// Reached only by the fragment cases that break and by default; every activity or action
		// case has already returned false.
		return true;

        }
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}
}
