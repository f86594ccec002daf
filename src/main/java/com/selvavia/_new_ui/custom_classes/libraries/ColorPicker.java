/*
 * Shows a dialog that lists colors from resource arrays, each row painted in its color with its
 * name and remark. Rows are Bundles keyed "C" (color int), "N" (name) and "R" (remark), built in
 * pickColor and read by the adapter. A remark is kept in Pref under "CPR_" plus the color int and
 * overrides the default from the remarks array. Tapping a row passes its color to the Listener.
 * The row's button opens an input dialog that stores a new remark and redraws the list.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.johnnysapp.R;

import java.util.ArrayList;

public class ColorPicker {
    public static void pickColor(Context context,Listener listener) {
        try {
            String[] remarks=context.getResources().getStringArray(R.array.pick_colors_remarks);
            String[] names=context.getResources().getStringArray(R.array.pick_colors_names);
            Pref pref=Pref.init(context);
            TypedArray colors=context.getResources().obtainTypedArray(R.array.pick_colors);
            final ArrayList<Bundle> data=new ArrayList<>();
            // names and remarks are read at the same index as colors, so each needs at least as
            // many entries; otherwise the exception is caught and no dialog is shown.
            for (int i=0;i<colors.length();i++) {
                int color=colors.getColor(i,0);
                Bundle bundle=new Bundle();
                bundle.putInt("C",color);
                bundle.putString("N",names[i]);
                // A stored remark wins over the resource default for the same color.
                bundle.putString("R",pref.getString("CPR_"+color,remarks[i]));
                data.add(bundle);
            }
            // Recycled only after every color has been copied into the Bundles.
            colors.recycle();
            final ArrayAdapterEx<Bundle> adapter=new ArrayAdapterEx<>(context,data);
            new AlertDialog.Builder(context)
                    .setTitle(R.string.pick_color)
                    .setAdapter(adapter,(dialog,position)->{if (listener!=null) listener.afterPick(data.get(position).getInt("C"));})
                    .setNegativeButton(R.string.action_cancel,null)
                    .setCancelable(true)
                    .show();
        }
        catch (Exception e) {e.printStackTrace();}
    }

    // Black or white, depending on the perceived brightness of the color
    public static int getContrastColor(int color) {
        // All terms are ints, so the division truncates. Red (255,0,0) gives 76245/1000 = 76, so
        // white; yellow (255,255,0) gives 225, so black.
        double y=(299*Color.red(color)+587*Color.green(color)+114*Color.blue(color))/1000;
        return y>=128 ? Color.BLACK:Color.WHITE;
    }

    public static int getInvertedColor(int color) {
        // Each channel is mirrored, e.g. (10,200,255) becomes (245,55,0); Color.rgb makes the
        // result fully opaque, dropping the input alpha.
        return Color.rgb(255-Color.red(color),255-Color.green(color),255-Color.blue(color));
    }


    private static class ArrayAdapterEx<T> extends ArrayAdapter {
        public ArrayAdapterEx(Context context,ArrayList<T> data) {
            super(context,R.layout.__lv_colorpicker,R.id.text1,data);
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent) {
            try {
                // A new row is inflated on each call rather than reusing convertView.
                View view=((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.__lv_colorpicker,parent,false);
                TextView text1=view.findViewById(R.id.text1);
                TextView text2=view.findViewById(R.id.text2);
                ImageView button1=view.findViewById(R.id.button1);
                int color=((Bundle)getItem(position)).getInt("C");
                text1.setText(((Bundle)getItem(position)).getString("N"));
                text2.setText(((Bundle)getItem(position)).getString("R"));
                text1.setTextColor(ColorPicker.getContrastColor(color));
                view.setBackgroundColor(color);
                text2.setTextColor(ColorPicker.getContrastColor(color));
                button1.setColorFilter(ColorPicker.getContrastColor(color));
                // The click handler captures this row's position to find which color's remark to
                // edit.
                button1.setOnClickListener(v->editRemark(position));
                return view;
            }
            catch (Exception e) {
                e.printStackTrace();
                // Falls back to ArrayAdapter's own rendering into R.id.text1.
                return super.getView(position,convertView,parent);
            }
        }

        private void editRemark(int position) {
            try {
                // Prefills the input with the stored remark only, so it is empty when the resource
                // default is showing.
                DialogInput.showString(getContext(),Pref.init(getContext()).getString("CPR_"+((Bundle)getItem(position)).getInt("C"),""),"Edit Remark",remark->{
                    try {
                        // The remark is saved, then written into the row's Bundle so the refresh
                        // shows it without rebuilding the data.
                        Pref.init(getContext()).setString("CPR_"+((Bundle)getItem(position)).getInt("C"),remark);
                        ((Bundle)getItem(position)).putString("R",remark);
                        notifyDataSetChanged();
                    }
                    catch (Exception e) {e.printStackTrace();}
                });
            }
            catch (Exception e) {e.printStackTrace();}
        }
    }


    public interface Listener {
        void afterPick(int color);
    }
}
