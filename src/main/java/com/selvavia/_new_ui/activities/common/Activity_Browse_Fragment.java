/*
 * Shows the folders and files under one directory in either a list or a grid, and lets the user
 * open a folder or pick an item to return to the hosting activity. onCreate reads the start
 * directory, and onCreateView binds the host listener, chooses the item layout and calls
 * refreshDir. refreshDir scans on a background thread into alDirectories and alFiles, sorts them,
 * then merges them into alItemList, which the adapter displays. mAdapterCallbacks fills each row
 * and starts small AsyncTasks for thumbnails, while validateDirs recounts each row's children. The
 * host activity must implement OnFragmentInteractionListener, which supplies the modes, filters
 * and home path and receives open and finish requests.
 */
package main.java.com.selvavia._new_ui.activities.common;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.johnnysapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

/**
 * Each row is a ContentValues built by fromFile with the keys name, path, dir, file, thumb,
 * dcount, fcount, type, ext and time, and the row callback reads those keys by name.
 */
public class Activity_Browse_Fragment extends Fragment {
    private OnFragmentInteractionListener mListener;

    /**
     * Stays "/" only when the fragment has no arguments; with arguments but no "CURRENT_DIRECTORY"
     * key it becomes the external storage path.
     */
    private String _CURRENT_DIR = "/";
    /**
     * Assigned on the background thread at the start of each scan, then read by scanDirectories to
     * skip the directory itself and by onPostExecute for the path label.
     */
    private File CURRENT_DIR;

    /**
     * alItemList is the list handed to the adapter; alDirectories and alFiles only collect scan
     * results until onPostExecute merges them into it.
     */
    private ArrayList<ContentValues> alItemList;
    private ArrayList<ContentValues> alDirectories;
    private ArrayList<ContentValues> alFiles;
    private CustomAdapter caItemList;

    private TextView tvCurrentPath, tvEmpty;
    private RelativeLayout rlLoading;
    private ListView lvListView;
    private GridView gvGridView;

