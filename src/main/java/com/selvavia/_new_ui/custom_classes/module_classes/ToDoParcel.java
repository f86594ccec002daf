package main.java.com.selvavia._new_ui.custom_classes.module_classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ToDoParcel implements android.os.Parcelable {
    ToDo mToDo;
    int ID;
    Bundle record;
    String reminder;
    int iAttachCount;
    ArrayList<Bundle> alAttachs;

    public ToDoParcel(ToDo mToDo){
        this.mToDo=mToDo;
    }

    public ToDo getToDo(Context context,SQLiteDatabase db){
        if(record==null) return mToDo; // made from a ToDo, not read from a Parcel
        mToDo=new ToDo(context,db);
        mToDo.ID=this.ID;
        mToDo.setRecord(BundleToContentValues(this.record));
        mToDo.reminder.setString(this.reminder);
        if(mToDo.attachments.alAttachments==null){
            mToDo.attachments.alAttachments=new ArrayList<>();
        }else{
            mToDo.attachments.alAttachments.clear();
        }
        for (int j = 0; j < this.alAttachs.size(); j++){
            mToDo.attachments.alAttachments.add(BundleToContentValues(this.alAttachs.get(j)));
        }
        return mToDo;
    }

    /**
     * The read order (ID, record, reminder, count, then one Bundle per attachment) must match both
     * branches of writeToParcel.
     */
    public ToDoParcel(Parcel in){
        this.ID=in.readInt();
        record = in.readBundle();
        this.reminder=in.readString();
        this.iAttachCount=in.readInt();
        this.alAttachs=new ArrayList<>();
        for (int i = 0; i < iAttachCount; i++) {
            alAttachs.add(in.readBundle());
        }
    }

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        if(mToDo==null){ // read from a Parcel and not yet turned into a ToDo
            dest.writeInt(this.ID);
            dest.writeBundle(this.record);
            dest.writeString(this.reminder);
            dest.writeInt(this.alAttachs.size());
            for (int j = 0; j < this.alAttachs.size(); j++) {
                dest.writeBundle(this.alAttachs.get(j));
            }
            return;
        }
        dest.writeInt(mToDo.ID);
        dest.writeBundle(ContentValuesToBundle(mToDo.record()));
        dest.writeString(mToDo.reminder.getString());
        dest.writeInt(mToDo.attachments.alAttachments.size());
        for (int j = 0; j < mToDo.attachments.alAttachments.size(); j++) {
            dest.writeBundle(ContentValuesToBundle(mToDo.attachments.alAttachments.get(j)));
        }
    }

    public static final android.os.Parcelable.Creator<ToDoParcel> CREATOR = new Parcelable.Creator<ToDoParcel>() {
        public ToDoParcel createFromParcel(Parcel p) {
            return new ToDoParcel(p);
        }

        public ToDoParcel[] newArray(int size) {
            return new ToDoParcel[size];
        }
    };

    /**
     * Every value is stored through getAsString, so numbers and booleans become text, and they
     * stay text after BundleToContentValues.
     */
    public static Bundle ContentValuesToBundle(ContentValues cv){
        Bundle b=new Bundle();
        for (String key : cv.keySet()) {
            b.putString(key,cv.getAsString(key));
        }
        return b;
    }

    public static ContentValues BundleToContentValues(Bundle b){
        ContentValues cv=new ContentValues();
        for (String key : b.keySet()) {
            // Null values are kept as null; other values are stored as text.
            Object v=b.get(key);
            cv.put(key,v==null?null:String.valueOf(v));
        }
        return cv;
    }
}
