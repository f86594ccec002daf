/*
 * Binds media picker entries, each a ContentValues map, into fixed-size grid tiles for a
 * fast-scroll RecyclerView adapter, and handles taps and long presses on them. onBindView fills
 * each tile from the item map. For type 2 entries it fetches missing album art and artist names
 * from MediaStore and writes them back into the map, so later binds skip the query; other entries
 * get a file-type icon and then a generated thumbnail. onClick opens an album group, toggles
 * selection, or saves the scroll offset and starts the media entry screen. Clicks read the
 * position back from the view tag and index the fragment's alItems list with it, while binding
 * reads adapter.mItems.
 */
package main.java.com.selvavia._new_ui.module_media.Picker;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.lang.ref.WeakReference;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_media.Activity_Media_Entry;

public class BinderItems implements RecyclerListAdapter.Binder {
    /**
     * The context is held weakly, and each helper reads it at the moment of use.
     */
    private final WeakReference<Context> mReference;
    private final boolean mAlbumMode;
    private final Fragment_Media_Wizzard mFragment;
    /**
     * The fragment must already be hosted by an Activity_Media_Entry_Wizzard when this binder is
     * built, otherwise the cast in the constructor throws.
     */
    private final Activity_Media_Entry_Wizzard mActivity;

    public BinderItems(Context context, Fragment_Media_Wizzard fragment, boolean albumMode) {
        mReference = new WeakReference<>(context);
        mAlbumMode = albumMode;
        mFragment = fragment;
        mActivity = ((Activity_Media_Entry_Wizzard) fragment.getActivity());
    }

