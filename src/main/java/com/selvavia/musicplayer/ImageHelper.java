package com.selvavia.musicplayer;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Decodes images on background tasks and caches the results in memory, keyed by file path. Also
 * produces rotated bitmaps and resized JPEG copies.
 */
public class ImageHelper
{
    private static LruCache<String, Bitmap> mMemoryCache;

    /**
     * Find and the set the optimal cache size
     */
    private static void calculateCache()
    {
        // Runs once, and later calls keep the first cache. The cache methods below read
        // mMemoryCache directly, so this must have run before them.
        if (mMemoryCache != null) return;
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);      // Get max available VM memory, exceeding this amount will throw an OutOfMemory exception. Stored in kilobytes as LruCache takes an int in its constructor.
        final int cacheSize = maxMemory / 8;                                        // Use 1/8th of the available memory for this memory cache.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize)                      // Create a memory LruCache keeping track of Bitmap recent usage giving priority to the most recent one.
        {
            @Override
            protected int sizeOf(String key, Bitmap bitmap)
            {
                // Must use the same unit as cacheSize. A 640x640 ARGB_8888 bitmap is 1638400
                // bytes, or 1600 KB, so the 32768 KB cache of a 256 MB heap holds about 20 of
                // them.
                return bitmap.getByteCount() / 1024; // The cache size will be measured in kilobytes rather than number of items.
            }
        };
    }

    /**
     * Load bitmap to an imageView
     * @param imagePath Path of the image file to load bitmap from
     * @param imageView ImageView object that has to set the loaded bitmap
     */
    public static void loadBitmap(String imagePath, ImageView imageView)
    {
        loadBitmap(imagePath, imageView, 640, 640);
    }

    /**
     * Load bitmap to an imageView
     * @param imagePath Path of the image file to load bitmap from
     * @param imageView ImageView object that has to set the loaded bitmap
     * @param reqWidth Required width of the Bitmap
     * @param reqHeight Required height of the Bitmap
     */
    public static void loadBitmap(String imagePath, ImageView imageView, int reqWidth, int reqHeight)
    {
        calculateCache();
        if (cancelPotentialWork(imagePath, imageView))
        {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView, reqWidth, reqHeight);
            // The placeholder is the background, so it stays behind the loaded image instead of
            // being replaced by it.
            imageView.setBackgroundResource(R.drawable.mp_adele);
            imageView.setImageDrawable(new AsyncDrawable(imageView.getResources(), null, task));
            task.execute(imagePath);
        }
    }

    /**
     * Check if another running task is already associated with the
     * ImageView.If so, attempt to cancel the previous task.
     * @param imagePath Path of the new image file to load bitmap from
     * @param imageView ImageView object that was already set to load previous bitmap
     * @return True when the task can be assigned, else returns false if the task is already set to the ImageView
     */
    public static boolean cancelPotentialWork(String imagePath, ImageView imageView)
    {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null)
        {
            // bitmapPath stays empty until the task's doInBackground starts, so a task still
            // waiting to run never matches and is cancelled.
            if (bitmapWorkerTask.bitmapPath.equals(imagePath)) return false;
            else bitmapWorkerTask.cancel(true);
        }
        return true;
    }

    /**
     * Retrieve the currently active AsyncTask associated with the specified ImageView.
     * @param imageView ImageView to look up the task for
     * @return BitmapWorkerTask object
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView)
    {
        if (imageView != null)
        {
            final Drawable drawable = imageView.getDrawable();
            // Only an AsyncDrawable carries a task. Any other drawable, or none, means no task is
            // tracked for the view.
            if (drawable instanceof AsyncDrawable) return ((AsyncDrawable) drawable).getBitmapWorkerTask();
        }
        return null;
    }

    /**
     * Add bitmap componenet to memory cache
     * @param key Path of the image file to load bitmap from
     * @param bitmap Bitmap to add to memory cache
     */
    public static void addBitmapToMemoryCache(String key, Bitmap bitmap)
    {
        try
        {
            // LruCache.put rejects null keys and values, hence the checks. An existing entry for
            // the key is kept, not replaced. Any exception, including a cache not yet created, is
            // ignored.
            if (getBitmapFromMemCache(key) == null) if (key != null && bitmap != null) mMemoryCache.put(key, bitmap);
        }
        catch (Exception ex){}
    }

    /**
     * Get bitmap from memory cache
     * @param key Path of the image file
     * @return Bitmap object from memory cache or null if not available
     */
    public static Bitmap getBitmapFromMemCache(String key)
    {
        // Throws NullPointerException if calculateCache has not run. Keys are paths only, so a
        // bitmap cached at one size is returned for any requested size.
        return mMemoryCache.get(key);
    }

    /**
     * Decoding bitmap to reduce memory cosumption
     * @param imagePath path of the image file to get bitmap
     * @param reqWidth width of the decoded bitmap
     * @param reqHeight height of the decoded bitmap
     * @return reduced version of the actual bitmap in the given width and height
     */
    public static Bitmap decodeSampledBitmapFromFile(String imagePath, int reqWidth, int reqHeight)
    {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return getRotatedBitmap(imagePath, options);
    }

    /**
     * Finding the inSampleSize for a decoded image bitmap
     * @param options object with height and width of the bitmap
     * @param reqWidth width of the decoded bitmap
     * @param reqHeight height of the decoded bitmap
     * @return inSampleSize of bitmap
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Example: a 3000x2000 image with 640x640 requested gives rounded ratios 5 and 3. The
        // smaller, 3, is used, so the decode is about 1000x667. Images already within both bounds
        // keep 1.
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth)
        {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Choose the smallest ratio as inSampleSize value, this will guarantee a final image with both dimensions larger than or equal to the requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Rotate image if the height and width is not in the correct format
     * @param imagePath file path to decode
     * @param options BitmapFactory.Options
     * @return re-oriented Bitmap or null
     */
    public static Bitmap getRotatedBitmap(String imagePath, BitmapFactory.Options options)
    {
        Bitmap reqBitmap = null, rotatedBitmap = null;
        try
        {
            reqBitmap = BitmapFactory.decodeFile(imagePath, options);
            // EXIF orientations 3, 6 and 8 need 180, 90 and 270 degree clockwise turns. Every
            // other value, mirrored ones included, keeps the decoded bitmap.
            switch (getBitmapRotaion(imagePath))
            {
                case ExifInterface.ORIENTATION_ROTATE_180:
                {
                    rotatedBitmap = rotateBitmap(reqBitmap, 180);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_90:
                {
                    rotatedBitmap = rotateBitmap(reqBitmap, 90);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270:
                {
                    rotatedBitmap = rotateBitmap(reqBitmap, 270);
                    break;
                }
            }
            if (rotatedBitmap != null)
            {
                // On success rotateBitmap() has already recycled the source, so this second recycle
                // does nothing.
                reqBitmap.recycle();
                reqBitmap = rotatedBitmap;
            }
        }
        catch (Exception ex) {ex.printStackTrace();}
        // Null when the file cannot be decoded, because rotateBitmap also fails on a null source
        // and returns null.
        return reqBitmap;
    }
    /**
     * Find the Orientation of a bitmap
     * @param imagePath path of the image file
     * @return Orientation value
     */
    public static int getBitmapRotaion(String imagePath)
    {
        ExifInterface exifReader = null;
        // 1 is normal orientation, and it is the result whenever the file or the tag cannot be
        // read.
        int rotation = ExifInterface.ORIENTATION_NORMAL;
        try
        {
            final File bitmapFile = new File(imagePath);
            exifReader = new ExifInterface(bitmapFile.getAbsolutePath());
        }
        catch (Exception ex) { ex.printStackTrace(); }
        try { if (exifReader != null) rotation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); }
        catch (Exception ex){}
        return rotation;
    }

    /**
     * Rotate the bitmap as required
     * @param source Bitmap to rotate
     * @param angle rotation angle
     * @return rotated bitmap
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle)
    {
        Bitmap rotatedBitmap = null;
        try
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            // Recycled only after createBitmap succeeded. On failure the source stays usable and
            // null is returned.
            source.recycle();
        }
        catch (Exception ex) {ex.printStackTrace();}
        return rotatedBitmap;
    }

    /**
     * Create a temp image file in the external cache directory
     * @param context activity context
     * @return created temp file
     */
    private static File createImageFile(Context context) throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = context.getExternalCacheDir();
        // The directory can be null when external storage is unavailable, and createTempFile then
        // uses the default temporary directory. A random part goes between prefix and suffix, so
        // names made in the same second do not collide.
        return File.createTempFile(imageFileName,  /* prefix */ ".jpg",         /* suffix */ storageDir      /* directory */);
    }

    /**
     * Create a resized copy of an image in a temp file for intent calls
     * @param sContext activity context
     * @param imageUri Image to resize
     * @param fromFile true if the uri points to a file (deleted afterwards), else false if it is a content uri
     * @return Resized file, or null on failure
     */
    public static File getResizedFile(Context sContext, Uri imageUri, boolean fromFile)
    {
        File file = null, imageFile = null;
        Bitmap bitmap = null;
        boolean success = false;
        try
        {
            imageFile = createImageFile(sContext);
            if (fromFile) {
                file = new File(imageUri.getPath());
                bitmap = getBitmapFromFile(sContext, file.getAbsolutePath());
            }
            else
            {
                bitmap = getBitmapFromUri(sContext, imageUri);
                if(bitmap==null)
                {
                    // Used when no file path came from the DATA column. This bitmap is not
                    // orientation-corrected.
                    bitmap = MediaStore.Images.Media.getBitmap(sContext.getContentResolver(), imageUri);
                }
            }
            // If resizing fails, the whole decoded bitmap is saved instead. If nothing can be
            // written, the temp file is removed and null is returned.
            success = resizeBitmap(bitmap, imageFile, 576, 768);
            if (!success) success = saveBmpToFile(bitmap, imageFile, true);
            if (!success) { imageFile.delete(); return null; }
            // Only a file-path source is deleted, and only after a successful save.
            if (fromFile) file.delete();
            return imageFile;
        }
        catch (Exception ex) {ex.printStackTrace();}
        return null;
    }

    /**
     * Save a bitmap to a file
     * @param bitmap Bitmap to save
     * @param file file to save the bitmap to
     * @param recycle true if bitmap has to be recycled afrer the save operation, false otherwise
     * @return true if save is successfull, false otherwise
     */
    public static boolean saveBmpToFile(Bitmap bitmap, File file, boolean recycle)
    { return saveBmpToFile(bitmap, file, Bitmap.CompressFormat.JPEG, 90, recycle); }

    /**
     * Save a bitmap to a file
     * @param bitmap Bitmap to save
     * @param file file to save the bitmap to
     * @param compressFormat format to save the bitmap
     * @param quality quality of the bitmap
     * @param recycle true if bitmap has to be recycled afrer the save operation, false otherwise
     * @return true if save is successfull, false otherwise
     */
    public static boolean saveBmpToFile(Bitmap bitmap, File file, Bitmap.CompressFormat compressFormat, int quality, boolean recycle)
    {
        boolean success = false;
        try
        {
            if (bitmap != null)
            {
                OutputStream oS = new FileOutputStream(file);
                try
                {
                    bitmap.compress(compressFormat, quality, oS);
                    oS.flush();
                }
                finally { oS.close(); }
                if (recycle) bitmap.recycle();
                success = true;
            }
        } catch (Exception ex){ex.printStackTrace();}
        return success;
    }

    /**
     * resize a bitmap to the required sizes
     * @param bitmap Bitmap to resize
     * @param file file to save the resized bitmap
     * @param requiredWidth width required for the resized image
     * @param requiredHeight height required for the resized image
     * @return true if resize is successfull, false otherwise
     */
    public static boolean resizeBitmap(Bitmap bitmap, File file, int requiredWidth, int requiredHeight)
    {
        boolean success = false;
        try
        {
            // A 1152x2304 bitmap with a 576x768 target gives ratios 2 and 3, so requiredWidth
            // becomes 1152 * 768 / 2304 = 384 and the output is 384x768; a 1000x800 one gives
            // 576x460. When both sides are below their targets, false is returned with the input
            // still unrecycled.
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (width < requiredWidth && height < requiredHeight) return false;
            // Keep the aspect ratio by adjusting one of the required dimensions
            if ((float) width / requiredWidth < (float) height / requiredHeight) requiredWidth = width * requiredHeight / height;
            else requiredHeight = height * requiredWidth / width;
            float scaleWidth = ((float) requiredWidth) / width;
            float scaleHeight = ((float) requiredHeight) / height;
            // create a matrix for the manipulation
            Matrix matrix = new Matrix();
            // resize the bit map
            matrix.postScale(scaleWidth, scaleHeight);
            // recreate the new Bitmap
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
            success = saveBmpToFile(resizedBitmap, file, true);
            // From here on the caller's bitmap is recycled, so callers must not use it after this
            // method returns.
            if (!bitmap.isRecycled()) bitmap.recycle();         // Clear the space allocated previously
        }
        catch (Exception ex) { ex.printStackTrace(); }
        return success;
    }

    /**
     * Convert an uri object to a bitmap
     * @param context context to obtain the content resolver
     * @param uri source uri to fetch the bitmap from
     * @return decoded and orientation adjusted bitmap
     */
    private static Bitmap getBitmapFromUri(Context context, Uri uri)
    {
        Bitmap bitmap = null;
        try
        {
            String[] filePath = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, filePath, null, null, null);
            if (cursor == null)
                return null;
            // An empty result makes getString throw. The catch turns that into null, which sends
            // getResizedFile to its MediaStore fallback.
            String imagePath;
            try
            {
                cursor.moveToFirst();
                imagePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
            }
            finally { cursor.close(); }
            bitmap = getBitmapFromFile(context, imagePath);
        }
        catch (Exception ex){ ex.printStackTrace(); }
        return bitmap;
    }

    /**
     * Get bitmap from file by decoding and adjusting the bitmap orientation
     * @param context activity context to obtain the external cache directlory
     * @param imagePath source image path to fetch the bitmap from
     * @return decoded and orientation adjusted bitmap
     */
    private static Bitmap getBitmapFromFile(Context context, String imagePath)
    {
        ExifInterface exifReader;
        Bitmap bitmap = null;
        // If anything after the decode throws, the file is decoded again without rotation.
        try
        {
            // Decoded at full resolution with no sampling, unlike decodeSampledBitmapFromFile.
            bitmap = BitmapFactory.decodeFile(imagePath);
            Bitmap rotatedBitmap = null;
            int rotation = ExifInterface.ORIENTATION_NORMAL;
            try
            {
                final File bitmapFile = new File(imagePath);
                exifReader = new ExifInterface(bitmapFile.getAbsolutePath());
            }
            catch (IOException ioex) { exifReader = null; ioex.printStackTrace(); }
            if (exifReader != null) rotation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (rotation)
            {
                case ExifInterface.ORIENTATION_ROTATE_180:
                {
                    rotatedBitmap = rotateBitmap(bitmap, 180);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_90:
                {
                    rotatedBitmap = rotateBitmap(bitmap, 90);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270:
                {
                    rotatedBitmap = rotateBitmap(bitmap, 270);
                    break;
                }
            }
            if (rotatedBitmap != null)
            {
                if (!bitmap.isRecycled()) bitmap.recycle();
                bitmap = rotatedBitmap;
            }
        }
        catch (Exception ex) {ex.printStackTrace(); bitmap =  BitmapFactory.decodeFile(imagePath);}
        return bitmap;
    }

    /**
     * Worker task to load the bitmap onto an imageview
     */
    static class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap>
    {
        private final WeakReference<ImageView> imageViewReference;
        private final int mWidth, mHeight;
        public String bitmapPath = "";

        public BitmapWorkerTask(ImageView imageView, int reqWidth, int reqHeight)
        {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
            mWidth = reqWidth; mHeight = reqHeight;
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params)
        {
            // Set on the worker thread. cancelPotentialWork reads it to decide whether a request
            // is a duplicate.
            bitmapPath = params[0];
            Bitmap bitmap = getBitmapFromMemCache(bitmapPath);
            if (bitmap == null)
            {
                bitmap = decodeSampledBitmapFromFile(bitmapPath, mWidth, mHeight);
                addBitmapToMemoryCache(bitmapPath, bitmap);
            }
            return bitmap;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // A cancelled task never reaches this method. The view is gone when the weak reference
            // returns null.
            if (imageViewReference != null && bitmap != null)
            {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * It’s attached to an ImageView, so when the task completes, ImageView is set to display this Drawable
     */
    static class AsyncDrawable extends BitmapDrawable
    {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask)
        {
            super(res, bitmap);
            // Weak so that an attached drawable does not keep a finished task alive, which means
            // getBitmapWorkerTask can return null.
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask(){return bitmapWorkerTaskReference.get();}
    }
}
