/*
 * Supplies click listeners and a Runnable for list rows whose data are ContentValues kept in an
 * adapter. OnOpenClick and OnShareClick read MEDIA_PATH from the row at a captured position and
 * pass it to Activity_Browse to open or share the file. TextPost and OnMoreClick work on a
 * collapsible memo: TextPost shows the expand icon only when the memo has more lines than the
 * limit, and OnMoreClick flips the row's BMORE flag between "T" and "F", setting the line limit
 * and icon rotation to match. The position is fixed when a listener is built, so a click acts on
 * whatever item sits at that index then.
 */
package main.java.com.selvavia._new_ui.custom_classes.module_classes;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class ExtraListeners {

    /**
     * The item is cast to ContentValues whatever T is; a failed cast or a position outside the
     * list is caught and logged, so the click does nothing.
     */
    public static class OnOpenClick<T> implements View.OnClickListener {
        private int position;
        private Context context;
        private RecyclerListAdapter<T> adapter;

        public OnOpenClick(Context context, int position, RecyclerListAdapter<T> adapter) {
            this.context = context;
            this.position = position;
            this.adapter = adapter;
        }

        @Override
        public void onClick(View view) {
            try {
                ContentValues oValue = (ContentValues) this.adapter.mItems.get(this.position);
                Activity_Browse.openAFile(context, oValue.getAsString("MEDIA_PATH"));
            } catch (Exception e) {
                Log.e("onClick", e.toString());
            }
        }

    }

    /**
     * Same lookup as OnOpenClick, but the path goes to the share action.
     */
    public static class OnShareClick<T> implements View.OnClickListener {
        private int position;
        private Context context;
        private RecyclerListAdapter<T> adapter;

        public OnShareClick(Context context, int position, RecyclerListAdapter<T> adapter) {
            this.context = context;
            this.position = position;
            this.adapter = adapter;
        }

        @Override
        public void onClick(View view) {
            try {
                ContentValues oValue = (ContentValues) this.adapter.mItems.get(this.position);
                Activity_Browse.shareAFile(context, oValue.getAsString("MEDIA_PATH"));
            } catch (Exception e) {
                Log.e("onClick", e.toString());
            }
        }

    }

    /**
     * Exactly one of the two adapters is set, by the constructor used; a null customAdapter means
     * the recycler adapter's mItems is read.
     */
    public static class OnMoreClick implements View.OnClickListener {
        private int position;
        private View item;
        private int lineCount = 0;
        private int memoID;
        private int imgID;
        private CustomAdapter customAdapter;
        private RecyclerListAdapter recyclerAdapter;

        public OnMoreClick(int position, View item, int lineCount, int memoID, int imgID, RecyclerListAdapter recyclerAdapter) {
            this.position = position;
            this.item = item;
            this.lineCount = lineCount;
            this.memoID = memoID;
            this.imgID = imgID;
            this.recyclerAdapter = recyclerAdapter;
        }

        /**
         * With this constructor the row is read from customAdapter.records instead of mItems.
         */
        public OnMoreClick(int position, View item, int lineCount, int memoID, int imgID, CustomAdapter customAdapter) {
            this.position = position;
            this.item = item;
            this.lineCount = lineCount;
            this.memoID = memoID;
            this.imgID = imgID;
            this.customAdapter = customAdapter;
        }

        // Toggles between the collapsed and the expanded memo text
        @Override
        public void onClick(View view) {
            final TextView oMemo = this.item.findViewById(this.memoID);
            final ImageView oIcon = this.item.findViewById(this.imgID);

            // A missing BMORE value counts as collapsed, since TextUtils.equals("T", null) is
            // false, so the first click expands.
            String expanded = (this.customAdapter == null ? ((ContentValues) this.recyclerAdapter.mItems.get(this.position)).getAsString("BMORE") : ((ContentValues) this.customAdapter.records.get(this.position)).getAsString("BMORE"));
            if (TextUtils.equals("T", expanded)) {
                // Collapsing restores the caller's line limit and the icon's unrotated position.
                oMemo.setMaxLines(this.lineCount);
                oIcon.setRotation(0.0f);
                if (this.customAdapter == null) {
                    ((ContentValues) this.recyclerAdapter.mItems.get(this.position)).put("BMORE", "F");
                } else {
                    ((ContentValues) this.customAdapter.records.get(this.position)).put("BMORE", "F");
                }
            } else {
                // Expanding lifts the limit to 100 lines and turns the icon 180 degrees; the flag
                // is stored in the row data, not in the view.
                oMemo.setMaxLines(100);
                oIcon.setRotation(180.0f);
                if (this.customAdapter == null) {
                    ((ContentValues) this.recyclerAdapter.mItems.get(this.position)).put("BMORE", "T");
                } else {
                    ((ContentValues) this.customAdapter.records.get(this.position)).put("BMORE", "T");
                }
            }
        }

    }

    /**
     * Decides whether the expand icon is needed for one row's memo.
     */
    public static class TextPost implements Runnable {
        private View item;
        private int lineCount;
        private int memoID;
        private int imgID;

        public TextPost(View item, int lineCount, int memoID, int imgID) {
            this.item = item;
            this.lineCount = lineCount;
            this.memoID = memoID;
            this.imgID = imgID;
        }

        @Override
        public void run() {
            final TextView oMemo = this.item.findViewById(this.memoID);
            final ImageView oIcon = this.item.findViewById(this.imgID);
            // getLineCount returns 0 before the TextView has been laid out, so running this
            // earlier hides the icon.
            oIcon.setVisibility(oMemo.getLineCount() > this.lineCount ? View.VISIBLE : View.GONE);
        }

    }


}