    @Override
    public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder,
                           int pos) {
        // Any failure while binding, such as a missing key unboxed to a primitive, is only logged
        // and leaves the tile partly filled. The string position stored in the tag is what the
        // click handlers parse back.
        try {
            //set some default state
            holder.mItemView.setTag(String.valueOf(pos));
            holder.mItemView.setPadding(2, 2, 2, 2);
            ViewGroup.LayoutParams params = holder.mItemView.getLayoutParams();
            // Every tile gets the same static width and height from the fragment, whatever its
            // content.
            params.height = Fragment_Media_Wizzard.iHeight;
            params.width = Fragment_Media_Wizzard.iWidth;
            holder.mItemView.setLayoutParams(params);

            //get item elements
            ImageView imgTypeIcon = holder.mItemView.findViewById(R.id.imgTypeIcon_GV);
            ImageButton imgViewMedia = holder.mItemView.findViewById(R.id.imgViewMedia_GV);
            ImageView imgSelected = holder.mItemView.findViewById(R.id.imgTypeIconSel_GV);
            ImageView imgPlay = holder.mItemView.findViewById(R.id.imgVideoMarker_GV);
            TextView tvItemName = holder.mItemView.findViewById(R.id.tvItemName_GV);
            TextView tvItemDesc = holder.mItemView.findViewById(R.id.tvItemDesc_GV);
            LinearLayout llTextInfo = holder.mItemView.findViewById(R.id.llTextInfo);
            TextView tvMoreInfo = holder.mItemView.findViewById(R.id.tvMoreInfo);

            //set default visibility
            tvMoreInfo.setVisibility(View.GONE);
            llTextInfo.setVisibility(View.VISIBLE);

            //obtain item values
            ContentValues item = (ContentValues) adapter.mItems.get(pos);

            //play button
            imgPlay.setVisibility(item.getAsString("type").equals("1") ? View.VISIBLE : View.GONE);

            //set visual elements
            tvItemName.setText(item.getAsString("name"));   //name
            tvItemDesc.setText(item.getAsString("description"));    //description

            //view media
            imgViewMedia.setVisibility(View.VISIBLE);
            imgViewMedia.setTag(String.valueOf(pos));
            // Type 0 gets the gallery icon and any other type the play icon; a missing "type" key
            // unboxes to null and throws into the catch below.
            if (item.getAsInteger("type") == 0) {
                imgViewMedia.setImageResource(android.R.drawable.ic_menu_gallery);
            } else {
                imgViewMedia.setImageResource(android.R.drawable.ic_media_play);
            }
            // The listener reads the position from the button's own tag rather than capturing it,
            // so a recycled view reports its current binding.
            imgViewMedia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //get item
                    int pos = Integer.parseInt(v.getTag().toString());
                    mFragment.performSelection(true, pos);
                }
            });

            if (item.getAsInteger("type") == 2) {
                //define thumb
                String thumb = item.getAsString("thumbnail");
                // Album art is looked up only when the item has no thumbnail. For example, with
                // thumbnail "" and album_id "12", MediaStore is asked for album 12's art; a
                // non-empty result is then cached into the item so the next bind takes the direct
                // path.
                String album_thumb = thumb.equals("") ? getAlbumThumb(item.getAsString("album_id")) : thumb;

                if (!album_thumb.equals("")) {
                    if (thumb.equals("")) {
                        item.put("thumbnail", album_thumb);
                    }
                    //set thumb
                    Glide.with(mReference.get())
                            .load(album_thumb)
                            .into(imgTypeIcon);
                } else {
                    //set drawable
                    imgTypeIcon.setImageResource(R.drawable.type_music);
                }

                //set artist name
                String description = item.getAsString("description");
                // An empty description is replaced by the artist name from MediaStore, and the
                // value is stored back in the item either way.
                if (description.equals("")) {
                    description = getArtistName(item.getAsString("artist_id"));
                }
                item.put("description", description);
                tvItemDesc.setText(description);    //description
            } else {
                //set thumbnail
                setFileThumb(item, imgTypeIcon);
            }

            // Blank text hides the description row, so "  " counts as empty.
            if (tvItemDesc.getText().toString().trim().equals("")) {
                tvItemDesc.setVisibility(View.GONE);
            } else {
                tvItemDesc.setVisibility(View.VISIBLE);
            }

            //selected status
            imgSelected.setVisibility(item.getAsBoolean("selected") ? View.VISIBLE : View.GONE);

            //album specifics
            if (mAlbumMode && item.containsKey("more_info")) {
                // Group tiles show only a count badge, e.g. more_info "5" shows "+5", and hide the
                // button, text panel, play marker and selection mark.
                tvMoreInfo.setText("+" + item.getAsString("more_info"));
                tvMoreInfo.setVisibility(View.VISIBLE);
                imgViewMedia.setVisibility(View.GONE);  //view media
                llTextInfo.setVisibility(View.GONE);
                imgPlay.setVisibility(View.GONE);  //play button
                imgSelected.setVisibility(View.GONE);
            }

            // This runs after the album block, so it decides the final visibility of the info
            // panel and keeps the GONE set above for group tiles.
            llTextInfo.setVisibility(item.getAsString("type").equals("0") || (mAlbumMode && item.containsKey("more_info")) ? View.GONE : View.VISIBLE);   //conditionally show info panel
        } catch (final Exception e) {
            Log.e("onBindView", e.toString());
        }
    }

    @Override
    public void onClick(RecyclerListAdapter adapter, View v, int position) {
        // The tag is parsed outside the try, so a missing or non-numeric tag is not caught here.
        int pos = Integer.parseInt(v.getTag().toString());
        try {
            // Tapping a group tile leaves album mode, records the tile's group_id as the chosen
            // album and has the fragment rebuild its lists.
            if (mFragment.alItems.get(pos).containsKey("more_info")) {
                mFragment.albumMode = false;
                mFragment.selectedAlbumID = mFragment.alItems.get(pos).getAsString("group_id");
                mFragment.prepareLists();
            } else {
                // A visible select-none button is taken as meaning selection is active, so a tap
                // toggles the item instead of opening it.
                if (mActivity.btnSelectNone.getVisibility() == View.VISIBLE) {
                    selectItem(pos, position);
                } else {
                    // Only the offset for the current mode is updated: in album mode albumScroll
                    // takes the live offset, otherwise itemScroll does, and the other value is
                    // kept.
                    mFragment.albumScroll = mFragment.albumMode ? mFragment.rvItems.computeVerticalScrollOffset() : mFragment.albumScroll;
                    mFragment.itemScroll = mFragment.albumMode ? mFragment.itemScroll : mFragment.rvItems.computeVerticalScrollOffset();

                    Intent intent = new Intent(mActivity, Activity_Media_Entry.class);
                    intent.putExtra("ID", mFragment.alItems.get(pos).getAsInteger("media_id"));
                    intent.putExtra("FORCE", true);
                    intent.putExtra("FORCE_KEYWORD", true);
                    intent.putExtra("MEDIA_NAME", mFragment.alItems.get(pos).getAsString("name"));
                    intent.putExtra(Intent.EXTRA_TEXT, mFragment.alItems.get(pos).getAsString("path"));
                    // The result comes back to the fragment's activity under request code 1.
                    mFragment.getActivity().startActivityForResult(intent, 1);
                }
            }
        } catch (final Exception e) {
            Log.e("onClick", e.toString());
        }
    }

    @Override
    public boolean onLongClick(RecyclerListAdapter adapter, View v, int position) {
        int pos = Integer.parseInt(v.getTag().toString());
        // Long presses on group tiles are ignored. Both paths return false, so the event is never
        // reported as consumed.
        if (mFragment.alItems.get(pos).containsKey("more_info")) {
            return false;
        }
        selectItem(pos, position);
        return false;
    }

    /**
     * pos indexes the fragment's alItems list, while position is the adapter position used for the
     * change notification. The Boolean flag is inverted, the row is rebound, and the selection
     * summary is refreshed.
     */
    public void selectItem(int pos, int position) {
        //toggle status in list
        mFragment.alItems.get(pos).put("selected", !mFragment.alItems.get(pos).getAsBoolean("selected"));

        //notify changed item
        mFragment.raItems.notifyItemChanged(position);

        //update statuses
        mFragment.refreshSelectionInfo();
    }

    /**
     * Returning false here and in onItemDismiss disables drag reordering and swipe removal.
     */
    @Override
    public boolean onItemMove(RecyclerListAdapter adapter, int from, int to) {
        return false;
    }

    @Override
    public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
        return false;
    }

    private String getAlbumThumb(String id_album) {
        return getAlbumThumb(mReference.get(), id_album);
    }

    /**
     * Looks up the album by _ID and returns the ALBUM_ART column of the first row. It returns ""
     * when there is no row, the column is null, or any exception occurs, and the cursor is closed
     * in the finally block on every path.
     */
    public static String getAlbumThumb(Context context, String id_album) {
        String thumb = "";
        try {
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Albums._ID + "=?", new String[]{id_album}, null);
            try {
                if (cursor != null) {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        thumb = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART));
                        if (thumb == null) {
                            thumb = "";
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e("getAlbumThumb", e.toString());
            thumb = "";
        }
        return thumb;
    }

    private String getArtistName(String id_artist) {
        return getArtistName(mReference.get(), id_artist);
    }

    /**
     * Works like getAlbumThumb but against the artists table, returning the first row's ARTIST
     * value or "" on no row, a null value or any error.
     */
    public static String getArtistName(Context context, String id_artist) {
        String artist = "";
        try {
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Artists._ID + "=?", new String[]{id_artist}, null);
            try {
                if (cursor != null) {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.ArtistColumns.ARTIST));
                        if (artist == null) {
                            artist = "";
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e("getArtistName", e.toString());
            artist = "";
        }
        return artist;
    }

    private void setFileThumb(ContentValues item, ImageView imgTypeIcon) {
        setFileThumb(mReference.get(), item, imgTypeIcon);
    }

    /**
     * First sets an icon chosen from the extension of the path in "thumbnail", so the tile shows
     * something before generation finishes. It then requests a square bitmap of iThumbSize keyed
     * by the item "id".
     */
    public static void setFileThumb(Context context, ContentValues item, ImageView imgTypeIcon) {
        try {
            if (imgTypeIcon != null) {
                imgTypeIcon.setImageResource(Activity_Browse.getIconFromExt(Activity_Browse.getFileExt(item.getAsString("thumbnail"))));    //set thumbnail
            }

            Bitmap bmp = Activity_Browse.getOrGenerateThumbnail(context, item.getAsString("thumbnail"), item.getAsInteger("id"), Fragment_Media_Wizzard.iThumbSize, Fragment_Media_Wizzard.iThumbSize);
            // A null bitmap shows the broken-picture drawable only for type 0; other types keep
            // their extension icon.
            if (bmp == null) {
                if (imgTypeIcon != null && item.getAsInteger("type") == 0) {
                    imgTypeIcon.setImageResource(R.drawable.type_picture_broken);   //image type invalid
                }
            } else {
                // With no target view the bitmap is not displayed and is recycled right away.
                if (imgTypeIcon == null) {
                    bmp.recycle();  //free up memory
                } else {
                    Glide.with(context)
                            .load(bmp)
                            .into(imgTypeIcon);
                }
            }
        } catch (final Exception e) {
            // Errors from icon lookup or thumbnail generation are logged, and the view keeps
            // whatever image it had last.
            Log.e("setFileThumb", e.toString());
        }
    }
}
