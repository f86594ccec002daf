/*
 * Runs a capture-then-decode flow for QR and Data Matrix codes. takePicture asks a camera app to
 * save a photo to a fixed file under external storage and remembers its file Uri. The host
 * activity must forward its onActivityResult to this object, which announces the file to the media
 * scanner, decodes a scaled-down bitmap and hands it to a Play Services BarcodeDetector. The
 * outcome is left in three fields read through result, data and type, and the Runnable from
 * setOnComplete runs once the result has been handled. The context passed in must be an Activity,
 * because takePicture casts it.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.File;
import java.io.InputStream;

public class QRCode {
    private BarcodeDetector barcodeDetector;
    private Context mContext;
    /**
     * Runs after each handled successful PHOTO_REQUEST result. While it is null, nothing is
     * notified.
     */
    private Runnable onComplete= null;
    /**
     * This request code is passed to startActivityForResult and matched in onActivityResult and
     * isMyResult, so the host must not use 10 for its other requests.
     */
    public static  final int PHOTO_REQUEST= 10;
    /**
     * The file Uri of the photo, used later for the media scan broadcast and for decoding. Only
     * takePicture sets it, so onActivityResult relies on takePicture having run on this same
     * object.
     */
    private Uri capturedImageUri;
    private boolean barcodeState= false;
    /**
     * Holds the newline-separated displayValue of every barcode found, or a failure message when
     * barcodeState is false.
     */
    private String barcodeResult= "";
    /**
     * Holds one detail from the parsed content of the last barcode in the loop, such as an email
     * address, phone number, Wi-Fi SSID or URL, chosen by its valueFormat. Nothing resets it
     * between scans, so a scan that finds nothing keeps the previous value.
     */
    private String barcodeType= "";

    public QRCode(Context context) {
        this.mContext= context;
        barcodeDetector =
                new BarcodeDetector.Builder(mContext.getApplicationContext())
                        .setBarcodeFormats(Barcode.QR_CODE | Barcode.DATA_MATRIX)
                        .build();
    }

    public void setOnComplete(Runnable onComplete){
        this.onComplete=onComplete;
    }

    public boolean enabled(){
        // Both checks are needed, because onActivityResult skips detection and sets an error
        // message when this returns false.
        return (barcodeDetector!=null && barcodeDetector.isOperational());
    }

    public boolean result(){
        return barcodeState;
    }

    public String data(){
        return barcodeResult;
    }

    public String type(){
        return barcodeType;
    }

    public void takePicture() {

        // Creates the .qrtmp folder first so the camera app has a directory to write into. Its
        // boolean result is not checked.
        createSubDir(Environment.getExternalStorageDirectory() + "/.qrtmp");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The same file name is used every time, so each capture replaces the last one.
        File photo = new File(Environment.getExternalStorageDirectory() + "/.qrtmp", "qrScanned");
        capturedImageUri = Uri.fromFile(photo);
        // A file:// output would throw FileUriExposedException from API 24 on.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, IntentCalls.getUriForFile(mContext, photo));
        // Removes the previous capture before the camera runs, so whatever file exists afterwards
        // comes from this capture.
        if (photo.exists()) photo.delete();
        ((Activity) mContext).startActivityForResult(intent, PHOTO_REQUEST);
    }

    public void onActivityResult(int request, int resultCode, Intent data){
        // Canceled captures and other request codes are ignored completely, and onComplete does
        // not run for them.
        if(request == PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {
            // A failed broadcast ends the flow early, with barcodeState false and "Media Scan
            // Failed" already set by launchMediaScanIntent.
            if (!launchMediaScanIntent()) {
                finish();
                return;
            }
            try{
                // A null bitmap means decodeBitmapUri has already recorded the error. The flow
                // then skips detection and only runs onComplete.
                Bitmap thumbnail = decodeBitmapUri(mContext, capturedImageUri);
                if(thumbnail!=null) {
                    if(enabled()
                            && thumbnail != null) {

                        // Creates a frame from the bitmap and passes the frame to the detector
                        Frame frame = new Frame.Builder().setBitmap(thumbnail).build();
                        SparseArray<Barcode> barcodes = barcodeDetector.detect(frame);

                        // Resets the text so results from a previous scan do not pile up.
                        barcodeResult= "";
                        // With several codes, each displayValue is appended with a trailing
                        // newline, so two codes give "A\nB\n", while barcodeType describes only
                        // the last one.
                        for(int i = 0; i< barcodes.size(); i++){
                            Barcode qrCode= barcodes.valueAt(i);
                            barcodeResult += qrCode.displayValue + "\n";
                            switch (barcodes.valueAt(i).valueFormat) {
                                case Barcode.EMAIL:
                                    barcodeType = qrCode.email.address;
                                    break;
                                case Barcode.CALENDAR_EVENT:
                                    barcodeType = qrCode.calendarEvent.description;
                                    break;
                                case Barcode.CONTACT_INFO:
                                    barcodeType = qrCode.contactInfo.title;
                                    break;
                                case Barcode.DRIVER_LICENSE:
                                    barcodeType = qrCode.driverLicense.licenseNumber;
                                    break;
                                case Barcode.GEO:
                                    barcodeType = qrCode.geoPoint.lat + ":" + qrCode.geoPoint.lng;
                                    break;
                                case Barcode.PHONE:
                                    barcodeType = qrCode.phone.number;
                                    break;
                                case Barcode.SMS:
                                    barcodeType = qrCode.sms.message;
                                    break;
                                case Barcode.WIFI:
                                    barcodeType = qrCode.wifi.ssid;
                                    break;
                                case Barcode.PRODUCT:
                                case Barcode.ISBN:
                                case Barcode.TEXT:
                                    barcodeType= qrCode.rawValue;
                                    break;
                                case Barcode.URL:
                                    // URL codes are the only ones that get a prefix: "url: " is
                                    // put before the address.
                                    barcodeType = "url: " + qrCode.url.url;
                                    break;
                                default:
                                    barcodeType= qrCode.rawValue;
                                    break;
                            }
                        }

                        // Finding no barcode counts as a failure and replaces the just-reset text
                        // with a message.
                        if(barcodes.size()==0){
                            barcodeState= false;
                            barcodeResult= "Scan Failed: Found nothing to scan";
                        } else {
                            barcodeState= true;
                        }
                    } else {
                        barcodeState= false;
                        barcodeResult= "Could not set up the detector!";
                    }
                }
            }catch (Exception e){
                // Any exception thrown while decoding or detecting ends here, and the result is
                // marked as failed.
                Log.e("onActivityResult", e.toString());
                Log.e("onActivityResult.info", barcodeState+" "+barcodeResult);
                barcodeState= false;
                barcodeResult= "Failed to load Image";
            }finally {
                // Because this is in finally, onComplete runs once per handled capture on every
                // path after the media scan, including after exceptions.
                finish();
            }
        }
    }

    /**
     * Lets the host check whether a result belongs to this flow before forwarding it. It applies
     * the same test as the start of onActivityResult.
     */
    public boolean isMyResult(int requestCode, int resultCode) {
        return (requestCode == PHOTO_REQUEST && resultCode == Activity.RESULT_OK);
    }

    /**
     * This is the only place that fires onComplete. Callers read result, data and type inside the
     * callback.
     */
    private void finish(){
        if(onComplete!=null){
            onComplete.run();
        }
    }

    private boolean launchMediaScanIntent() {
        try {
            // Asks the system media scanner to index the captured file. Returning false lets
            // onActivityResult stop before decoding.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(capturedImageUri);
            mContext.sendBroadcast(mediaScanIntent);
            return true;
        }catch (Exception e){
            Log.e("launchMediaScanIntent", e.toString());
            Log.e("launchMediaScanIntent.info", capturedImageUri.toString());
            barcodeState= false;
            barcodeResult= "Media Scan Failed";

            return false;
        }
    }

    private Bitmap decodeBitmapUri(Context ctx, Uri uri) {
        try {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // The first pass reads only the image dimensions and allocates no pixels. The stream
            // is then closed and reopened for the real decode.
            bmOptions.inJustDecodeBounds = true;
            InputStream boundsStream = ctx.getContentResolver().openInputStream(uri);
            try {
                BitmapFactory.decodeStream(boundsStream, null, bmOptions);
            } finally {
                if (boundsStream != null) boundsStream.close();
            }
            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;
            int targetW = 600;
            int targetH = 600;
            // Integer division picks the smaller whole ratio: a 3000x4000 photo gives min(5, 6) =
            // 5, which BitmapFactory rounds down to the power of two 4, giving about 750x1000. A
            // photo under 600 pixels on a side gives 0, which acts as 1.
            int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
            bmOptions.inJustDecodeBounds = false;
            bmOptions.inSampleSize = scaleFactor;
            InputStream imageStream = ctx.getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(imageStream, null, bmOptions);
            } finally {
                if (imageStream != null) imageStream.close();
            }
        }catch (Exception e){
            Log.e("decodeBitmapUri", e.toString());
            Log.e("decodeBitmapUri.info", uri.toString());
            barcodeState= false;
            barcodeResult= "Unable to read from Image. ";

        }
        // Reached only after an exception, with the error already recorded in the result fields.
        return null;
    }

    /**
     * Uses mkdir, so only the last path component is created. It returns true when the directory
     * already exists.
     */
    protected boolean createSubDir(String path){
        try{
            File file=new File(path);
            if(!file.exists()) {
                return file.mkdir();
            }
            return true;
        }catch (Exception e){
            Log.e("createSubDir", e.toString());
            Log.e("createSubDir.info", path);
            return false;
        }
    }
}
