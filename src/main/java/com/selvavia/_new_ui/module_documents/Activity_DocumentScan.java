/*
 * Collects page images from an external scanner app into a three-column grid and turns them into a
 * single document file. The list always ends with a null entry, which is drawn as an "add" tile.
 * On continue, two or more images are combined into a PDF and a single image is copied into the
 * images folder. The resulting path is either returned to the caller or handed to
 * Activity_Document_Entry. The chooser panel can also pick an existing PDF, which goes the same
 * way. Every listed image file is deleted when the activity is destroyed.
 */
package main.java.com.selvavia._new_ui.module_documents;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfWriter;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.activities.common.Activity_ShowImage;
import main.java.com.selvavia._new_ui.activities.common.ImageSlideShow_Utils.ImageHelper;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.FileUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PackageFinder;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

public class Activity_DocumentScan extends ActivityEx
{
    private FastScrollRecyclerView rvImagesList;
    private RelativeLayout rlChooseAction;
    /**
     * One ContentValues per scanned image, keyed by NAME (file name) and FILENAME (full path). A
     * null element is the add tile, and the code keeps it last.
     */
    private ArrayList<ContentValues> alImagesList;
    private RecyclerListAdapter<ContentValues> raImagesList;
    /**
     * Cell and thumbnail sizes in pixels, set by calculateNumberOfColumns.
     */
    private int iThumbSize, iWidth, iHeight, iNumOfColumns;
    private Button btnChooseDocument, btnContinue;
    private LinearLayout llScanEntry;
    private static final int REQ_SCAN = 99;


    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.__activity_document_scan);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            rlChooseAction = findViewById(R.id.rlChooseAction);
            llScanEntry = findViewById(R.id.llScanEntry);
            rvImagesList = findViewById(R.id.rvImagesList);
            btnChooseDocument = findViewById(R.id.btnChooseDocument);
            btnContinue = findViewById(R.id.btnContinue);

            // Must come before initImageList, because the adapter is built with iNumOfColumns.
            calculateNumberOfColumns();
            initImageList();

            // A caller that passes EXTRA_TEXT skips the chooser and goes straight to the scanner
            // with that text.
            if (getIntent().hasExtra(Intent.EXTRA_TEXT))
                startDocScanner(Intent.ACTION_OPEN_DOCUMENT, getIntent().getStringExtra(Intent.EXTRA_TEXT));
            else
                showChooser();
        } catch (Exception ex) { Log.e("onCreate", ex.toString()); }
    }

    private void initImageList() {
        alImagesList = new ArrayList<>();
        raImagesList = new RecyclerListAdapter<>(this.context, rvImagesList, R.layout.lv_document_scan, alImagesList, 0, iNumOfColumns, null,
                new RecyclerListAdapter.Binder() {
                    @Override
                    public void onBindView(RecyclerListAdapter pAdapter, RecyclerListAdapter.ItemViewHolder holder, int pPosition) {
                        try {
                            LinearLayout rlRoot = holder.mItemView.findViewById(R.id.llRoot);
                            TextView tvID = holder.mItemView.findViewById(R.id.tvID);
                            ImageView imgThumb = holder.mItemView.findViewById(R.id.imgThumb);
                            // The null add tile shows a plus icon and no name.
                            if (alImagesList.get(pPosition) == null) {
                                tvID.setText("");
                                imgThumb.setImageResource(android.R.drawable.ic_menu_add);
                            } else {
                                tvID.setText(alImagesList.get(pPosition).getAsString("FILENAME"));
                                ImageHelper.loadBitmap(alImagesList.get(pPosition).getAsString("FILENAME"), imgThumb, iThumbSize, iThumbSize);
                            }
                            // Forces every cell to the computed square size so the grid fills the
                            // screen width.
                            ViewGroup.LayoutParams layoutParams = rlRoot.getLayoutParams();
                            layoutParams.height = iHeight;
                            layoutParams.width = iWidth;
                            rlRoot.setLayoutParams(layoutParams);
                        } catch (Exception ex) {
                            Log.e("onBindView", ex.toString());
                        }
                    }

                    @Override
                    public void onClick(RecyclerListAdapter pAdapter, View pView, int pPosition) {
                        // Tapping the add tile reopens the chooser. Tapping an image opens its
                        // viewer, which sends POSITION back so a deletion can be applied in
                        // onActivityResult.
                        if (alImagesList.get(pPosition) == null)
                            showChooser();
                        else {
                            Intent iDetails = new Intent(context, Activity_ShowImage.class);
                            iDetails.putExtra("POSITION", pPosition);
                            iDetails.putExtra("attach_id", alImagesList.get(pPosition).getAsString("NAME"));
                            iDetails.putExtra("attach_data", alImagesList.get(pPosition).getAsString("FILENAME"));
                            iDetails.putExtra("attach_readonly", false);
                            startActivityForResult(iDetails, REQ_IMAGE);
                        }
                    }

                    @Override
                    public boolean onItemDismiss(RecyclerListAdapter pAdapter, int pPosition) {
                        return false;
                    }

                    @Override
                    public boolean onItemMove(RecyclerListAdapter pAdapter, int pPosition, int pTarget) {
                        return false;
                    }

                    @Override
                    public boolean onLongClick(RecyclerListAdapter pAdapter, View pView, int pPosition) {
                        return false;
                    }
                });
        // Seeds the list with the add tile, so even an empty grid has one cell.
        addEmpty();
    }

    private void addEmpty() {
        alImagesList.add(null);
        raImagesList.notifyDataSetChanged();
    }

    private void showChooser() {
        llScanEntry.setEnabled(false);
        rvImagesList.setEnabled(false);
        btnContinue.setEnabled(false);
        // Picking an existing document only makes sense before any page is scanned, so the button
        // is hidden once the list holds more than the add tile.
        btnChooseDocument.setVisibility(alImagesList.size()>1?View.GONE:View.VISIBLE);
        rlChooseAction.setVisibility(View.VISIBLE);
    }

    private void showEntry() {
        rlChooseAction.setVisibility(View.GONE);
        llScanEntry.setEnabled(true);
        rvImagesList.setEnabled(true);
        btnContinue.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // With the chooser open and at least one image scanned, Back returns to the grid.
        // Otherwise it cancels the whole activity.
        if (rlChooseAction.getVisibility() == View.VISIBLE) {
            if (alImagesList.size()>1)
                showEntry();
            else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    protected void onDestroy() {
        // Scanned files are treated as temporary; anything that was kept has already been copied
        // elsewhere by saveAsDocument.
        for (int iI=0;iI<alImagesList.size(); iI++)
            if (alImagesList.get(iI) != null)
                new File(alImagesList.get(iI).getAsString("FILENAME")).delete();
        super.onDestroy();
    }

    public void onClick(View pView) {
        if (pView.getId() == R.id.btnContinue)
            saveAsDocument();
    }

    public void onChooseClick(final View pView) {
        switch (pView.getId()) {
            case R.id.btnChooseClose:
                onBackPressed();
                break;
            case R.id.btnChooseMedia:
            case R.id.btnChooseDocument:
            case R.id.btnChooseCamera:
                // Storage permission is requested first. The callback checks the grant again,
                // because afterResult runs whether or not it was granted.
                PermissionManager.getInstance(this).set(new PermissionManager.AfterPermissions() {
                    @Override
                    public void afterResult(int pRequestCode) {
                        if (PermissionManager.hasSelfPermission(Activity_DocumentScan.this, PermissionManager.PERMISSION_STORAGE))
                            onChooseClickEx(pView);
                    }
                }).request(PermissionManager.PERMISSION_STORAGE);
                break;
        }
    }

    public void onChooseClickEx(View pView) {
        try {
            switch (pView.getId()) {
                case R.id.btnChooseMedia:
                    startDocScanner(Intent.ACTION_OPEN_DOCUMENT, "");
                    break;
                case R.id.btnChooseCamera:
                    startDocScanner(Intent.ACTION_CREATE_DOCUMENT, "");
                    break;
                case R.id.btnChooseDocument:
                    String[] mimeTypes = {"application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .doc & .docx
                            "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation", // .ppt & .pptx
                            "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",  // .xls & .xlsx
                            "text/plain",
                            "application/pdf",
                            "application/zip", "application/vnd.android.package-archive"};
                    // Asks for a local, openable PDF; the pick comes back under request code 120.
                    Intent iDocument = new Intent(Intent.ACTION_GET_CONTENT);
                    iDocument.addCategory(Intent.CATEGORY_OPENABLE);
                    iDocument.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    iDocument.setType("application/pdf");
                    startActivityForResult(Intent.createChooser(iDocument, "File"), 120);

                    break;
            }
        } catch (Exception ex) { }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode)
        {
            case 120:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The picked content URI is copied into the external cache, and only a
                        // real file path is passed on.
                        File file = FileUtils.saveAfterPick(context, data.getData(), getExternalCacheDir());
                        if (file != null && file.exists() && file.isFile())
                            startDocumentEntry(file.getAbsolutePath());
                    } catch ( Exception ex) { ex.printStackTrace(); }
                }
                break;
            case 110: // file sent to Activity_Document_Entry
                // The entry screen asked for a refresh, so that result is passed straight back to
                // this activity's caller.
                if (resultCode == RES_REFRESH) {
                    setResult(RES_REFRESH, getIntent());
                    finish();
                }
                break;
            case REQ_SCAN:
                if (resultCode == RESULT_OK) {
                    appendImageToList(data.getStringExtra(Intent.EXTRA_TEXT));
                    showEntry();
                } else {
                    // The scanner was cancelled. The grid stays if it already has images. A
                    // caller-started scan with nothing scanned ends the activity, and otherwise
                    // the chooser returns.
                    if (alImagesList.size()>1)
                        showEntry();
                    else {
                        if (getIntent().hasExtra(Intent.EXTRA_TEXT))
                            finish();
                        else showChooser();
                    }
                }
                break;
            case REQ_IMAGE:
                if (resultCode == RES_DELETE) {
                    // A -1 means the viewer sent no position, so nothing is removed.
                    final int iPosition = data.getIntExtra("POSITION", -1);
                    if (iPosition >= 0) {
                        alImagesList.remove(iPosition);
                        raImagesList.notifyDataSetChanged();
                    }
                }

                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startDocScanner(String pAction, String pData) {
        // The scanner is a separate app. When it is not installed, PackageFinder is used to get it
        // instead of launching.
        if (PackageFinder.findEx(context, "com.atoz.scanlibrary")) {
            Intent i = new Intent();
            i.setComponent(new ComponentName("com.atoz.scanlibrary", "com.atoz.scanlibrary.Activity_Start"));
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.setAction(pAction);
            // An empty pData adds no extra; onChooseClickEx always passes empty, and onCreate
            // passes the caller's text.
            if (!pData.equals(""))
                i.putExtra(Intent.EXTRA_TEXT, pData);
            i.setPackage("com.atoz.scanlibrary");
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivityForResult(i, REQ_SCAN);
        }
        else
            PackageFinder.download(context, "com.atoz.scanlibrary", "JohnnysApp Document Scanner");
    }

    private void appendImageToList(String filepath) {
        try {
            File origin =  new File(filepath);
            ContentValues cv = new ContentValues();
            cv.put("NAME", origin.getName());
            cv.put("FILENAME", origin.getPath());
            // Inserts just before the last element so the add tile stays at the end. For example,
            // [a, null] becomes [a, b, null].
            if (alImagesList.size() > 0)
                alImagesList.add(alImagesList.size()-1, cv);
            else
                alImagesList.add(cv);
            raImagesList.notifyDataSetChanged();
        } catch (Exception ex) {
            Log.e("appendImageToList", ex.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ja_menu_save_cancel, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only the cancel item is left from the save/cancel menu; saving is done with the Continue
        // button.
        menu.removeItem(R.id.action_save);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    // ActionBar menu item select listener
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both Up and cancel finish with RES_REFRESH rather than RESULT_CANCELED.
        if (id == android.R.id.home || id == R.id.action_cancel) {
            setResult(RES_REFRESH, getIntent());
            finish();
        }
        return false;
    }

    public void saveAsDocument() {
        String sDatafilename;
        // An add tile at index 0 means no image has been scanned yet.
        if (alImagesList.isEmpty() || alImagesList.get(0) == null)
            return;
        // Counts real images, allowing for the trailing null. [a, null] has size 2, which is not
        // greater than 2, so the image is copied. [a, b, null] has size 3, which is greater than
        // 2, so a PDF is built.
        if (alImagesList.size() > (alImagesList.get(alImagesList.size()-1)==null?2:1)) {
            // create PDF
            sDatafilename = DirHelper.DIR_DOCS + DirHelper.DIR_SEPARATOR + "documentScan_" + String.valueOf(System.currentTimeMillis()) + ".pdf";
            createPdf(sDatafilename);
            // createPdf deletes its output on failure, so a missing file means it failed.
            if (!new File(sDatafilename).isFile())
                return;
        } else {
            // move image
            sDatafilename = alImagesList.get(0).getAsString("FILENAME");
            File origin =  new File(sDatafilename);
            File dest = new File(DirHelper.DIR_IMAGES, origin.getName());
            sDatafilename = dest.getPath();
            moveFile(origin, dest);
            // moveFile reports no errors, so success is judged by a destination file that exists
            // and has the source's length.
            if (!dest.isFile() || dest.length() != origin.length())
                return;
        }

        startDocumentEntry(sDatafilename);
    }

    private void startDocumentEntry(String pData) {
        try {

            // With BROWSE set, the path goes back to the caller as the result. Otherwise the entry
            // screen opens under request code 110.
            if (getIntent().getBooleanExtra("BROWSE", false)) {
                Intent output = new Intent();
                output.putExtra(Intent.EXTRA_TEXT, pData);
                setResult(RESULT_OK, output);
                finish();
            }
            else {
                Intent iEntry = new Intent(context, Activity_Document_Entry.class);
                iEntry.putExtra(Intent.EXTRA_TEXT, pData);
                startActivityForResult(iEntry, 110);
            }
        }
        catch (Exception ex) {
            Log.e("startDocumentEntry", ex.toString());
        }
    }

    /**
     * Copies rather than moves; the source stays behind and is removed later in onDestroy.
     * Exceptions are caught here, so callers must check the destination themselves.
     */
    public void moveFile(File pSource, File pDest) {
        try {
            FileInputStream inStream;
            FileOutputStream outStream = null;
            inStream = new FileInputStream(pSource);
            try {
                outStream = new FileOutputStream(pDest);
                FileChannel inChannel = inStream.getChannel();
                FileChannel outChannel = outStream.getChannel();
                // transferFrom copies from position 0 for the full source size in one call.
                outChannel.transferFrom(inChannel, 0, inChannel.size());
                inChannel.close();
                outChannel.close();
            } finally {
                inStream.close();
                if (outStream != null)
                    outStream.close();
            }
        } catch (Exception Ex) { }
    }

    public void createPdf(String pFilename) {
        FileOutputStream outStream = null;
        Document document = null;
        try {
            // The first image only sets the document's initial page size; the loop below adds
            // every page, including this one.
            Image image = Image.getInstance(alImagesList.get(0).getAsString("FILENAME"));
            document = new Document(image);

            outStream = new FileOutputStream(pFilename);
            PdfWriter.getInstance(document, outStream);
            document.open();

            for (int iI=0; iI < alImagesList.size(); iI++) {
                if (alImagesList.get(iI) != null) {
                    Image pageImage = Image.getInstance(alImagesList.get(iI).getAsString("FILENAME"));
                    // The page size has to be set before newPage, so that each page matches its
                    // own image's dimensions.
                    document.setPageSize(pageImage);
                    document.newPage();

                    // Places the image at the lower-left corner, so it covers the page exactly.
                    pageImage.setAbsolutePosition(0, 0);//image position

                    document.add(pageImage);
                }
            }
            document.close();

        }  catch (Exception ex) {
            Log.e("createPdf", ex.toString());
            // Streams are closed before the delete so the partial PDF can be removed and
            // saveAsDocument sees no file.
            try { if (document != null && document.isOpen()) document.close(); } catch (Exception ignored) { }
            try { if (outStream != null) outStream.close(); } catch (Exception ignored) { }
            new File(pFilename).delete();
        }
    }

    public void calculateNumberOfColumns() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Converting the dp width back with the display metrics gives the pixel width again. For
        // example, 1080 px at density 3 is 360 dp, which maps back to 1080 px.
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dm.widthPixels / dm.density, context.getResources().getDisplayMetrics());
        iNumOfColumns = 3;
        iWidth = (int)(width / iNumOfColumns);
        iHeight = (int)(width / iNumOfColumns);
        // With 1080 px, each cell is 360 px square and thumbnails are loaded at 180 px.
        iThumbSize = (int)(iWidth * 0.50); //50% of button width
    }

}
