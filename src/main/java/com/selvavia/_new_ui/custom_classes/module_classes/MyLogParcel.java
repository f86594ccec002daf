/*
 * Carries a MyLogs record and its attachment rows through a Parcel by flattening them into
 * Bundles: the record ID, the record bundle, an attachment count, then that many bundles.
 * writeToParcel reads from the wrapped MyLogs when there is one and otherwise re-emits the fields
 * the Parcel constructor read, so both must keep the same order. getMyLog rebuilds a MyLogs on a
 * given context and database from those fields. The two static converters turn every value into
 * text.
 */
package main.java.com.selvavia._new_ui.custom_classes.module_classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;

public class MyLogParcel implements Parcelable {

    /**
     * Set by the first constructor or by getMyLog; null after construction from a Parcel.
     */
    MyLogs mMyLog;

    /**
     * These four fields are filled only by the Parcel constructor.
     */
    int ID;
    Bundle record;
    int iAttachCount;
    ArrayList<Bundle> alAttachs;

    public MyLogParcel (MyLogs _mMyLog) {
        mMyLog = _mMyLog;
    }

    public MyLogParcel(Parcel in) {
        ID 			= in.readInt();
        record 		= in.readBundle();

        iAttachCount	= in.readInt();
        // The count read just before sizes the loop, and the bundles come back in the order
        // written.
        alAttachs 	= new ArrayList<Bundle>();
        for(int i = 0; i < iAttachCount; i++)
            alAttachs .add(in.readBundle());
    }

    public MyLogs getMyLog(Context ctx, SQLiteDatabase Db){

        // Always builds a new MyLogs and stores it in mMyLog, so later writes read from it.
        mMyLog 		= new MyLogs(ctx, Db);

        mMyLog .record .ID = ID ;
        mMyLog.record.set(record);

        // Any existing attachment list is emptied, so only the parcelled attachments remain.
        if(mMyLog.attachments.alAttachments == null)
            mMyLog .attachments.alAttachments = new ArrayList<ContentValues>();
        else
            mMyLog .attachments.alAttachments .clear();

        for(int i = 0; i < alAttachs .size(); i++)
            mMyLog .attachments .alAttachments .add(BundleToContentValues(alAttachs .get(i)));

        return mMyLog ;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if(mMyLog == null){ // read from a Parcel and not yet turned into a MyLogs
            dest.writeInt(ID);
            dest.writeBundle(record);
            dest.writeInt(alAttachs.size());
            for(int i = 0; i < alAttachs.size(); i++)
                dest.writeBundle(alAttachs.get(i));
            return;
        }
        // Same layout as the branch above, taken from the live MyLogs.
        dest.writeInt(mMyLog.record.ID);
        dest.writeBundle(mMyLog.record .get());

        dest.writeInt(mMyLog .attachments .alAttachments .size());
        for(int i = 0; i < mMyLog .attachments .alAttachments .size(); i++)
            dest.writeBundle(ContentValuesToBundle(mMyLog .attachments .alAttachments.get(i)));
    }

    /**
     * Android uses CREATOR to rebuild instances through the Parcel constructor.
     */
    public static final Creator<MyLogParcel> CREATOR = new Creator<MyLogParcel>() {
        @Override
        public MyLogParcel createFromParcel(Parcel in) {
            return new MyLogParcel(in);
        }

        @Override
        public MyLogParcel[] newArray(int size) {
            return new MyLogParcel[size];
        }
    };

    public static Bundle ContentValuesToBundle(ContentValues CV) {
        Bundle B 	= new Bundle();
        // getAsString converts each value to text, so an Integer comes back as a String.
        for (String key : CV.keySet())
            B.putString(key, CV.getAsString(key));
        return B;
    }

    /**
     * A null bundle value is kept as null; other values are stored as text.
     */
    public static ContentValues BundleToContentValues(Bundle B) {
        ContentValues CV 	= new ContentValues();
        for (String key : B.keySet())
            CV.put(key, B.get(key) == null ? null : String.valueOf(B.get(key)));
        return CV;
    }

}
