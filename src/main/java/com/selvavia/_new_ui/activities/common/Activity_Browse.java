/*
 * Hosts a file browser screen and a set of static file helpers. onCreate reads mode, type and mask
 * options from the launching intent, builds three FileFilterEx instances from them and, once
 * storage reading is allowed, pushes one Activity_Browse_Fragment per directory opened.
 * alFragments mirrors that fragment stack, and each fragment is tagged with its index so the list
 * can be rebuilt after recreation. The listener methods answer with the modes, filters and home
 * path, and route directory opening and finishing back here. The static part maps names to
 * extensions, type groups, icons and MIME types, builds view and share intents, and creates and
 * caches thumbnails. It also resolves content URIs to paths, launches the camera into a new file
 * and copies a URI's stream into the external cache.
 */
package main.java.com.selvavia._new_ui.activities.common;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.johnnysapp.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import main.java.com.selvavia._new_ui.activities.common.ImageSlideShow_Utils.ImageHelper;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DrawView;
import main.java.com.selvavia._new_ui.custom_classes.libraries.FileUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

/**
 * The listener methods below answer with the values read in onCreate and send directory opening
 * and finishing back to this activity.
 */
public class Activity_Browse extends ActivityEx  implements Activity_Browse_Fragment.OnFragmentInteractionListener {
    /**
     * Request code sent with the storage permission request and matched again in
     * onRequestPermissionsResult; other codes are ignored there.
     */
    private static final int REQUEST_READ_PERMISSION = 20;
    public Context context;

    /**
     * Keys and accepted values for the launching intent's extras, read back in onCreate.
     */
    public static final String BROWSE_MODE = "BROWSE_MODE";
    public static final String BROWSE_MODE_DIR = "BROWSE_MODE_DIR";
    public static final String BROWSE_MODE_FILE = "BROWSE_MODE_FILE";
    public static final String BROWSE_MODE_GALLERY = "BROWSE_MODE_GALLERY";

    public static final String SCAN_MODE = "SCAN_MODE";
    public static final String SCAN_MODE_ALL = "ALL";
    public static final String SCAN_MODE_CONTAINS = "CONTAINS";

    public static final String VIEW_MODE = "VIEW_MODE";
    public static final String VIEW_MODE_LIST = "VIEW_MODE_LIST";
    public static final String VIEW_MODE_GRID = "VIEW_MODE_GRID";

    /**
     * HOME_DIRECTORY is read from the intent; CURRENT_DIRECTORY is used here only as the argument
     * key handed to each new fragment.
     */
    public static final String HOME_DIRECTORY = "HOME_DIRECTORY";
    public static final String CURRENT_DIRECTORY = "CURRENT_DIRECTORY";

    public static final String FILE_MASK = "FILE_MASK";
    public static final String FILE_TYPE = "FILE_TYPE";

    /**
     * These values are also the groups returned by getTypeFromExt, so a filter compares the
     * requested type with the group derived from a file's extension; FILE_TYPE_ALL doubles as the
     * group for unknown extensions.
     */
    public static final String FILE_TYPE_ALL = "ALL";
    public static final String FILE_TYPE_IMAGES = "IMAGES";
    public static final String FILE_TYPE_AUDIOS = "AUDIOS";
    public static final String FILE_TYPE_VIDEOS = "VIDEOS";
    public static final String FILE_TYPE_DOCUMENTS = "DOCUMENTS";

    public static final String PICKED_ITEM = "PICKED_ITEM";

    //region local vars
    public String _BROWSE_MODE = BROWSE_MODE_DIR;

    /**
     * These field defaults only hold until onCreate, where the browse mode defaults to
     * BROWSE_MODE_FILE rather than the BROWSE_MODE_DIR set above.
     */
    public String _VIEW_MODE = VIEW_MODE_LIST;

    public String _SCAN_MODE = SCAN_MODE_ALL;
    public String _FILE_TYPE = FILE_TYPE_ALL;
    /**
     * The default "*" matches every name; an empty mask skips the mask check entirely.
     */
    public String _FILE_MASK = "*";

    public String _HOME_DIR = "";