    public Activity_Browse_Fragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            _CURRENT_DIR = getArguments().getString("CURRENT_DIRECTORY", Environment.getExternalStorageDirectory().getPath());
        }

        // The lists must exist before onCreateView, because alItemList is passed to the adapter
        // there and is then filled in place by every refresh.
        alItemList = new ArrayList<>();
        alDirectories = new ArrayList<>();
        alFiles = new ArrayList<>();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast on attach, so any host activity that does not implement the listener
        // interface crashes at once instead of on first use.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds mListener again from the hosting activity so that it is set before getViewMode is
        // called just below.
        if (getActivity() instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) getActivity();
        } else {
            throw new RuntimeException(getActivity().toString() + " must implement OnFragmentInteractionListener");
        }

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_fragment_browse, container, false);
        rlLoading = rootView.findViewById(R.id.rlLoading);
        lvListView = rootView.findViewById(R.id.lvListView);
        gvGridView = rootView.findViewById(R.id.gvGridView);
        tvEmpty = rootView.findViewById(R.id.tvEmpty);
        tvCurrentPath = rootView.findViewById(R.id.tvCurrentPath);

        // set listeners & custom adaptor
        int itemViewLayoutID = (mListener.getViewMode().equals("VIEW_MODE_GRID")) ? R.layout.ja_activity_browse_items_grid : R.layout.ja_activity_browse_items;
        // The layout id chosen above is "VIEW_MODE_GRID" for the grid item layout and any other
        // value for the list item layout, while mAdapterCallbacks fills the widgets of each
        // inflated row.
        caItemList = new CustomAdapter(getActivity(), itemViewLayoutID, R.id.tvItemName, alItemList, mAdapterCallbacks);
        // Only one of the two views is shown and receives the adapter and click listener, so the
        // mode is fixed for the life of this view.
        if (mListener.getViewMode().equals("VIEW_MODE_GRID")) {
            gvGridView.setVisibility(View.VISIBLE);
            lvListView.setVisibility(View.GONE);

            gvGridView.setOnItemClickListener(new OnItemClick());
            gvGridView.setAdapter(caItemList);
        } else {
            lvListView.setVisibility(View.VISIBLE);
            gvGridView.setVisibility(View.GONE);

            lvListView.setOnItemClickListener(new OnItemClick());
            lvListView.setAdapter(caItemList);
        }
        caItemList.notifyDataSetChanged();

        // Called last because the scan's onPreExecute and onPostExecute touch rlLoading, tvEmpty,
        // tvCurrentPath and caItemList, which are all found above.
        refreshDir();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * As an item listener it is built with no file, and onItemClick sets the file from the tapped
     * row before onClick routes it: directories go to the host's openDir, and anything else is
     * stored as the "PICKED_ITEM" extra on the activity's intent before finishIntent("", true).
     */
    private class OnItemClick implements View.OnClickListener, AdapterView.OnItemClickListener {
        private File file = null;

        public OnItemClick() {
        }

        public OnItemClick(File file) {
            this.file = file;
        }

        @Override
        public void onClick(View view) {
            // A path that no longer exists is neither a directory nor a file, so it falls to the
            // else branch and is returned as the picked item.
            if (file.isDirectory() && !file.isFile()) {
                mListener.openDir(file.getPath());
            } else {
                getActivity().getIntent().putExtra("PICKED_ITEM", file.getPath());
                mListener.finishIntent("", true);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped row's "path" value is used, so the list position must still match
            // alItemList when the click arrives.
            file = new File(alItemList.get(position).getAsString("path"));
            onClick(view);
        }
    }

    /**
     * Handles the small action icon and reverses the row click: a directory is returned as the
     * picked item, while a file is opened through Activity_Browse.openAFile.
     */
    private class OnActionClick implements View.OnClickListener {
        private File file = null;

        public OnActionClick(File file) {
            this.file = file;
        }

        @Override
        public void onClick(View view) {
            if (file.isDirectory() && !file.isFile()) {
                getActivity().getIntent().putExtra("PICKED_ITEM", file.getPath());
                mListener.finishIntent("", true);
            } else {
                Activity_Browse.openAFile(getActivity(), file);
            }
        }
    }

    /**
     * Fills one row from alItemList at the given position, and reads the browse and scan modes
     * from the host again on every call.
     */
    private final CustomAdapter.AdapterCallbacks mAdapterCallbacks = new CustomAdapter.AdapterCallbacks() {
        @Override
        public void onItemView(int position, View view) {
            ImageView imgTypeIcon = view.findViewById(R.id.imgTypeIcon);
            ImageView imgAction = view.findViewById(R.id.imgAction);
            TextView tvItemName = view.findViewById(R.id.tvItemName);
            TextView tvMiddleLine = view.findViewById(R.id.tvMiddleLine);
            TextView tvItemDesc = view.findViewById(R.id.tvItemDesc);

            // set values
            tvItemName.setText(alItemList.get(position).getAsString("name"));

            // show two lines view
            tvMiddleLine.setVisibility(View.VISIBLE);
            tvItemDesc.setVisibility(View.VISIBLE);
            // The action icon starts hidden on every bind, and later branches show it again, so a
            // row never keeps the visibility from an earlier bind.
            imgAction.setVisibility(View.GONE);

            if (alItemList.get(position).getAsBoolean("dir")) {     // if dir
                imgTypeIcon.setImageResource(R.drawable.type_folder);
                // Only in gallery mode is the folder icon swapped in the background for a
                // thumbnail of the folder's newest matching file.
                if (mListener.getBrowseMode().equals("BROWSE_MODE_GALLERY")) {
                    setDirThumb(alItemList.get(position).getAsString("path"), view);
                }

                // For folders the action icon appears only in BROWSE_MODE_DIR, where it shows a
                // tick, so tapping it returns the folder itself.
                imgAction.setVisibility((mListener.getBrowseMode().equals("BROWSE_MODE_DIR")) ? View.VISIBLE : View.GONE);
                imgAction.setImageResource((mListener.getBrowseMode().equals("BROWSE_MODE_DIR")) ? R.drawable.__tick_mark_inverted_72dp : R.drawable.__open_view_144dp);

                // These counts come from validateDirs; for example, in CONTAINS mode a row reads
                // "12 Files. ", and in other modes it reads "3 Folders. 12 Files. ".
                if (mListener.getScanMode().equals("CONTAINS")) {
                    tvItemDesc.setText(alItemList.get(position).getAsString("fcount") + " Files. ");
                } else {
                    tvItemDesc.setText(alItemList.get(position).getAsString("dcount") + " Folders. ");
                    tvItemDesc.append(alItemList.get(position).getAsString("fcount") + " Files. ");
                }
            } else {    // if not dir
                // The "thumb" flag set by fromFile decides whether setFileThumb loads a bitmap or
                // only a type icon.
                setFileThumb(alItemList.get(position).getAsString("name"), alItemList.get(position).getAsString("path"), alItemList.get(position).getAsBoolean("thumb"), view);

                imgAction.setVisibility(View.VISIBLE);
                tvItemDesc.setText("");
            }

            // The listener is attached only when the icon is shown, and each bind builds a new
            // OnActionClick for that row's path.
            if (imgAction.getVisibility() == View.VISIBLE) {
                String path = alItemList.get(position).getAsString("path");
                File file = new File(path);
                imgAction.setOnClickListener(new OnActionClick(file));
            }

            // The modified time is appended after the counts; for file rows the text was just
            // cleared, so only a space and the time remain.
            tvItemDesc.append(" " + alItemList.get(position).getAsString("time"));
        }
    };

    /**
     * Lists the folder with filter 2 and sorts newest first, then reads the first file's type and
     * extension in the background. If listFiles returns null, the sort throws and is caught, type
     * stays "", and no thumbnail is set.
     */
    private void setDirThumb(final String path, final View itemView) {
        new AsyncTask<Void, Void, Void>() {
            String type = "", ext = "", firstFile = "";

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    File files[] = new File(path).listFiles(mListener.getFilter(2));
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File o1, File o2) {
                            // Descending by modification time: files with times 300 and 100 sort
                            // as 300 first, so files[0] is the newest.
                            return Long.compare(o2.lastModified(), o1.lastModified());
                        }
                    });
                    if (files.length > 0) {
                        type = Activity_Browse.getTypeFromName(files[0].getName());
                        ext = Activity_Browse.getFileExt(files[0].getName());
                        firstFile = files[0].getPath();
                    }
                } catch (Exception ignored) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    // onPostExecute runs on the UI thread, so the thumbnail bitmap is created here
                    // rather than in doInBackground.
                    if (type.equals("IMAGES") || type.equals("VIDEOS") || ext.equalsIgnoreCase("apk")) {
                        ((ImageView) itemView.findViewById(R.id.imgTypeIcon)).setImageBitmap(Activity_Browse.getThumbnailBitmap(getActivity(), firstFile));
                    }
                } catch (Exception ignored) {
                }
            }
        }.execute();
    }

    /**
     * onPreExecute sets an icon from the file extension straight away, doInBackground loads either
     * a thumbnail bitmap or the icon id, and onPostExecute applies it to the ImageView captured
     * when the task was started.
     */
    private void setFileThumb(final String name, final String path, final boolean thumb, final View itemView) {
        new AsyncTask<Void, Void, Void>() {
            Bitmap bmp;
            int drw;
            String ext = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    ext = Activity_Browse.getFileExt(name);
                    ((ImageView) itemView.findViewById(R.id.imgTypeIcon)).setImageResource(Activity_Browse.getIconFromExt(ext));
                } catch (Exception ignored) {
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    if (thumb) {
                        bmp = Activity_Browse.getThumbnailBitmap(getActivity(), path);
                    } else {
                        drw = Activity_Browse.getIconFromExt(ext);
                    }
                } catch (Exception ignored) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    ImageView imgTypeIcon = itemView.findViewById(R.id.imgTypeIcon);
                    if (thumb) {
                        imgTypeIcon.setImageBitmap(bmp);
                    } else {
                        imgTypeIcon.setImageResource(drw);
                    }
                } catch (Exception ignored) {
                }
            }
        }.execute();
    }

    /**
     * Started once per scanned file from scanFiles. It asks for a thumbnail for images, videos and
     * apk files and an icon for anything else, then tells the adapter to redraw once it finishes.
     */
    private void setThumb(final File file) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String type = Activity_Browse.getTypeFromName(file);
                    String ext = Activity_Browse.getFileExt(file);
                    if (type.equals("IMAGES") || type.equals("VIDEOS") || ext.equalsIgnoreCase("apk")) {
                        Activity_Browse.getThumbnailBitmap(getActivity(), file.getPath());
                    } else {
                        Activity_Browse.getIconFromExt(Activity_Browse.getFileExt(file));
                    }
                } catch (Exception ignored) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                caItemList.notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Although it runs as an AsyncTask, the work is posted back to the UI thread with
     * runOnUiThread. For file rows it requests a thumbnail, and for other rows it recounts
     * subfolders with filter 1 and files with filter 2 into "dcount" and "fcount".
     */
    private void validateDirs(final int pos) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final File file = new File(alItemList.get(pos).getAsString("path"));
                                if (file.isFile() && !file.isDirectory()) {
                                    String type = Activity_Browse.getTypeFromName(file);
                                    String ext = Activity_Browse.getFileExt(file);
                                    if (type.equals("IMAGES") || type.equals("VIDEOS") || ext.equalsIgnoreCase("apk")) {
                                        Activity_Browse.getThumbnailBitmap(getActivity(), file.getPath());
                                    }
                                } else {
                                    File tempFiles[] = file.listFiles(mListener.getFilter(1));
                                    // listFiles returns null for a path that is not a readable
                                    // directory, and that is stored as 0 rather than failing the
                                    // whole row.
                                    alItemList.get(pos).put("dcount", tempFiles == null ? 0 : tempFiles.length);
                                    tempFiles = file.listFiles(mListener.getFilter(2));
                                    alItemList.get(pos).put("fcount", tempFiles == null ? 0 : tempFiles.length);
                                }
                            } catch (Exception e) {
                                Log.e("validateDirs", e.toString());
                            }
                        }
                    });
                } catch (Exception ignored) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                caItemList.notifyDataSetChanged();
            }
        }.execute();
    }


    public void refreshDir() {
        // onlyFiles is true only in CONTAINS scan mode when the directory is not the host's home,
        // or when the "forceHome" argument is set; for example, CONTAINS at home without forceHome
        // gives false, so folders are scanned.
        boolean forceHome = getArguments() != null && getArguments().getBoolean("forceHome", false);
        // only include files if sub dir browsing mode and not at default home directory
        final boolean onlyFiles = mListener.getScanMode().equals("CONTAINS") && (!_CURRENT_DIR.equals(mListener.getHome()) || forceHome);
        try {
            new AsyncTask<Void, Void, Void>() {
                String sResult = "";

                @Override
                protected void onPreExecute() {
                    // In onlyFiles runs alDirectories is neither cleared nor shown, because
                    // onPostExecute merges only alFiles into the item list.
                    if (!onlyFiles) {
                        alDirectories.clear();
                    }
                    alFiles.clear();
                    alItemList.clear();
                    caItemList.notifyDataSetChanged();
                    rlLoading.setVisibility(View.VISIBLE);
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    rlLoading.setVisibility(View.GONE);
                    // An empty sResult means success. An exception inside doInBackground is only
                    // logged and leaves sResult empty, so whatever the lists hold is still shown.
                    if (sResult.equals("")) {
                        if (!onlyFiles) {
                            CustomAdapter.merge(alDirectories, alItemList);
                        }
                        CustomAdapter.merge(alFiles, alItemList);

                        // Starts one validateDirs task for each row, so the counts and thumbnails
                        // fill in after the list first appears.
                        for (int i = 0; i < alItemList.size(); i++) {
                            validateDirs(i);
                        }
                        tvCurrentPath.setText(CURRENT_DIR.getPath());
                        caItemList.notifyDataSetChanged();
                        // The empty label is shown only when the merge produced no rows.
                        tvEmpty.setVisibility((alItemList.size() <= 0) ? View.VISIBLE : View.GONE);
                    } else {
                        mListener.finishIntent(sResult, false);
                    }
                    super.onPostExecute(aVoid);
                }

                @Override
                protected Void doInBackground(Void... params) {

                    try {
                        // CURRENT_DIR is rebuilt from _CURRENT_DIR on every refresh, so a changed
                        // path string takes effect on the next scan.
                        CURRENT_DIR = new File(_CURRENT_DIR);
                        if (CURRENT_DIR.isDirectory()) {

                            // In onlyFiles runs only files are scanned, CONTAINS mode otherwise
                            // scans folders recursively with no files, and other scan modes list
                            // the immediate folders plus the files.
                            if (onlyFiles) {
                                scanFiles(CURRENT_DIR);
                            } else {
                                scanDirectories(CURRENT_DIR, true);
                                if (!mListener.getScanMode().equals("CONTAINS")) {
                                    scanFiles(CURRENT_DIR);
                                }
                            }

                            // Gallery mode sorts newest first: with f1 at 200 and f2 at 100, l1 =
                            // 100 < l2 = 200 returns -1, so f1 comes first. Other modes sort by
                            // name, ignoring case.
                            Collections.sort(alDirectories, new Comparator<ContentValues>() {
                                @Override
                                public int compare(ContentValues obj1, ContentValues obj2) {
                                    File f1 = new File(obj1.getAsString("path"));
                                    File f2 = new File(obj2.getAsString("path"));
                                    if (mListener.getBrowseMode().equals("BROWSE_MODE_GALLERY")) {
                                        long l1 = f2.lastModified();
                                        long l2 = f1.lastModified();
                                        return l1 < l2 ? -1 : (l1 == l2 ? 0 : 1);
                                    } else {
                                        return f1.getName().compareToIgnoreCase(f2.getName());
                                    }
                                }
                            });

                            // Uses the same ordering rule as the folder sort above, so folders and
                            // files follow the same mode.
                            Collections.sort(alFiles, new Comparator<ContentValues>() {
                                @Override
                                public int compare(ContentValues obj1, ContentValues obj2) {
                                    File f1 = new File(obj1.getAsString("path"));
                                    File f2 = new File(obj2.getAsString("path"));
                                    if (mListener.getBrowseMode().equals("BROWSE_MODE_GALLERY")) {
                                        long l1 = f2.lastModified();
                                        long l2 = f1.lastModified();
                                        return l1 < l2 ? -1 : (l1 == l2 ? 0 : 1);
                                    } else {
                                        return f1.getName().compareToIgnoreCase(f2.getName());
                                    }
                                }
                            });

                            sResult = "";
                        } else {
                            // A missing path or a plain file ends here, and onPostExecute passes
                            // this message to finishIntent with setResult false.
                            sResult = "Unknown home directory...";
                        }
                    } catch (Exception e) {
                        Log.e("doInBackground", e.toString());
                    }
                    return null;
                }

                // Every key gets a default first, so the row callback always finds "dir", "thumb",
                // "dcount", "fcount" and "time". Only regular files get a type and extension, and
                // "thumb" becomes true for IMAGES, VIDEOS or apk.
                protected ContentValues fromFile(File f) {
                    ContentValues cv = new ContentValues();
                    cv.put("name", f.getName());
                    cv.put("path", f.getPath());
                    cv.put("dir", f.isDirectory());
                    cv.put("file", f.isFile());
                    cv.put("thumb", false);
                    cv.put("dcount", 0);
                    cv.put("fcount", 0);
                    cv.put("type", "");
                    cv.put("ext", "");
                    cv.put("time", 0);
                    try {
                        if (f.isFile() && !f.isDirectory()) {
                            String type = Activity_Browse.getTypeFromName(f);
                            String ext = Activity_Browse.getFileExt(f);
                            cv.put("type", type);
                            cv.put("ext", ext);
                            if (type.equals("IMAGES") || type.equals("VIDEOS") || ext.equalsIgnoreCase("apk")) {
                                cv.put("thumb", true);
                            }
                        }
                        Calendar lastModDate = Calendar.getInstance();
                        lastModDate.setTimeInMillis(f.lastModified());
                        cv.put("time", DateUtils.getLocalDateTime(lastModDate.getTime()));
                    } catch (Exception e) {
                        Log.e("fromFile", e.toString());
                    }
                    return cv;
                }

                protected void scanDirectories(File file, boolean recursive) {
                    try {
                        // True for directories and also for paths that do not exist, since such a
                        // path is not a file.
                        if (!file.isFile() || file.isDirectory()) {   // if not a file
                            if (mListener.getBrowseMode().equals("BROWSE_MODE_DIR")) {
                                // if browse dir - add all dirs except the current one
                                if (!file.equals(CURRENT_DIR))
                                    alDirectories.add(fromFile(file));
                            } else {
                                // In CONTAINS mode a folder is listed only if it directly holds at
                                // least one file matching filter 2, and the start directory is not
                                // excluded here, so it can appear in its own listing.
                                if (mListener.getScanMode().equals("CONTAINS")) {
                                    File tempFiles[] = file.listFiles(mListener.getFilter(2));
                                    if (tempFiles != null && tempFiles.length > 0) {
                                        alDirectories.add(fromFile(file));
                                    }
                                } else {
                                    // if all mode - add dir to list
                                    if (!file.equals(CURRENT_DIR))
                                        alDirectories.add(fromFile(file));
                                }
                            }
                            // Children come from filter 1, and hidden or unreadable ones are
                            // skipped. The child call recurses again only in CONTAINS mode, so
                            // other modes stop one level below CURRENT_DIR.
                            if (recursive) {
                                File tempFiles[] = file.listFiles(mListener.getFilter(1));
                                if (tempFiles != null && tempFiles.length > 0) {
                                    for (int i = 0; i < tempFiles.length; i++) {
                                        if (!tempFiles[i].isHidden() && tempFiles[i].canRead()) {
                                            scanDirectories(tempFiles[i], mListener.getScanMode().equals("CONTAINS"));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("scanDirectories", e.toString());
                    }
                }

                // Takes only the direct children matching filter 2 and skips hidden or unreadable
                // entries. Each kept file becomes a row and starts its own setThumb task.
                protected void scanFiles(File file) {
                    try {
                        if (file.isFile() && !file.isDirectory()) return;
                        File tempFiles[] = file.listFiles(mListener.getFilter(2));
                        if (tempFiles != null && tempFiles.length > 0) {
                            for (int i = 0; i < tempFiles.length; i++) {
                                if (!tempFiles[i].isHidden() && tempFiles[i].canRead()) {
                                    alFiles.add(fromFile(tempFiles[i]));
                                    setThumb(tempFiles[i]);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("scanFiles", e.toString());
                    }
                }

            }.execute();
        } catch (Exception e) {
            Log.e("refreshDir", e.toString());
            // Reached only if starting the task throws; the host is then told to finish with a
            // message and setResult false.
            mListener.finishIntent("Refresh failed. Please try Again.", false);
        }

    }

    /**
     * Contract the host activity must fulfil. Filter 1 is used here for subfolders and filter 2
     * for files, and the mode strings compared are "BROWSE_MODE_GALLERY", "BROWSE_MODE_DIR",
     * "CONTAINS" and "VIEW_MODE_GRID".
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called with an empty message and true after an item is picked, and with an error message
         * and false when a scan fails.
         */
        void finishIntent(String sResult, boolean setResult);

        void openDir(String path);

        Activity_Browse.FileFilterEx getFilter(int typeOfFilter);

        String getHome();

        String getBrowseMode();

        String getScanMode();

        String getViewMode();
    }

}
