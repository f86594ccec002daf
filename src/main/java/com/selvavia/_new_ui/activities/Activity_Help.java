package main.java.com.selvavia._new_ui.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.johnnysapp.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class Activity_Help extends ActivityEx
{
    private static String PAGE_HOME              = "home.htm";
    private static String PAGE_HOMESCREEN        = "homescreen.html";
    private static String PAGE_VOICE_COMMANDS    = "voicecommands.html";

    private static String PAGE_SCRIBBLE          = "scribbles.htm";
    private static String PAGE_DIARY             = "diary.htm";
    private static String PAGE_TODO              = "todolist.htm";
    private static String PAGE_ASSET             = "assets.htm";
    private static String PAGE_MEDIA             = "media.htm";
    private static String PAGE_DOCS              = "documents.htm";
    private static String PAGE_CONTACT           = "contact_groups.htm";
    private static String PAGE_SETTINGS          = "ja_settings.htm";
    private static String PAGE_APPS              = "apptrack.htm";
    private static String PAGE_MY_PLACES         = "myplaces.html";
    private static String PAGE_MEMOCARD          = "memocard.html";
    private static String PAGE_MEDICINE_SCHEDULE = "medication_schedule.html";
    private static String PAGE_SHOPPING          = "shopping_list.html";
    private static String PAGE_KEEP_IN_TOUCH     = "KeepInTouch.html";
    private static String PAGE_MOTHERS_WORLD     = "mothersapp.html";
    private static String PAGE_MOTHERHOOD        = "aboutmothersapp.html";
    private static String PAGE_MYDAYS            = "MenstualCycles.html";

    /**
     * Base URL of the packaged help folder; initHelpPages appends the language code and a trailing
     * slash to it.
     */
    private static String PAGE_PATH              = "file:///android_asset/help/";

    private WebView wvHelp;

    //==============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_help);
        // The page URLs must be resolved before showHelp reads them, so this runs before the
        // WebView is set up.
        initHelpPages(this);

        setTitle(R.string.label_help);

        wvHelp = findViewById(R.id.wvHelp);
        wvHelp.getSettings().setJavaScriptEnabled(true);
        wvHelp.getSettings().setAllowUniversalAccessFromFileURLs(true);
        wvHelp.getSettings().setAllowFileAccessFromFileURLs(true);
        wvHelp.setWebViewClient(new WebViewClient()
        {
            @Override public void onPageFinished(WebView view, String url)
            {
                // Reaching the home page or an inline data: page (the error text loaded below)
                // clears the navigation history, so Back from there leaves the activity instead of
                // returning to earlier pages. PAGE_HOME is the full URL set by initHelpPages,
                // compared case-insensitively.
                if (url.equalsIgnoreCase(PAGE_HOME) || url.startsWith("data:text"))
                {
                    wvHelp.clearHistory();
                }
                super.onPageFinished(view, url);
            }
            @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // On a load failure the page is replaced by the msg_help_error string rendered as
                // HTML. Clearing history keeps Back from returning to the failing URL.
                view.loadData(Lang.getString(context, R.string.msg_help_error), "text/html", "UTF-8");
                view.clearHistory();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        showHelp();
    }
    //----------------------------------------------------------------------------------------------
    private void showHelp()
    {
        // A missing "page_id" or a value of -1 selects the home page. Any other value goes through
        // getPageFromId; for example, 40 or 47 give the diary page.
        int pageID = getIntent().getIntExtra("page_id", -1);
        String page = PAGE_HOME;
        if(pageID != -1)
        {
            page = getPageFromId(pageID);
        }

        // getPageFromId returns "-1" for ids without a page, so the activity closes instead of
        // loading nothing. An empty page string loads nothing but leaves the activity open.
        if(page.equals("-1"))
        {
            finish();
        }
        else if(!page.equals(""))
        {
            wvHelp.loadUrl(page);
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override public void onBackPressed()
    {
        // Back steps through the WebView's own history first. That history is wiped at the home
        // and error pages, so Back there falls through to the normal activity behaviour.
        if(wvHelp.canGoBack())
        {
            wvHelp.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ja_help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.action_help_home:
                // Overwrites the stored extra with -1 so showHelp picks PAGE_HOME. The extra stays
                // reset for any later showHelp call.
                getIntent().putExtra("page_id", -1);
                showHelp();
                break;
            // The action-bar up button closes the help screen.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    //==============================================================================================
    public static void initHelpPages(Context context)
    {
        try
        {
            // isAppMM(context) decides between the mothers-app and the regular variants of the
            // home and homescreen pages.
            boolean isMotherModel = isAppMM(context);
            String lang = Pref.init(context).getString("LANG", "en");
            lang = (lang == null || "".equals(lang))? "en" : lang;
            PAGE_PATH     = "file:///android_asset/help/"+ lang + "/";
            PAGE_HOME     = PAGE_PATH + ((isMotherModel)? "home_mothersapp.htm" : "home.htm");

            PAGE_SCRIBBLE = PAGE_PATH + "scribbles.htm";
            PAGE_DIARY    = PAGE_PATH + "diary.htm";
            PAGE_TODO     = PAGE_PATH + "todolist.htm";
            PAGE_ASSET    = PAGE_PATH + "assets.htm";
            PAGE_MEDIA    = PAGE_PATH + "media.htm";
            PAGE_DOCS     = PAGE_PATH + "documents.htm";
            PAGE_CONTACT  = PAGE_PATH + "contact_groups.htm";
            PAGE_SETTINGS = PAGE_PATH + "ja_settings.htm";
            PAGE_APPS     = PAGE_PATH + "apptrack.htm";

            PAGE_MY_PLACES         = PAGE_PATH + "myplaces.html";
            PAGE_MEMOCARD          = PAGE_PATH + "memocard.html";
            PAGE_MEDICINE_SCHEDULE = PAGE_PATH + "medication_schedule.html";
            PAGE_SHOPPING          = PAGE_PATH + "shopping_list.html";

            PAGE_HOMESCREEN = PAGE_PATH + ((isMotherModel)? "homescreen_ma.html" : "homescreen.html");

            PAGE_VOICE_COMMANDS = PAGE_PATH + "voicecommands.html";
            PAGE_KEEP_IN_TOUCH = PAGE_PATH + "KeepInTouch.html";
            PAGE_MOTHERS_WORLD = PAGE_PATH + "mothersapp.htm";
            PAGE_MOTHERHOOD = PAGE_PATH + "aboutmothersapp.html";
            PAGE_MYDAYS     = PAGE_PATH + "MenstualCycles.html";
        }
        catch(Exception e)
        {
            // Any exception is only logged. Fields assigned before the failure keep their new
            // URLs, and the rest keep their earlier values, possibly bare file names.
            Log.e("initHelpPages", e.toString());
        }
    }

    public static void SaveAssetFiles(Context context)
    {
        try
        {
            // Always reads from help/en/, whatever the LANG preference. The three mothers-app
            // pages are added only when isAppMM is true, and only the plain homescreen.html is
            // read.
            boolean isMotherModel = isAppMM(context);
            String AssetPath      = "help/en/";

            // The calls are independent: SaveAssetFile catches and logs its own failures, so one
            // unreadable file does not stop the rest.
            SaveAssetFile(context, AssetPath, (isMotherModel)? "home_mothersapp.htm" : "home.htm");
            SaveAssetFile(context, AssetPath, "scribbles.htm");
            SaveAssetFile(context, AssetPath, "diary.htm");
            SaveAssetFile(context, AssetPath, "todolist.htm");
            SaveAssetFile(context, AssetPath, "assets.htm");
            SaveAssetFile(context, AssetPath, "media.htm");
            SaveAssetFile(context, AssetPath, "documents.htm");
            SaveAssetFile(context, AssetPath, "contact_groups.htm");
            SaveAssetFile(context, AssetPath, "ja_settings.htm");
            SaveAssetFile(context, AssetPath, "apptrack.htm");

            SaveAssetFile(context, AssetPath, "myplaces.html");
            SaveAssetFile(context, AssetPath, "memocard.html");
            SaveAssetFile(context, AssetPath, "medication_schedule.html");
            SaveAssetFile(context, AssetPath, "shopping_list.html");
            SaveAssetFile(context, AssetPath, "homescreen.html");
            SaveAssetFile(context, AssetPath, "voicecommands.html");
            SaveAssetFile(context, AssetPath, "KeepInTouch.html");

            if (isMotherModel)
            {
                SaveAssetFile(context, AssetPath, "mothersapp.htm");
                SaveAssetFile(context, AssetPath, "aboutmothersapp.html");
                SaveAssetFile(context, AssetPath, "MenstualCycles.html");
            }

        }
        catch(Exception e)
        {
            Log.e("initHelpPages", e.toString());
        }
    }

    public static String GetAssetFileName(String fileName)
    {
        String AssetName = fileName;
        try
        {
            switch (fileName)
            {
                case "home.htm":
                case "home_mothersapp.htm":
                {
                    AssetName = "Main Help";
                    break;
                }
                case "scribbles.htm":
                {
                    AssetName = "Scribbles";
                    break;
                }
                case "diary.htm":
                {
                    AssetName = "Diary";
                    break;
                }
                case "todolist.htm":
                {
                    AssetName = "toDo List";
                    break;
                }
                case "assets.htm":
                {
                    AssetName = "Assets";
                    break;
                }
                case "media.htm":
                {
                    AssetName = "Media";
                    break;
                }
                case "documents.htm":
                {
                    AssetName = "Documents";
                    break;
                }
                case "contact_groups.htm":
                {
                    AssetName = "Contact Groups";
                    break;
                }
                case "ja_settings.htm":
                {
                    AssetName = "Settings";
                    break;
                }
                case "apptrack.htm":
                {
                    AssetName = "App Track";
                    break;
                }
                case "myplaces.html":
                {
                    AssetName = "My Places";
                    break;
                }
                case "memocard.html":
                {
                    AssetName = "MemoCards";
                    break;
                }
                case "medication_schedule.html":
                {
                    AssetName = "Medication Schedule";
                    break;
                }
                case "shopping_list.html":
                {
                    AssetName = "Shopping List";
                    break;
                }
                case "homescreen.html":
                {
                    AssetName = "Home Screen";
                    break;
                }
                case "voicecommands.html":
                {
                    AssetName = "Voice Commands";
                    break;
                }
            }
        }
        catch(Exception e)
        {
            Log.e("initHelpPages", e.toString());
        }
        return AssetName;
    }

    private static void SaveAssetFile(Context context, String basePath, String htmlFileName)
    {
        try
        {
            // Html.fromHtml turns the markup into displayed text without tags. If reading failed,
            // it works on an empty string.
            String helpText = Html.fromHtml(ReadFromAssetFile(context, basePath + htmlFileName)).toString();
            // Deleting rows with the same HELP_FILE before inserting keeps repeated runs from
            // piling up entries for one file. The new row pairs the file name (HELP_FILE) with its
            // extracted text (HELP_TEXT).
            Db.delete("help_indexed", "HELP_FILE=?", new String[]{htmlFileName});
            ContentValues cv = new ContentValues();
            cv.put("HELP_FILE", htmlFileName);
            cv.put("HELP_TEXT", helpText);
            Db.insert("help_indexed", null, cv);
        }
        catch(Exception e)
        {
            Log.e("SaveAssetFile", e.toString());
        }
    }

    private static String ReadFromAssetFile(Context context, String fileName)
    {
        StringBuilder builder = new StringBuilder();
        InputStream in        = null;
        InputStreamReader streamReader = null;
        BufferedReader reader = null;

        // Opens the asset through the AssetManager and reads it line by line. readLine drops line
        // terminators and nothing is added between lines, so the text comes back as one unbroken
        // string. On any failure the exception is dropped and whatever was read so far, possibly
        // "", is returned.
        try
        {
            in     = context.getResources().getAssets().open(fileName, AssetManager.ACCESS_RANDOM);
            streamReader    = new InputStreamReader(in);
            reader = new BufferedReader(streamReader);
            String line;
            while ((line = reader.readLine()) != null)
            {
                builder.append(line);
            }
        }
        catch (Exception e)
        {
            e.getMessage();
        }
        finally
        {
            // Closes each reader or stream that was opened; an exception while closing is also
            // dropped.
            try
            {
                if (streamReader != null)    {streamReader.close();}
                if (in != null)    {in.close();}
                if (reader != null) {reader.close();}
            }
            catch(Exception e)
            {
                e.getMessage();
            }
        }

        return builder.toString();
    }
    //----------------------------------------------------------------------------------------------
    public static String getPageFromId(int pageID)
    {
        // "-1" is the no-page result: ids missing from the switch, and 550, return it, and
        // showHelp reacts by finishing.
        String page = "-1";

        try
        {
            switch(pageID)
            {
                case 20:
                {
                    page = PAGE_SCRIBBLE;
                    break;
                }
                case 30:
                {
                    page = PAGE_TODO;
                    break;
                }
                // Ids 40 and 47 share the diary page.
                case 40:
                case 47:
                {
                    page = PAGE_DIARY;
                    break;
                }
                case 50:
                {
                           page = PAGE_ASSET;
                           break;
                }
                case 60:
                {
                    page = PAGE_MEDIA;
                    break;
                }
                case 70:
                {
                    page = PAGE_DOCS;
                    break;
                }
                case 80:
                {
                    page = PAGE_CONTACT;
                    break;

                }
                case 2020:
                {
                    page = PAGE_SETTINGS;
                    break;
                }
                case 130:
                {
                    page = PAGE_APPS;
                    break;
                }
                // The negative ids select the home-screen and voice-command pages, both resolved
                // by initHelpPages.
                case -1122:
                {
                    page = PAGE_HOMESCREEN;
                    break;
                }
                case -1125:
                {
                    page = PAGE_VOICE_COMMANDS;
                    break;
                }
                case 90:
                {
                    page = PAGE_MY_PLACES;
                    break;
                }
                case 100:
                {
                    page = PAGE_MEMOCARD;
                    break;
                }
                case 110:
                {
                    page = PAGE_MEDICINE_SCHEDULE;
                    break;
                }
                case 120:
                {
                    page = PAGE_SHOPPING;
                    break;
                }
                case 140:
                {
                    page = PAGE_KEEP_IN_TOUCH;
                    break;
                }
                case 510:
                {
                    page = PAGE_MOTHERS_WORLD;
                    break;
                }
                case 520:
                {
                    page = PAGE_MOTHERHOOD;
                    break;
                }
                case 540:
                {
                    page = PAGE_MYDAYS;
                    break;
                }
                case 550:
                {
                    // 550 shows "No Help Available" but still returns "-1".
                    MsgHelper.ToastIt("No Help Available");
                    break;
                }

            }
        }
        catch(Exception e)
        {
            Log.e("getPageFromId", e.toString());
        }

        return page;
    }
    //----------------------------------------------------------------------------------------------
    public static void startHelp(Context context, int pageID)
    {
        // Resolves the pages first, so the mapping follows the current LANG. An id with no page
        // passes the string "-1" on as the file name.
        initHelpPages(context);
        String page = getPageFromId(pageID);
        startHelp(context, page);
    }
    //----------------------------------------------------------------------------------------------
    public static void startHelp(Context context, String pageFile)
    {
        try
        {
            initHelpPages(context);
            // The resolved URL travels in the "fileName" extra. A failure to start the popup is
            // logged, not rethrown.
            Intent helpIntent = new Intent(context, Activity_Help_Popup.class);
            helpIntent.putExtra("fileName", pageFile);
            context.startActivity(helpIntent);
        }
        catch(Exception e)
        {
            Log.e("startHelp", e.toString());
        }
    }
    //==============================================================================================
}
