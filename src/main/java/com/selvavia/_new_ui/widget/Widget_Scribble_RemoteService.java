/*
 * Supplies the widget's collection view with a factory that holds at most one record: the scribble
 * chosen for that widget ID. The factory takes the widget ID from the intent and opens the
 * database when it is built. onCreate and onDataSetChanged reload the record through
 * Widget_Scribble_Configure_Activity.getData, and getViewAt renders it as styled text.
 */
package main.java.com.selvavia._new_ui.widget;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.activities.common.Activity_DrawView;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;

public class Widget_Scribble_RemoteService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new Widget_Scribble_RemoteView(getApplicationContext(), intent);
    }

    public class Widget_Scribble_RemoteView implements RemoteViewsFactory {

        /**
         * Holds zero or one record after each refresh.
         */
        private ArrayList<ContentValues> scribbleList = new ArrayList<>();
        private Context mContext;
        private int appWidgetId;
        /**
         * Set in onCreate; until then refresh does nothing.
         */
        private boolean called = false;

        SQLiteDatabase Db;

        public Widget_Scribble_RemoteView(Context context, Intent intent) {
            mContext = context;
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            Db = ActivityEx.createDb(mContext);
        }

        @Override
        public int getCount() {

            return scribbleList.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews row = new RemoteViews(mContext.getPackageName(),
                    R.layout.ja_lv_widget_scribbles);
            // Lang is initialized before each string lookup, so the missing-data message can be
            // resolved.
            Lang.initialize(mContext.getApplicationContext());
            if (scribbleList.get(position) == null) {
                row.setTextViewText(R.id.text1, Lang.getString(this.mContext, R.string.msg_error_data_missing));
            } else {
                // The row text comes from Activity_DrawView.getSpansForText, using the record's
                // ID, the type "S" and its memo.
                row.setTextViewText(
                        R.id.text1,
                        Activity_DrawView.getSpansForText(mContext, Db, scribbleList.get(position).getAsInteger("ID"), "S", scribbleList.get(position).getAsString("MEMO"))
                );
            }
            return row;
        }

        @Override
        public void onCreate() {
            called = true;
            refresh();
        }

        @Override
        public void onDataSetChanged() {
            refresh();
        }

        public void refresh() {
            try {
                if (!called) return;
                if (scribbleList != null)
                    scribbleList.clear();
                // A null result from getData leaves this list empty, so getCount returns 0 and no
                // row is drawn.
                scribbleList = new ArrayList<>();
                // Any exception during the reload is ignored, leaving the list empty.
                ContentValues record = Widget_Scribble_Configure_Activity.getData(mContext, appWidgetId);
                if (record != null) scribbleList.add(record);
            } catch (Exception e) {
            }
        }

        @Override
        public void onDestroy() {
            scribbleList.clear();
        }


        @Override
        public long getItemId(int position) {
            // Position serves as the item ID, which is why hasStableIds returns false.
            return position;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }



    }//class
}//class