    /**
     * Built once in onCreate from the same mode, type and mask; they differ only in whether
     * directories, files or both may pass, and getFilter hands them out by position.
     */
    FileFilterEx fileFilterEx_all;
    FileFilterEx fileFilterEx_dir;
    FileFilterEx fileFilterEx_file;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);

        // Any exception while reading options or starting shows a toast and finishes with
        // RESULT_CANCELED.
        try {
            //region init
            context = this;

            //region defaults
            _BROWSE_MODE = getIntentString(BROWSE_MODE, BROWSE_MODE_FILE);

            _VIEW_MODE = getIntentString(VIEW_MODE, VIEW_MODE_LIST);

            _SCAN_MODE = getIntentString(SCAN_MODE, SCAN_MODE_ALL);
            _FILE_TYPE = getIntentString(FILE_TYPE, FILE_TYPE_ALL);

            _FILE_MASK = getIntentString(FILE_MASK, "*");

            // The filters copy the option values now, so later changes to the fields do not reach
            // them.
            fileFilterEx_all = new FileFilterEx(_BROWSE_MODE, _FILE_TYPE, _FILE_MASK); //pass mode from intent mandatory!
            fileFilterEx_dir = new FileFilterEx(_BROWSE_MODE, _FILE_TYPE, _FILE_MASK, true, false); //pass mode from intent mandatory!
            fileFilterEx_file = new FileFilterEx(_BROWSE_MODE, _FILE_TYPE, _FILE_MASK, false, true); //pass mode from intent mandatory!

            // With no HOME_DIRECTORY extra the browser starts at the root of external storage.
            _HOME_DIR = getIntentString(HOME_DIRECTORY, Environment.getExternalStorageDirectory().getPath());
            //endregion
            //endregion

            //region start

            if (savedInstanceState == null) {
                // A fresh start goes through the permission step before the first fragment is
                // shown.
                startWithPermission();
            } else {
                // After recreation the fragment manager has already restored the fragments; they
                // are looked up by the tags "0", "1", and so on, which are their indexes from
                // showList, and appended in order until a tag is missing, rebuilding alFragments
                // as a stack.
                FragmentManager fm = getFragmentManager();
                Activity_Browse_Fragment restored;
                while ((restored = (Activity_Browse_Fragment) fm.findFragmentByTag(String.valueOf(alFragments.size()))) != null) {
                    alFragments.add(restored);
                }
            }

            //endregion
        } catch (Exception e) {
            Log.e("onCreate", e.toString());
            finishIntent("Browse failed. Please Check Permissions.", false);
        }
    }

    /**
     * Returns defValue only when the key is absent; a key that is present returns whatever
     * getStringExtra gives for it.
     */
    private String getIntentString(String key, String defValue) {
        Intent intent = getIntent();
        String returnValue = defValue;

        if (intent.hasExtra(key)) {
            returnValue = intent.getStringExtra(key);
        }
        return returnValue;
    }

    //region fragment

    public void showList(String thisDir, boolean forceHome) {
        // Pushes a new fragment for thisDir on top of the current ones; each is added rather than
        // replaced into frame_content, so the lower fragments stay attached beneath it.
        if (alFragments == null) {
            alFragments = new ArrayList<>();
        }

        Bundle args = new Bundle();
        // The fragment gets the directory and the forceHome flag through these arguments.
        args.putString(CURRENT_DIRECTORY, thisDir);
        args.putBoolean("forceHome", forceHome);

        Activity_Browse_Fragment frag = new Activity_Browse_Fragment();
        frag.setArguments(args);

        // The list entry is added first so that size()-1 is the new fragment's index, used as both
        // its tag and its back-stack name; onCreate relies on this tag scheme to restore the list.
        alFragments.add(frag);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.add(R.id.frame_content, frag, String.valueOf(alFragments.size() - 1));
        // The first fragment is never on the back stack; only later ones can be popped. Example:
        // the third push gets the tag and back-stack name "2".
        if (alFragments.size() > 1) {
            ft.addToBackStack(String.valueOf(alFragments.size() - 1)); // add to back stack
        }

        ft.commit();
    }
    //endregion

    //region onClick
    public void onClick(View v) {
        // Handles the close, back and home icons by view id; other ids do nothing.
        switch (v.getId()) {
            case R.id.imgClose:
                // Closing cancels with no toast, since showToast skips empty text.
                finishIntent("", false);
                break;
            case R.id.imgBack:
                onBackPressed();
                break;
            case R.id.imgHome:
                //region remove all fragments
                try {
                    // Home removes every stacked fragment in one transaction, empties the list and
                    // pushes a single fragment for the home directory, which gets tag "0" again;
                    // each step swallows its errors so the home list is still shown.
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    for (int i = 0; i < alFragments.size(); i++) {
                        ft.remove(alFragments.get(i));
                    }
                    ft.commit();
                } catch (Exception ignored) {
                }

                try {
                    alFragments.clear();
                } catch (Exception ignored) {
                }
                //endregion

                showList(_HOME_DIR, false);

                break;
        }
    }

    /**
     * Mirrors the shown fragments from bottom to top; each entry's index equals its fragment tag,
     * and the list size decides whether back pops a fragment or finishes.
     */
    private ArrayList<Activity_Browse_Fragment> alFragments = new ArrayList<>();
    //endregion

    //region start with permission
    public void startWithPermission() {
        // From Android 6.0 the read permission is requested at run time and the list waits for the
        // callback; earlier versions show the home list at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_PERMISSION);
        } else {
            showList(_HOME_DIR, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_PERMISSION:
                // Only a grant of the first requested permission shows the list; a denial or an
                // empty result leaves the screen without a list after the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showList(_HOME_DIR, false);
                } else {
                    Toast.makeText(this, "Permission Denied!", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    //endregion

    //region exit intent
    @Override
    public void onBackPressed() {
        // With one fragment or none, back ends the activity as cancelled; otherwise the top entry
        // is dropped from the list and super pops the matching back-stack transaction, keeping
        // list and stack the same length.
        if (alFragments.size() <= 1) {
            finishIntent("", false);
        } else {
            alFragments.remove(alFragments.size() - 1);
            super.onBackPressed();
        }
    }
    //endregion

    //region helpers
    private void showToast(String msg) {
        // Empty messages are skipped, so finishIntent can be called with "" to finish without a
        // toast.
        if (msg.equals("")) return;
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
    //endregion

    //region callback methods
    @Override
    public String getViewMode() {
        return _VIEW_MODE;
    }

    @Override
    public String getBrowseMode() {
        return _BROWSE_MODE;
    }

    @Override
    public String getScanMode() {
        return _SCAN_MODE;
    }

    @Override
    public String getHome() {
        return _HOME_DIR;
    }

    @Override
    public void finishIntent(String toastMsg, boolean resultOK) {
        // The launching intent is returned as the result data, so the caller gets back its own
        // extras plus any put on getIntent() before this call.
        showToast(toastMsg);
        if (resultOK) setResult(Activity.RESULT_OK, getIntent());
        else setResult(Activity.RESULT_CANCELED, getIntent());
        finish();
    }

    @Override
    public void openDir(String dir) {
        // forceHome is true when the target equals the home path ignoring case; e.g. opening
        // "/SDCARD" with home "/sdcard" counts as home.
        showList(dir, dir.equalsIgnoreCase(_HOME_DIR));
    }

    //endregion

    //region filters

    @Override
    public FileFilterEx getFilter(int position) {
        // Position 1 gives the directories-only filter, 2 the files-only one, and any other value,
        // including 0, the filter that accepts both.
        switch (position) {
            case 1:
                return fileFilterEx_dir;
            case 2:
                return fileFilterEx_file;
            default:
                return fileFilterEx_all;
        }
    }

    /**
     * Decides which entries appear: hidden, unreadable and disallowed kinds are dropped first,
     * then directory mode keeps only directories, and other modes apply the gallery, type and mask
     * checks in fileAcceptable. As an inner class it reads the outer constants directly.
     */
    public class FileFilterEx implements FileFilter {
        //region params
        private Boolean acceptDir = true;
        /**
         * These initial values are only fallbacks; both constructors set every field.
         */
        private Boolean acceptFile = true;
        private String browseMode = BROWSE_MODE_FILE;
        private String fileType = FILE_TYPE_ALL;
        private String fileMask = "*";
        //endregion

        public FileFilterEx(String browseMode, String fileType, String fileMask) {
            this.browseMode = browseMode;
            this.fileType = fileType;
            this.fileMask = fileMask;
            acceptDir = true;
            acceptFile = true;
        }

        public FileFilterEx(String browseMode, String fileType, String fileMask, boolean acceptDir, boolean acceptFile) {
            this.browseMode = browseMode;
            this.fileType = fileType;
            this.fileMask = fileMask;
            this.acceptDir = acceptDir;
            this.acceptFile = acceptFile;
        }


        @Override
        public boolean accept(File fileInput) {

            if (fileInput.isHidden() || !fileInput.canRead()) return false;
            // An entry that is neither a directory nor a regular file passes this kind check and
            // is judged by the mode checks below.
            if ((fileInput.isDirectory() && !fileInput.isFile() && !acceptDir) || (fileInput.isFile() && !fileInput.isDirectory() && !acceptFile))
                return false;

            // Directory mode ignores type and mask and keeps only directories, so "DCIM" passes
            // and "a.jpg" does not; the mode is compared ignoring case here, while the gallery
            // check below needs an exact match.
            if (browseMode.equalsIgnoreCase(BROWSE_MODE_DIR)) {
                //directory final check
                return (fileInput.isDirectory() && !fileInput.isFile());
            } else {
                return fileAcceptable(fileInput);
            }
        }

        /**
         * Applies up to three checks in order, any of which can reject: gallery mode allows only
         * images and videos, a specific fileType must equal the file's derived group exactly, and
         * a non-empty mask must match the whole name. Example: with fileType IMAGES, "clip.MP4" is
         * lowercased to mp4, grouped as VIDEOS and rejected.
         */
        public boolean fileAcceptable(File fileInput) {
            //region check for directory
            if (fileInput.isDirectory() && !fileInput.isFile()) return true; //directories are always accepted
            //endregion

            String _fileType = getTypeFromName(fileInput);

            //check file type
            if (browseMode.equals(BROWSE_MODE_GALLERY)) {
                if (!_fileType.equalsIgnoreCase(FILE_TYPE_IMAGES) && !_fileType.equalsIgnoreCase(FILE_TYPE_VIDEOS)) return false;
            }
            // An empty type or FILE_TYPE_ALL means no type filtering; because unknown extensions
            // group as ALL, a DOCUMENTS filter drops "data.zip".
            if (!fileType.equals("") && !fileType.equals(FILE_TYPE_ALL) && !fileType.equals(_fileType)) return false;

            //region fileMask
            if (!fileMask.equals("")) {
                // Worked example: mask "img_*" is quoted to \Qimg_*\E and becomes
                // \Qimg_\E(.*?)\Q\E, so "img_01.png" matches and "my_img_01.png" does not; mask
                // "*" matches every name.
                String word = fileMask;
                // Each * becomes a lazy wildcard group and the pattern must match the whole name.
                // Every other character is matched literally, so "*.jpg" needs a real ".jpg" ending.
                String regEx = Pattern.quote(word).replace("*", "\\E(.*?)\\Q");
                // DOTALL lets the wildcard also cover line-break characters in a name.
                Pattern pattern = Pattern.compile(regEx, Pattern.DOTALL);
                Matcher matcher = pattern.matcher(fileInput.getName());
                if (!matcher.matches()) return false;

                //finally matched here with regular expression
            }
            //endregion

            return true;
        }
    }
    //endregion

    //region events

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    //endregion
    
    
    //region open-share

    public static void openAFile(Context contx, String file_ap) {
        // The String overloads wrap the path in a File; open uses ACTION_VIEW and share uses
        // ACTION_SEND, both through openOrShareFile.
        openAFile(contx, new File(file_ap));
    }

    public static void openAFile(Context contx, File file_ap) {
        openOrShareFile(Intent.ACTION_VIEW, contx, file_ap);
    }

    public static void shareAFile(Context contx, String file_ap) {
        shareAFile(contx, new File(file_ap));
    }

    public static void shareAFile(Context contx, File file_ap) {
        openOrShareFile(Intent.ACTION_SEND, contx, file_ap);
    }

    /**
     * Builds a URI and MIME type for the file and starts a matching activity; failures, such as no
     * app accepting the intent, are logged and dropped, so the caller gets no signal.
     */
    public static void openOrShareFile(String actionType, Context contx, File file_ap) {
        try {
            Intent intent;
            Uri fileURI = null;

            // When isNOP() is true the FileProvider URI from getUriForFile is used and a read
            // grant is added below; otherwise a plain file URI is used.
            if (PermissionManager.isNOP()) {
                fileURI = getUriForFile(contx, file_ap);
            } else {
                fileURI = Uri.fromFile(file_ap);
            }

            String mimeType = "*/*";

            if (file_ap.isDirectory()) {
                mimeType = "resource/folder";
            } else {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                // Spaces are stripped before the extension lookup so that a name with spaces still
                // yields its extension; e.g. "/sdcard/my photo.jpg" becomes "/sdcard/myphoto.jpg",
                // giving "jpg" and image/jpeg.
                String file_corrected = file_ap.getPath().replace(" ", "");
                if (mime.hasExtension(android.webkit.MimeTypeMap.getFileExtensionFromUrl(file_corrected))) {
                    mimeType = mime.getMimeTypeFromExtension(android.webkit.MimeTypeMap.getFileExtensionFromUrl(file_corrected));
                }
            }

            // Viewing puts the URI and type on the intent's data; any other action is built as a
            // send with a caption text, the URI as EXTRA_STREAM and the MIME type.
            if (actionType == Intent.ACTION_VIEW) {
                intent = new Intent(actionType).setDataAndType(fileURI, mimeType);
            } else {
                intent = new Intent(actionType);
                intent.putExtra(Intent.EXTRA_TEXT, "Shared From " + DirHelper.APP_NAME);
                intent.putExtra(Intent.EXTRA_STREAM, fileURI);
                intent.setType(mimeType);
            }

            // NEW_TASK lets contexts that are not activities start the intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (PermissionManager.isNOP()) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            contx.startActivity(intent);
        } catch (Exception e) {
            Log.e("openAFile", e.toString());
        }

    }

    public static String getMime(File file_ap) {
        String mimeType = "*/*";

        if (file_ap.isDirectory()) {
            mimeType = "resource/folder";
        } else {
            String file_corrected = file_ap.getPath().replace(" ", "");
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            if (mime.hasExtension(MimeTypeMap.getFileExtensionFromUrl(file_corrected))) {
                mimeType = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file_corrected));
            }
        }

        return mimeType;
    }

    public static Uri getUriForFileEx(Context ctx, String path) {
        return getUriForFile(ctx, new File(path));
    }

    /**
     * The authority string must match a FileProvider declared in the app manifest, and the file
     * must lie under one of its configured paths, or FileProvider throws IllegalArgumentException.
     */
    public static Uri getUriForFile(Context ctx, File file) {
        if (PermissionManager.isNOP()) {
            return FileProvider.getUriForFile(ctx, "com.johnnysapp.provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }
    //endregion

    //region constants
    public static String getFileExt(File file) {
        return getFileExt(file.getName());
    }

    /**
     * Returns the text after the last dot, keeping its case, or "" when there is no dot or the
     * only dot leads the name: "a.tar.gz" gives "gz", while ".nomedia" and "README" give "".
     */
    public static String getFileExt(String fileName) {
        String ext = "";

        if (fileName.lastIndexOf(".") > 0) {
            ext = fileName.substring(fileName.lastIndexOf(".") + 1);
        }
        return ext;
    }

    public static String getTypeFromName(String fileName) {
        // Type lookups go only through the extension; a file's content is not inspected.
        return getTypeFromExt(getFileExt(fileName));
    }

    public static String getTypeFromName(File file) {
        return getTypeFromExt(getFileExt(file.getName()));
    }

    /**
     * Lowercases with a fixed English locale so extensions map the same under any device locale,
     * e.g. "GIF" always becomes "gif". Unlisted extensions, and the listed archive, web and apk
     * cases, all fall to FILE_TYPE_ALL; "ogg" is grouped as video.
     */
    public static String getTypeFromExt(String ext) {
        ext = ext.toLowerCase(Locale.ENGLISH);
        String theType = FILE_TYPE_ALL;

        switch (ext) {
            case "jpg":
            case "jpeg":
            case "bmp":
            case "gif":
            case "png":
                theType = FILE_TYPE_IMAGES;
                break;
            case "mp4":
            case "mpg":
            case "m4v":
            case "avi":
            case "mkv":
            case "mov":
            case "ogg":
                theType = FILE_TYPE_VIDEOS;
                break;
            case "mp3":
            case "m3a":
            case "m4a":
            case "amr":
            case "wav":
            case "aac":
                theType = FILE_TYPE_AUDIOS;
                break;
            case "txt":
            case "log":
            case "doc":
            case "docx":
            case "pdf":
            case "ppt":
            case "pptx":
            case "chm":
            case "xls":
            case "xlsx":
            case "csv":
                theType = FILE_TYPE_DOCUMENTS;
                break;
            case "apk":
            case "swf":
            case "flv":
            case "html":
            case "htm":
            case "mhtml":
            case "mhtm":
            case "torrent":
            case "zip":
            case "7z":
            case "rar":
            default:
                theType = FILE_TYPE_ALL;
        }

        return theType;
    }

    /**
     * Takes an extension, not a file name, and lowercases it the same way; icons split groups more
     * finely than getTypeFromExt, with separate word, pdf, excel and zip icons, and unknown
     * extensions get type_unkown.
     */
    public static int getIconFromExt(String ext) {
        ext = ext.toLowerCase(Locale.ENGLISH);
        int iconRes = R.drawable.type_unkown;

        switch (ext) {
            case "jpg":
            case "jpeg":
            case "bmp":
            case "gif":
            case "png":
                iconRes = R.drawable.type_picture;
                break;
            case "mp4":
            case "mpg":
            case "m4v":
            case "avi":
            case "mkv":
            case "mov":
            case "ogg":
                iconRes = R.drawable.type_media;
                break;
            case "apk":
                iconRes = R.drawable.type_apk;
                break;
            case "mp3":
            case "m3a":
            case "m4a":
            case "amr":
            case "wav":
            case "aac":
                iconRes = R.drawable.type_music;
                break;
            case "chm":
                iconRes = R.drawable.type_chm;
                break;
            case "swf":
            case "flv":
                iconRes = R.drawable.type_flash;
                break;
            case "html":
            case "htm":
            case "mhtml":
            case "mhtm":
                iconRes = R.drawable.type_html;
                break;
            case "txt":
            case "log":
                iconRes = R.drawable.type_text;
                break;
            case "doc":
            case "docx":
                iconRes = R.drawable.type_word;
                break;
            case "pdf":
                iconRes = R.drawable.type_pdf;
                break;
            case "ppt":
            case "pptx":
                iconRes = R.drawable.type_ppt;
                break;
            case "torrent":
                iconRes = R.drawable.type_torrent;
                break;
            case "zip":
            case "7z":
            case "rar":
                iconRes = R.drawable.type_zip;
                break;
            case "xls":
            case "xlsx":
            case "csv":
                iconRes = R.drawable.type_excel;
                break;
            default:
                break;
        }

        return iconRes;
    }
    //endregion

    //region thumb-nails
    public static Bitmap getThumbnailBitmap(Context ctx, ContentValues values) {
        // Expects ATTACH_ID as a "kind:id" string and ATTACH_DATA with the payload; the prefix
        // picks the source. The cache key replaces colons, so "drawing:7" becomes
        // "attach_drawing_7", and the lookup never regenerates, giving "" when nothing is cached.
        String attachId = values.getAsString("ATTACH_ID");
        String attachData = values.getAsString("ATTACH_DATA");
        String thumbName = "attach_" + attachId.replace(":", "_");
        String thumbnailPath = getThumbnailPath(ctx, thumbName, false);

        //drawing thumbnails are always regenerated
        if (attachId.startsWith("drawing:") && !thumbnailPath.equals("")) {
            // Deleting the cached file and clearing the path send drawings into the render branch
            // below, so the thumbnail reflects the current ATTACH_DATA.
            new File(thumbnailPath).delete();
            thumbnailPath = "";
        }

        if (thumbnailPath.equals("")) {
            if (attachId.startsWith("drawing:")) {
                // The drawing data is rendered to a bitmap, cropped to 100x100 and saved under the
                // attach_ key; the saved path, or "" if saving failed, is decoded at the end.
                DrawView drawView = new DrawView(ctx);
                drawView.setString(attachData);
                thumbnailPath = saveThumbnail(ctx, generateThumbnail(drawView.toBitmap(), 100, 100), thumbName);
            } else if (attachId.startsWith("image:")) {
                return getThumbnailBitmap(ctx, attachData.startsWith("content://") ? uriToPathI(ctx, attachData) : attachData);
            } else if (attachId.startsWith("recording:")) {
                // Recordings, contacts and groups show fixed bundled icons that are not cached.
                return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.attach_icon_audio);
            } else if (attachId.startsWith("contact:")) {
                return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.attach_icon_contact);
            } else if (attachId.startsWith("group:")) {
                return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.__module_contact_group_blue_72dp);
            }
        }

        return BitmapFactory.decodeFile(thumbnailPath);
    }

    public static Bitmap getThumbnailBitmap(Context ctx, String filePath_ap) {
        // Decodes the cached thumbnail for the file, generating it first if absent; when
        // generation throws, the path returned is the source file itself, so the full-size image
        // is decoded.
        return BitmapFactory.decodeFile(getThumbnailPath(ctx, filePath_ap, true));
    }

    /**
     * Returns the cached thumbnail path when present; otherwise, with allowRegenerate, generates
     * and saves one, returning "" when no bitmap could be made; without regeneration it returns
     * "". An exception yields filePath_ap unchanged.
     */
    public static String getThumbnailPath(Context ctx, String filePath_ap, boolean allowRegenerate) {
        String thumbnailPath;

        try {
            File thumbnailFile = thumbnailFile(ctx, filePath_ap);
            if (thumbnailFile.exists() && thumbnailFile.isFile()) {
                //thumbnail already generated
                return thumbnailFile.getPath();
            } else if (allowRegenerate) {
                Bitmap bitmap = generateThumbnail(ctx, filePath_ap);
                thumbnailPath = saveThumbnail(bitmap, thumbnailFile);
            } else {
                return "";
            }
        } catch (Exception e) {
            Log.e("getThumbnailPath", e.toString());
            thumbnailPath = filePath_ap;
        }

        return thumbnailPath;
    }

    public static String saveThumbnail(Context ctx, Bitmap bitmap, String filePath_ap) {
        return saveThumbnail(bitmap, thumbnailFile(ctx, filePath_ap));
    }

    /**
     * Cache entries are keyed by the file name plus a hash of its full path, so files with the
     * same name in different folders get separate entries. A path that does not exist is used
     * whole as the name.
     */
    private static File thumbnailFile(Context ctx, String filePath_ap) {
        File f = new File(filePath_ap);
        // Example: "/sdcard/DCIM/a.jpg" maps to thumb_a.jpg_ followed by the hex of the path's
        // hashCode and .png, while a key such as "attach_drawing_7" that is not an existing path
        // maps to thumb_attach_drawing_7.png.
        String fn = f.exists() ? f.getName() + "_" + Integer.toHexString(f.getAbsolutePath().hashCode()) : filePath_ap;
        return new File(ctx.getCacheDir(), "thumb_" + fn + ".png");
    }

    /**
     * Writes the bitmap as PNG, where the quality value has no effect, and recycles it after a
     * successful write, so the caller must not use that bitmap afterwards; a null bitmap or any
     * write error returns "".
     */
    public static String saveThumbnail(Bitmap bitmap, File outputFile_ap) {
        if (bitmap == null) {
            return "";
        }
        try {
            FileOutputStream out = new FileOutputStream(outputFile_ap);
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            bitmap.recycle();

            return outputFile_ap.getPath();
        } catch (Exception e) {
            Log.e("saveThumbnail", e.toString());
            return ""; //could not generate
        }
    }

    public static Bitmap generateThumbnail(File imageFile_ap, int width_ap, int height_ap) {
        // Decodes the whole image at full size before cropping, so a large image costs its full
        // memory here.
        return generateThumbnail(BitmapFactory.decodeFile(imageFile_ap.getPath()), width_ap, height_ap);
    }

    public static Bitmap generateThumbnail(Bitmap inputBitmap_ap, int width_ap, int height_ap) {
        // extractThumbnail scales the bitmap to cover width x height and crops the centre, so the
        // result has exactly that size.
        return ThumbnailUtils.extractThumbnail(inputBitmap_ap, width_ap, height_ap);
    }

    /**
     * Picks the source by the name's type group: images and videos look up their MediaStore id,
     * and apks use the package icon with type_apk as fallback. The cursor is closed in finally on
     * every path.
     */
    public static Bitmap generateThumbnail(Context ctx, String fileAp) {
        Cursor thumbNailCursor = null;
        Bitmap bmp = null;

        try {
            final String fileName = fileAp;

            Uri externalContentUri = null;
            //determine the media type
            String fileType = getTypeFromName(fileName);

            //switch files based on type
            switch (fileType) {
                case FILE_TYPE_IMAGES:
                    externalContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    break;
                case FILE_TYPE_VIDEOS:
                    externalContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    break;
                default:
                    //apk option
                    if (getFileExt(fileName).equalsIgnoreCase("apk")) {
                        bmp = generateAPKIcon(ctx, fileName);
                        if (bmp == null) {
                            bmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.type_apk);
                        }
                        return bmp;
                    }
                    break;
            }

            //look up the media store id of the file
            thumbNailCursor = ctx.getContentResolver().query(externalContentUri, new String[]{MediaStore.Video.Media._ID},
                    MediaStore.Video.Media.DATA + "=?", new String[]{fileName}, null);

            // The Video column names serve both tables because _ID and DATA have the same names in
            // the image and video tables. With no matching row the id 0 is passed, and when the
            // store gives no bitmap for it, getOrGenerateThumbnail decodes the file itself.
            if (thumbNailCursor != null && thumbNailCursor.moveToFirst()) {
                int imageId = thumbNailCursor.getInt(thumbNailCursor.getColumnIndex(MediaStore.Video.Media._ID));
                thumbNailCursor.close();
                bmp = getOrGenerateThumbnail(ctx, fileName, imageId);
            } else {
                bmp = getOrGenerateThumbnail(ctx, fileName, 0);
            }
        } finally {
            //make sure to close this cursor
            if (thumbNailCursor != null) thumbNailCursor.close();

        }
        return bmp;
    }

    public static Bitmap getOrGenerateThumbnail(Context ctx, String fileName, int mediaStoreImageId) {
        return getOrGenerateThumbnail(ctx, fileName, mediaStoreImageId, 100, 100);
    }

    /**
     * Asks MediaStore for a stored thumbnail first, then falls back to building one from the file;
     * names that are neither images nor videos return null.
     */
    public static Bitmap getOrGenerateThumbnail(Context ctx, String fileName, int mediaStoreImageId, int width, int height) {
        String mediaType = getTypeFromName(fileName);

        // These equal MediaStore's MINI_KIND and MICRO_KIND thumbnail kinds; widths above 100
        // request mini and the rest micro, so the default 100x100 overload gets micro.
        final int MINI_KIND = 1, MICRO_KIND = 3;

        Bitmap bmp = null;

        switch (mediaType) {
            case FILE_TYPE_IMAGES:
                bmp = MediaStore.Images.Thumbnails.getThumbnail(ctx.getContentResolver(), mediaStoreImageId, width > 100 ? MINI_KIND : MICRO_KIND, null);
                //rotate according to the image's orientation
                int orientation = ImageHelper.getBitmapRotaion(fileName);

                // Orientation code 6 turns the bitmap by 90 degrees, 3 by 180 and 8 by 270; any
                // other code keeps it as is. Only the store's bitmap is turned here; the
                // file-decoded fallback below is not.
                Bitmap rotatedBmp = null;

                switch (orientation) {
                    case 6:
                        rotatedBmp = ImageHelper.rotateBitmap(bmp, 90);
                        break;
                    case 3:
                        rotatedBmp = ImageHelper.rotateBitmap(bmp, 180);
                        break;
                    case 8:
                        rotatedBmp = ImageHelper.rotateBitmap(bmp, 270);
                        break;
                }
                if (rotatedBmp != null) bmp = rotatedBmp;
                break;
            case FILE_TYPE_VIDEOS:
                bmp = MediaStore.Video.Thumbnails.getThumbnail(ctx.getContentResolver(), mediaStoreImageId, width > 100 ? MINI_KIND : MICRO_KIND, null);
                break;
        }

        if (bmp == null) {
            switch (mediaType) {
                case FILE_TYPE_IMAGES:
                    // The image fallback decodes and centre-crops the file to width x height; the
                    // video fallback always asks for the micro kind, whatever the size requested.
                    bmp = generateThumbnail(new File(fileName), width, height);
                    break;
                case FILE_TYPE_VIDEOS:
                    bmp = ThumbnailUtils.createVideoThumbnail(fileName, MICRO_KIND);
                    break;
            }
        }

        return bmp;
    }

    /**
     * Returns null when the archive cannot be parsed; generateThumbnail then uses the type_apk
     * icon instead.
     */
    public static Bitmap generateAPKIcon(Context ctx, String apkPath_ap) {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath_ap, 0);
        if (info == null) return null;
        // point the app info at the archive so its icon can be loaded
        info.applicationInfo.sourceDir = apkPath_ap;
        info.applicationInfo.publicSourceDir = apkPath_ap;
        return drawableToBitmap(info.applicationInfo.loadIcon(pm));
    }

    /**
     * Reads the app label from an archive in the same way generateAPKIcon reads its icon.
     */
    public static String apkName(Context ctx, String apkPath_ap) {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath_ap, 0);
        // point the app info at the archive so its label can be loaded
        info.applicationInfo.sourceDir = apkPath_ap;
        info.applicationInfo.publicSourceDir = apkPath_ap;

        return (String) info.applicationInfo.loadLabel(pm);
    }

    /**
     * A BitmapDrawable hands back its own bitmap; any other drawable is painted onto a new
     * ARGB_8888 bitmap of its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();

        // Drawables without an intrinsic size, such as a plain colour, report -1 and are drawn
        // onto a 1x1 bitmap instead.
        if (intrinsicWidth <= 0) intrinsicWidth = 1; //check edge case

        if (intrinsicHeight <= 0) intrinsicHeight = 1; //check edge case

        Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Draws the original through a colour matrix with saturation 0 onto a new bitmap of the same
     * size, leaving the original untouched.
     */
    public static Bitmap toGrayscale(Bitmap bmpOriginal_ap) {
        int width, height;
        height = bmpOriginal_ap.getHeight();
        width = bmpOriginal_ap.getWidth();

        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal_ap, 0, 0, paint);
        return bmpGrayscale;
    }

    //endregion

    //region media functions
    //region string-helper
    public static String uriToPathI(Context ctx, String uri_ap) {
        // The I, V and A variants differ only in which table's DATA column name they pass to
        // uriToPathX.
        return (uriToPathX(ctx, MediaStore.Images.Media.DATA, uri_ap));
    }

    public static String uriToPathV(Context ctx, String uri_ap) {
        return (uriToPathX(ctx, MediaStore.Video.Media.DATA, uri_ap));
    }

    public static String uriToPathA(Context ctx, String uri_ap) {
        return (uriToPathX(ctx, MediaStore.Audio.Media.DATA, uri_ap));
    }

    /**
     * Queries all columns of the URI and returns the named column from the first row; a URI with
     * no rows gives "". The cursor is closed in finally.
     */
    public static String uriToPathX(Context ctx, String mediaType_l, String uri_ap) {
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(Uri.parse(uri_ap), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return (cursor.getString(cursor.getColumnIndex(mediaType_l)));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return "";
    }
    //endregion


    //region callCameraIntent -> requestCode: value passed from parent
    public static File callCameraIntent(Context Ctx, int requestCode) {
        // Creates a timestamped jpg file in the images dir and passes its URI as EXTRA_OUTPUT so
        // the camera writes the photo there; the result arrives in the calling activity's
        // onActivityResult with requestCode. Ctx must be an ActivityEx because of the cast, and
        // any failure returns null.
        try {
            File photo = FileUtils.createAFile("img_" + System.currentTimeMillis() + ".jpg", DirHelper.DIR_IMAGES);

            Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(Ctx, photo));
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ((ActivityEx) Ctx).startActivityForResult(takePictureIntent, requestCode);

            return photo;
        } catch (Exception e) {
            return null;
        }
    }
    //endregion

    //region copy uri stream to external cache
    public static String[] saveUriStream(Context ctx, Uri uriInput) {
        // Copies the content behind a URI into the external cache dir in three stages, each
        // returning null on failure: read the display name, build the target file, copy the bytes.
        // On success it returns the display name and the absolute path of the copy.
        Cursor returnCursor;

        try {
            returnCursor = ctx.getContentResolver().query(uriInput, null, null, null, null);
        } catch (Exception err) {
            err.printStackTrace();
            return null;
        }

        //get file name
        String fileName;
        // Only the first row's DISPLAY_NAME is used; an empty cursor is turned into an exception
        // so that it takes the same null return.
        try {
            if (returnCursor != null && returnCursor.moveToFirst()) {
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                fileName = returnCursor.getString(nameIndex);
            } else {
                throw new IOException("Empty cursor returned for file.");
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (returnCursor != null) {
                returnCursor.close();
            }
        }

        File file;
        try {
            // new File(fileName).getName() keeps only the last path segment, and the canonical
            // parent must then be the cache dir itself; e.g. "a/b.pdf" becomes "b.pdf", while ".."
            // resolves above the cache dir and is rejected.
            File cacheDir = ctx.getExternalCacheDir();
            file = new File(cacheDir, new File(fileName).getName());
            if (cacheDir != null) {
                File parent = file.getCanonicalFile().getParentFile();
                if (parent == null || !parent.equals(cacheDir.getCanonicalFile())) {
                    throw new IOException("Invalid file name: " + fileName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        //copy input stream
        try {
            // A file with the same name is overwritten. Nested finally blocks close the input even
            // when creating or writing the output fails; each read moves up to 1 MB.
            InputStream inputStream = ctx.getContentResolver().openInputStream(uriInput);
            try {
                OutputStream outputStream = new FileOutputStream(file);
                try {
                    byte[] buf = new byte[1024 * 1024]; //1 MB buffer
                    int len;
                    while ((len = inputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, len);
                    }
                } finally {
                    outputStream.close();
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }

            return new String[]{fileName, file.getAbsolutePath()};
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    //endregion
    //endregion
}
