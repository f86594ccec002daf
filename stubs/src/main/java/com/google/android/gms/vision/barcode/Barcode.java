/*
 * Stands in for com.google.android.gms.vision.barcode.Barcode (play-services-vision, not served):
 * a Parcelable holder of a scanned code, with Google's constant values. Plain stand-in: no
 * network, no Play Services.
 */
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {
    // valueFormat values
    public static final int CONTACT_INFO = 1, EMAIL = 2, ISBN = 3, PHONE = 4, PRODUCT = 5, SMS = 6, TEXT = 7, URL = 8, WIFI = 9, GEO = 10, CALENDAR_EVENT = 11, DRIVER_LICENSE = 12;
    // format values
    public static final int DATA_MATRIX = 16, QR_CODE = 256;

    /**
     * The real Barcode also carries cornerPoints; this stub has no corner points.
     */
    public int format, valueFormat;
    public String rawValue, displayValue;
    public Email email;
    public Phone phone;
    public Sms sms;
    public WiFi wifi;
    public UrlBookmark url;
    public GeoPoint geoPoint;
    public CalendarEvent calendarEvent;
    public ContactInfo contactInfo;
    public DriverLicense driverLicense;

    /**
     * Each nested holder keeps a single field here, while the real holders carry more, such as an
     * email's subject and body or a Wi-Fi password.
     */
    public static class Email {
        public String address;
    }

    public static class Phone {
        public String number;
    }

    public static class Sms {
        public String message;
    }

    public static class WiFi {
        public String ssid;
    }

    public static class UrlBookmark {
        public String url;
    }

    public static class GeoPoint {
        public double lat, lng;
    }

    public static class CalendarEvent {
        public String description;
    }

    public static class ContactInfo {
        public String title;
    }

    public static class DriverLicense {
        public String licenseNumber;
    }

    public Barcode() {
    }

    public int describeContents() {
        return 0;
    }

    /** Each nested holder is written as a presence flag followed by its fields. */
    public void writeToParcel(Parcel p, int f) {
        // The parcel layout is this stub's own order of flags and fields, which createFromParcel
        // reads back in the same order; it is not the real Barcode's layout.
        p.writeInt(format);
        p.writeInt(valueFormat);
        p.writeString(rawValue);
        p.writeString(displayValue);
        writeString(p, email == null ? null : new String[]{email.address});
        writeString(p, phone == null ? null : new String[]{phone.number});
        writeString(p, sms == null ? null : new String[]{sms.message});
        writeString(p, wifi == null ? null : new String[]{wifi.ssid});
        writeString(p, url == null ? null : new String[]{url.url});
        p.writeInt(geoPoint == null ? 0 : 1);
        if (geoPoint != null) {
            p.writeDouble(geoPoint.lat);
            p.writeDouble(geoPoint.lng);
        }
        writeString(p, calendarEvent == null ? null : new String[]{calendarEvent.description});
        writeString(p, contactInfo == null ? null : new String[]{contactInfo.title});
        writeString(p, driverLicense == null ? null : new String[]{driverLicense.licenseNumber});
    }

    private static void writeString(Parcel p, String[] holder) {
        p.writeInt(holder == null ? 0 : 1);
        if (holder != null) p.writeString(holder[0]);
    }

    private static boolean present(Parcel p) {
        return p.readInt() != 0;
    }

    public static final Parcelable.Creator<Barcode> CREATOR = new Parcelable.Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel p) {
            Barcode b = new Barcode();
            b.format = p.readInt();
            b.valueFormat = p.readInt();
            b.rawValue = p.readString();
            b.displayValue = p.readString();
            if (present(p)) {
                b.email = new Email();
                b.email.address = p.readString();
            }
            if (present(p)) {
                b.phone = new Phone();
                b.phone.number = p.readString();
            }
            if (present(p)) {
                b.sms = new Sms();
                b.sms.message = p.readString();
            }
            if (present(p)) {
                b.wifi = new WiFi();
                b.wifi.ssid = p.readString();
            }
            if (present(p)) {
                b.url = new UrlBookmark();
                b.url.url = p.readString();
            }
            if (present(p)) {
                b.geoPoint = new GeoPoint();
                b.geoPoint.lat = p.readDouble();
                b.geoPoint.lng = p.readDouble();
            }
            if (present(p)) {
                b.calendarEvent = new CalendarEvent();
                b.calendarEvent.description = p.readString();
            }
            if (present(p)) {
                b.contactInfo = new ContactInfo();
                b.contactInfo.title = p.readString();
            }
            if (present(p)) {
                b.driverLicense = new DriverLicense();
                b.driverLicense.licenseNumber = p.readString();
            }
            return b;
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
