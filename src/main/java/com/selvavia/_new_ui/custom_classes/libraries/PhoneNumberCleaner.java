/*
 * Normalises phone numbers into E.164 form and into WhatsApp IDs. format removes separators and
 * applies the country found by getCountryISO; whatsapp drops the leading plus, and whatsappNet
 * adds the @s.whatsapp.net suffix.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;

public class PhoneNumberCleaner {

    public static String whatsappNet(String no) {
        if (TextUtils.isEmpty(no)) {
            return "";
        }
        // remove the suffix if present
        no = no.replace("@s.whatsapp.net", "");
        no = whatsapp(no);
        no += "@s.whatsapp.net";
        return no;
    }

    public static String whatsapp(String no) {
        if (TextUtils.isEmpty(no)) {
            return "";
        }

        String formatted = format(no);
        // formatNumberToE164 gives null for a number it cannot parse, so the separator-stripped
        // input is used instead.
        no = formatted != null ? formatted : cleanup(no);
        if (no.startsWith("+")) {
            // remove plus from the number
            no = no.substring(1);
        }
        return no;
    }
    // remove spaces, brackets, - sign etc.
    private static String cleanup(String no) {
        if (TextUtils.isEmpty(no)) {
            return "";
        }

        final String[] chars = {" ", "(", ")", "-", "[", "]"};
        for (String c : chars) {
            if (no.contains(c)) {
                no = no.replace(c, "");
            }
        }

        return no;
    }

    /**
     * Takes the text before the first space as the country code, for example "+44 20 7946" gives
     * "+44"; empty input or input with no space gives "+91".
     */
    private static String cc(String no) {
        if (TextUtils.isEmpty(no)) {
            return "+91";
        }

        // get country code only
        if (no.contains(" ")) {
            no = no.split(" ")[0];
        } else {
            // default country code
            no = "+91";
        }
        return no;
    }


    // format nos
    public static String format(String no) {

        if (TextUtils.isEmpty(no)) {
            return "";
        }
        no = cleanup(no);
        // The country comes from the shared app context rather than a caller's context.
        no = PermissionManager.is21() ? PhoneNumberUtils.formatNumberToE164(no, getCountryISO(ActivityEx.appContext).toUpperCase()) : no;
        return no;
    }

    public static String getCountryISO(Context context) {
        try {

            String country = "";

            try {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                country = manager.getNetworkCountryIso();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The saved setting defaults to "IN-india" and the final fallback is "IN"; only the
            // part before a dash is kept, so "IN-india" becomes "IN" and a network value such as
            // "in" is uppercased to "IN".
            if (TextUtils.isEmpty(country)) {
                // failed to get system network country
                // load saved setting
                country = Pref.init(context).getString("DEVICE_COUNTRY", "IN-india");
            }

            if (TextUtils.isEmpty(country)) {
                // fall back to default
                country = "IN";
            }

            country = country.contains("-") ? country.split("-")[0] : country;
            return country.toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
            return "IN";
        }
    }
}
