/*
 * Shows a grid of four module tiles above a WebView that renders a local page of web links.
 * initView builds the tile list and its adapter, then sets up the WebView with JavaScript, a
 * bridge object exposed as "Android", and a client that hands links to an outside viewer.
 * refreshData runs from both refresh overloads and from onActivityResult. It copies the bundled
 * page into the temp folder if needed, loads it, and when online starts a background download that
 * reloads the WebView as files arrive. The tile list alModules is built once and then read by
 * position when binding, handling clicks and showing the help popup.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_mothers_world;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Toast;

import com.anees4ever.iconbutton.IconButton;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui._server_api.OnResponseDownload;
import main.java.com.selvavia._new_ui._server_api.RetrofitCalls;
import main.java.com.selvavia._new_ui.activities.Activity_Help;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

public class Fragment_MothersWorld extends FragmentEx {

    /**
     * Side length in pixels of every tile, used for both width and height so tiles are square;
     * initView replaces the default with a quarter of the screen width, e.g. a 1080 px wide screen
     * gives 270 px tiles.
     */
    private int mGridSize=360;

    FastScrollRecyclerView rvModules;
    ArrayList<Bundle> alModules;
    RecyclerListAdapter<Bundle> raModules;

    WebView wvWebLinks;
    WebView_Client mWebView_Client;
    WebView_Interface mWebView_Interface;

    public static Fragment_MothersWorld newInstance(){
        return newInstance(null);
    }
    /**
     * Writes FRAGMENT_ID 510 and the title string resource into the caller's bundle, or into a new
     * one when null, so any other keys the caller passed are kept alongside them.
     */
    public static Fragment_MothersWorld newInstance(Bundle args) {
        Fragment_MothersWorld fragment = new Fragment_MothersWorld();
        if(args==null) args = new Bundle();
        args.putInt("FRAGMENT_ID",510);
        args.putInt("FRAGMENT_TITLE",R.string.label_mothers_world);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mRootView has to be assigned before initView, which looks up every child view through
        // it, and initView has to run before refresh, which loads into wvWebLinks.
        mRootView = inflater.inflate(R.layout.__fragment_mothers_world, container, false);
        initView();
        refresh();
        return mRootView;
    }
    @Override
    public void refresh() {
        super.refresh();
        refreshData();
    }
    @Override
    public void refresh(Bundle args) {
        super.refresh(args);
        refreshData();
    }
    /**
     * Any returning result, whatever its codes or data, just reloads the links page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        refreshData();
    }

    private void initView(){
        try {
            // Integer division, so leftover pixels are dropped, e.g. 1081 / 4 gives 270.
            mGridSize = getResources().getDisplayMetrics().widthPixels / 4;
            rvModules = mRootView.findViewById(R.id.rvModules);
            alModules = new ArrayList<Bundle>();
            // Fills alModules before the adapter is built, so the first bind already sees all four
            // tiles.
            prepareModuleItems();
            rvModules.setItemAnimator(null);
            raModules = new RecyclerListAdapter<Bundle>(context, rvModules, R.layout.__activity_home_fragment_modules_item, alModules, 4, null, new RecyclerListAdapter.Binder() {
                @Override
                public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder viewHolder, int position) {
                    try {
                        IconButton btnItem = viewHolder.mItemView.findViewById(R.id.icon1);
                        ImageButton btnHelp = viewHolder.mItemView.findViewById(R.id.help1);
                        btnItem.setIcon(alModules.get(position).getInt("icon"));
                        btnItem.setText(alModules.get(position).getString("label"));
                        // The help button shows when either the help or the wizard flag is set,
                        // but a click listener is attached only for the help flag; with the
                        // current items wizard is always false, so the two tests agree.
                        btnHelp.setVisibility((alModules.get(position).getBoolean("help") || alModules.get(position).getBoolean("wizard")) ? View.VISIBLE : View.GONE);
                        // The position is stored as a string tag so mHelpClick can parse it back
                        // with Integer.parseInt.
                        btnHelp.setTag(String.valueOf(position));
                        if (alModules.get(position).getBoolean("help")) {
                            btnHelp.setOnClickListener(mHelpClick);
                        }
                        // Forces each tile to mGridSize on both sides, overriding whatever size
                        // the item layout declares.
                        RecyclerView.LayoutParams params;
                        params = (RecyclerView.LayoutParams) viewHolder.mItemView.getLayoutParams();
                        params.height = mGridSize;
                        params.width = mGridSize;
                        viewHolder.mItemView.setLayoutParams(params);
                        viewHolder.mItemView.setVisibility(View.VISIBLE);
                    } catch (Exception e){
                        Log.e("onBindView", e.toString());
                    }
                }

                @Override
                public boolean onLongClick(RecyclerListAdapter adapter, View v, int position) {
                    return false;
                }
                @Override
                public void onClick(RecyclerListAdapter adapter, View v, int position) {
                    try {
                        // Navigation goes through the host listener using the tile's "menu" id,
                        // e.g. tapping the second tile sends 47.
                        mListener.navigate(alModules.get(position).getInt("menu"));
                    } catch (Exception e){
                        e.printStackTrace();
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
            });
            raModules.notifyDataSetChanged();

            wvWebLinks = mRootView.findViewById(R.id.wvWebLinks);
            // JavaScript must be on for the page to call the "Android" bridge, whose callable
            // methods are the ones marked @JavascriptInterface in WebView_Interface.
            wvWebLinks.getSettings().setJavaScriptEnabled(true);
            mWebView_Interface = new WebView_Interface(context);
            wvWebLinks.addJavascriptInterface(mWebView_Interface, "Android");
            mWebView_Client = new WebView_Client(context);
            wvWebLinks.setWebViewClient(mWebView_Client);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void prepareModuleItems() {
        try {
            // Arguments are menu id, tag, label resource, icon, help, wizard and counted; every
            // tile uses the same number for menu and tag, has wizard and counted false, and only
            // the lullabies tile has no help.
            addAnItem(520, 520, R.string.label_motherhood, R.drawable.home_icon_motherhood, true, false, false);
            addAnItem(47, 47, R.string.label_my_log, R.drawable.__module_mylog_blue_144dp, true, false, false);
            addAnItem(530, 530, R.string.label_lullabies, R.drawable.__lullaby_blue_144dp, false, false, false);
            addAnItem(540, 540, R.string.label_periods, R.drawable.home_icon_mydays, true, false, false);
        } catch (Exception e) {
            Log.e("prepareModuleItems", e.toString());
        }
    }
    /**
     * Each tile is a Bundle whose string keys are read back in onBindView, onClick and
     * showOptionsOrHelp; the label is resolved through Lang at creation time, and total and
     * filtered start at zero.
     */
    private void addAnItem(int menuid, int tag, int label, int icon, boolean help, boolean wizard, boolean counted) {
        Bundle tempBundle = new Bundle();
        tempBundle.putInt("menu", menuid);
        tempBundle.putInt("tag", tag);
        tempBundle.putString("label", Lang.getString(context, label));
        tempBundle.putInt("icon", icon);
        tempBundle.putBoolean("help", help);
        tempBundle.putBoolean("wizard", wizard);
        tempBundle.putBoolean("counted", counted);
        tempBundle.putInt("total", 0);
        tempBundle.putInt("filtered", 0);
        alModules.add(tempBundle);
    }

    View.OnClickListener mHelpClick = view -> {
        try {
            // Reads back the position that onBindView stored as the button's tag.
            int position = Integer.parseInt(view.getTag().toString());
            showOptionsOrHelp(view,position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    };
    /**
     * With the wizard flag, shows a popup listing the wizard label and, if help is also set, the
     * help label; picking index 0 (the wizard) only dismisses the popup, and any other index opens
     * help for the tile's menu id. Without wizard but with help, help opens directly. Options are
     * joined with commas and split again, so a label must contain no comma for the indices to line
     * up.
     */
    private void showOptionsOrHelp(View view,int position) {
        if(alModules.get(position).getBoolean("wizard")){
            String options = Lang.getString(context, R.string.label_initial_wizard) +
                    (alModules.get(position).getBoolean("help") ? ("," + Lang.getString(context, R.string.label_help)) : "");
            String[] optionWords = options.split(",");
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, optionWords);
            ListPopupWindow mListPopupWindow = new ListPopupWindow(context);
            mListPopupWindow.setAdapter(adapter);
            mListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int optionIndex, long id) {
                    mListPopupWindow.dismiss();
                    if (optionIndex != 0) {
                        Activity_Help.startHelp(getActivity(), alModules.get(position).getInt("menu"));
                    }
                }
            });
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            mListPopupWindow.setModal(true);
            // The popup is three quarters of the display width, e.g. 1080 px gives 810 px.
            mListPopupWindow.setWidth((int) (size.x * 0.75));
            mListPopupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
            mListPopupWindow.setAnchorView(view);
            mListPopupWindow.show();
        } else if(alModules.get(position).getBoolean("help")){
            Activity_Help.startHelp(getActivity(), alModules.get(position).getInt("menu"));
        }
    }

    /**
     * Copies the bundled page and its seven resources only when weblinks.html itself is missing;
     * the resources are not checked one by one here. The inner catch swallows copy and
     * connectivity errors so loadUrl still runs with whatever files exist, showing the local copy
     * at once while a download may replace it later.
     */
    private void refreshData() {
        try {
            String fileName = DirHelper.DIR_TEMP + "/weblinks.html";
            try {
                // Seed the temp folder with the bundled page and its resources on first use
                File theFile = new File(fileName);
                if (!theFile.exists() || !theFile.isFile()) {
                    DatabaseMM.copyAssetTo(context, "web_links/weblinks.html", theFile);
                    theFile = new File(DirHelper.DIR_TEMP + "/jquery.js");
                    DatabaseMM.copyAssetTo(context, "web_links/jquery.js", theFile);
                    theFile = new File(DirHelper.DIR_TEMP + "/jquery.ui.js");
                    DatabaseMM.copyAssetTo(context, "web_links/jquery.ui.js", theFile);
                    theFile = new File(DirHelper.DIR_TEMP + "/jquery.ui.css");
                    DatabaseMM.copyAssetTo(context, "web_links/jquery.ui.css", theFile);
                    theFile = new File(DirHelper.DIR_TEMP + "/style.css");
                    DatabaseMM.copyAssetTo(context, "web_links/style.css", theFile);
                    theFile = new File(DirHelper.DIR_TEMP + "/hits_small.png");
                    DatabaseMM.copyAssetTo(context, "web_links/hits_small.png", theFile);
                    theFile = new File(DirHelper.DIR_TEMP + "/thumbs_down_small.png");
                    DatabaseMM.copyAssetTo(context, "web_links/thumbs_down_small.png", theFile);
                    theFile = new File(DirHelper.DIR_TEMP + "/thumbs_up_small.png");
                    DatabaseMM.copyAssetTo(context, "web_links/thumbs_up_small.png", theFile);
                }
                if (Http.isConnectingToInternet(context)) {
                    downloadLatestWebLinks();
                }
            } catch (Exception e) {
            }
            wvWebLinks.loadUrl("file:///" + fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new single-thread executor is created on each refresh, so repeated refreshes start
     * separate downloads. Calling shutdown right after submitting still lets the queued task run,
     * after which the thread ends.
     */
    private void downloadLatestWebLinks() {
        try {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            new DownloadAsync(this).executeOnExecutor(executor);
            executor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, holding the fragment only through a WeakReference so the running task does not keep
     * it reachable. If the fragment has already been collected, the get() dereference in
     * doInBackground throws, the catch returns false, and onPostExecute reloads nothing.
     */
    private static class DownloadAsync extends AsyncTask<Void, Void, Boolean>{
        WeakReference<Fragment_MothersWorld> mFragment;
        String urlCommon;

        DownloadAsync(Fragment_MothersWorld fragment){
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                urlCommon = Http.address("http://webapp.example/web_links/");
                String url = urlCommon + "index.php?auth1=YOUR_AUTH1&auth2=YOUR_AUTH2&t=show&a=true";
                // The page is fetched on every run, while each resource below is fetched only when
                // its file is missing.
                RetrofitCalls.downloadUrl(url, new File(DirHelper.DIR_TEMP,"weblinks.html"), mFragment.get().responseDownload);
                downloadAFile("jquery.js");
                downloadAFile("jquery.ui.js");
                downloadAFile("jquery.ui.css");
                downloadAFile("style.css");
                downloadAFile("hits_small.png");
                downloadAFile("thumbs_down_small.png");
                downloadAFile("thumbs_up_small.png");
                return true;
            } catch (Exception e){
                return false;
            }
        }
        /**
         * Checks existence on a path joined with DIR_SEPARATOR but downloads into File(DIR_TEMP,
         * fileName); both name the same file in the temp folder.
         */
        private void downloadAFile(String fileName) {
            File theFile = new File(DirHelper.DIR_TEMP + DirHelper.DIR_SEPARATOR + fileName);
            if(!theFile.exists() || !theFile.isFile()) {
                RetrofitCalls.downloadUrl(urlCommon + fileName, new File(DirHelper.DIR_TEMP, fileName), mFragment.get().responseDownload);
            }
        }

        /**
         * Runs on the main thread and reloads only when the background step finished without an
         * exception and the fragment is still reachable.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            Fragment_MothersWorld fragment = mFragment.get();
            if(result && fragment != null) {
                fragment.wvWebLinks.loadUrl("file:///" + DirHelper.DIR_TEMP + "/weblinks.html");
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Called once per download started above. It ignores the success flag and the file and reloads
     * the page whenever weblinks.html exists, so a finished resource download also triggers a
     * reload.
     */
    private final OnResponseDownload responseDownload = new OnResponseDownload() {
        @Override
        public void onResponse(boolean response, File file) {
            try {
                File theFile = new File(DirHelper.DIR_TEMP, "weblinks.html");
                if (theFile.exists()) {
                    wvWebLinks.loadUrl("file:///" + DirHelper.DIR_TEMP + "/weblinks.html");
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        @Override
        public void onProgress(long bytesRead, long contentLength) {
        }
    };


    /**
     * Declared as an inner class so it can reach the fragment's getActivity().
     */
    public class WebView_Client extends WebViewClient {
        Context mContext;

        WebView_Client(Context context){
            this.mContext = context;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getActivity().startActivityForResult(intent, 3322);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	/*
	 * If there is an error like Page Not Found or Internet is not connected
	 * we are rendering our customized error message
	 */
            view.loadData("<html><body><h2><em>Error!</em></h2>" +
                            "<em>Unable to Load the page. Please check your Network/Internet Connection and Retry..</em></body></html>",
                    "text/html", "UTF‐8");
            view.clearHistory();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            view.clearHistory();
        }
    }

    public class WebView_Interface {
        boolean withTemplate = true;
        Context mContext;

        WebView_Interface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String text) {
            Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void copyToClipBoard(String data) {
            // Puts the text on the clipboard as a plain clip labelled "fromApp", then confirms
            // with a long toast through showToast.
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            // Creates a new text clip to put on the clipboard
            ClipData clip = ClipData.newPlainText("fromApp", data);
            clipboard.setPrimaryClip(clip);
            showToast("Copied to ClipBoard");
        }

        @JavascriptInterface
        public void openUrl(String url) {
            // Does the same outside-viewer handoff as the WebView client, for links the page opens
            // through the bridge.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getActivity().startActivityForResult(intent, 3322);
        }
    }
}
