/*
 * Small image helpers. setLetterTile fills an ImageView with a generated letter tile or a fallback
 * icon. saveThumbnail decodes an image file, crops it to a thumbnail and hands it to saveBitmap,
 * which writes a PNG and returns the saved path or "" on failure. saveBitmap recycles the bitmap
 * it writes and saveThumbnail recycles the source it decodes, so neither bitmap is usable
 * afterwards.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.widget.ImageView;

import com.johnnysapp.R;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtils {
    /**
     * The formatted phone, or the name when there is no phone, goes to LetterTileProvider along
     * with the name. A null tile falls back to the contacts icon, and any exception leaves the
     * view unchanged.
     */
    public static void setLetterTile(Context context, ImageView pic, String name, String phone) {
        try {
            if (TextUtils.isEmpty(phone)) phone = name;
            else phone = PhoneNumberCleaner.format(phone);
            // The tile is square and sized in pixels by the letter_tile_size dimension.
            int size = context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
            Bitmap letterTile = new LetterTileProvider(context).getLetterTile(name, phone, size, size);
            if (letterTile == null) {
                pic.setImageResource(R.drawable.__module_contacts_white_72dp);
            } else {
                pic.setImageDrawable(new BitmapDrawable(context.getResources(), letterTile));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null bitmap returns "" without creating the file. Once compress returns, the bitmap is
     * recycled whether or not it succeeded, so callers must not draw it afterwards.
     */
    public static String saveBitmap(Bitmap bitmap, File file) {
        try {
            if (bitmap == null) return "";
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            boolean saved;
            try {
                saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            } finally {
                fileOutputStream.close();
            }
            bitmap.recycle();
            return saved ? file.getPath() : "";
        } catch (Exception e) {
            Log.e("saveBitmap", e.toString());
            return "";
        }
    }

    /**
     * ThumbnailUtils scales and center-crops to width x height. An unreadable source decodes to
     * null, and the exception that follows is logged and returns "".
     */
    public static String saveThumbnail(String src, File thumbPath, int width, int height) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(src);
            Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, width, height);
            bitmap.recycle();
            return saveBitmap(thumb, thumbPath);
        } catch (Exception e) {
            Log.e("saveThumbnail", e.toString());
            return "";
        }
    }
}
