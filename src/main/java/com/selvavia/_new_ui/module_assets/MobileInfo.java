/*
 * Builds a readable description of the current device once, in the constructor, and exposes it
 * through the public name, brand and description fields. getDetails gathers its data from several
 * sources. CPU name and speed come from /proc/cpuinfo and the cpufreq sysfs files, read through
 * shell commands that exec runs. RAM comes from ActivityManager, storage size from StatFs, battery
 * capacity from Receiver_BatteryInfo, and device IDs from TelephonyManager. Each helper catches
 * its own errors and returns "" or 0. getDetails leaves out the RAM, storage and battery lines
 * when their value is not positive.
 */
package main.java.com.selvavia._new_ui.module_assets;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_BatteryInfo;

public class MobileInfo {

    public String mName = "";
    public String mBrand = "";
    public String mDesc = ""; // A complete description of the device
    final Context mContext;

    public MobileInfo(Context context) {
        mContext = context;
        getDetails();
    }

    /**
     * Clears the three fields first. If an exception escapes partway through, mDesc keeps only the
     * lines added before it, and the outer catch discards the error.
     */
    private void getDetails() {
        mName = "";
        mBrand = "";
        mDesc = "";

        try {
            String proc = readCPUName();
            String speed = readCPUSpeed();
            String osName = "";
            long memory = getRAM();
            long userStorage = getStorage();
            Receiver_BatteryInfo.BatteryInformation batteryInfo = Receiver_BatteryInfo.BatteryInformation.get(mContext);

            // Android Version
            try {
                Field[] fields = Build.VERSION_CODES.class.getFields();
                // Picks a codename by its position in the reflected VERSION_CODES fields. The
                // index is SDK_INT + 1 when the array is long enough, otherwise SDK_INT. An
                // out-of-range index is caught and leaves osName as "".
                osName = fields[Build.VERSION.SDK_INT + (fields.length > Build.VERSION.SDK_INT + 1 ? 1 : 0)].getName();
                // Turns the codename into words. For example, "JELLY_BEAN_MR2" becomes "JELLY BEAN
                // MR2", the MR2 check below strips it to "JELLY BEAN ", and trim plus " - " gives
                // "JELLY BEAN - ". replace removes every occurrence of the suffix text, not only
                // the trailing one.
                osName = osName.replace("_", " ");
                if (osName.endsWith("MR3")) osName = osName.replace("MR3", "");
                if (osName.endsWith("MR2")) osName = osName.replace("MR2", "");
                if (osName.endsWith("MR1")) osName = osName.replace("MR1", "");
                if (osName.endsWith("MR")) osName = osName.replace("MR", "");
                osName = osName.trim() + " - ";
            } catch (Exception ex) {
            }


            // Mobile Model
            mName = Build.MODEL;

            // Manufacturer
            mBrand = Build.MANUFACTURER + (("".equals(Build.BRAND) || Build.BRAND.equalsIgnoreCase(Build.MANUFACTURER)) ? "" : " (" + Build.BRAND + ")");

            // Version Tag and CPU
            mDesc += "" + mName + " - " + mBrand + "\n";
            // osName is either "" or "NAME - ", giving for example "OS: KITKAT - 4.4.2 (19)".
            mDesc += "OS: " + osName + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")\n";
            // Puts ". " after the CPU name only when there is one. This gives, for example,
            // "Processor: X[Y]. 1.80 GHz", or just the speed, or an empty value when both are "".
            mDesc += "Processor: " + (proc.equals("") ? "" : (proc + ". ")) + speed + "\n";
            mDesc += "Board: " + Build.BOARD + "\n";

            // Memory
            mDesc += (memory > 0 ? ("RAM: " + memory + " MB\n") : "");
            // Whole gigabytes only, because getStorage truncates; a volume under 1 GB reads as 0
            // and the line is skipped.
            mDesc += (userStorage > 0 ? ("User Storage: " + userStorage + " GB \n") : "");
            mDesc += (batteryInfo.capacity > 0 ? ("Battery: " + batteryInfo.capacity + "mAh \n") : "");

            // Phone ID
            mDesc += "IMEI: " + getIMEI() + " \n";

        } catch (Exception ex) {
        }
    }

    /**
     * Combines the "Processor" value with the "Hardware" value in brackets, e.g. "A" and "B" give
     * "A[B]". When a key yields nothing, it tries "model name" or "vendor_id" instead. Returns ""
     * if nothing is found.
     */
    private String readCPUName() {
        String detail = "";
        try {
            String cpu = readProp("Processor", "-e'Processor.*:'");
            String hardware = readProp("Hardware", "-e'Hardware.*:'");

            if (cpu.equals("")) cpu = readProp("model name", "-e'model name.*:'");
            if (hardware.equals("")) hardware = readProp("vendor_id", "-e'vendor_id.*:'");

            detail += cpu;
            detail += (hardware.equals("") ? "" : "[" + hardware + "]");
        } catch (Exception ex) {
        }
        return detail;
    }

    /**
     * Pipes the cpuinfo text through grep with the caller's -e pattern. It keeps only the first
     * matching line, then removes every occurrence of the key name and every colon. For example,
     * "Hardware\t: Foo" becomes "Foo". Any failure, or no match, yields "".
     */
    private String readProp(String prop, String filter) {
        try {
            String text = "";
            text = exec(new String[]{"/system/bin/sh", "-c", "/system/bin/cat proc/cpuinfo | /system/bin/grep " + filter});
            if (text.contains("\n"))
                text = text.trim().split("\n")[0].trim();
            if (text.contains(prop))
                text = text.replace(prop, "");
            if (text.contains(":"))
                text = text.replace(":", "");
            return text.trim();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * cpuinfo_max_freq is in kHz, so dividing by 1,000,000 gives GHz: 1800000 becomes "1.80 GHz".
     * cpu0 is tried first. The cpu1 branch runs only when cpu0 throws, for example when empty
     * output makes parseDouble fail. That branch can add cpu4's speed, giving "1.80 GHz + 2.40
     * GHz". If no sysfs value is positive, it falls back to /proc/cpuinfo, and it returns "" when
     * every source fails.
     */
    private String readCPUSpeed() {
        double speed = 0.0;
        try {
            speed = Double.parseDouble(
                    exec(new String[]{"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"}).trim()
            ) / 1000000.0;
            if (speed > 0.0) {
                return String.format("%.2f GHz", speed);
            }
        } catch (Exception ex) {
            try {
                speed = Double.parseDouble(
                        exec(new String[]{"/system/bin/cat", "/sys/devices/system/cpu/cpu1/cpufreq/cpuinfo_max_freq"}).trim()
                ) / 1000000.0;
                if (speed > 0.0) {
                    String cpu4SpeedText;
                    String cpu4FreqText = exec(new String[]{"/system/bin/cat", "/sys/devices/system/cpu/cpu4/cpufreq/cpuinfo_max_freq"});
                    cpu4SpeedText = "";
                    if (!"".equals(cpu4FreqText)) {
                        Double cpu4Speed = Double.parseDouble(cpu4FreqText.trim()) / 1000000.0;
                        cpu4SpeedText = " + " + String.format("%.2f GHz", cpu4Speed);
                    }
                    return String.format("%.2f GHz", speed) + cpu4SpeedText;
                }
            } catch (Exception ex1) {
                // Resets speed so the /proc/cpuinfo fallback below runs. This also covers a parse
                // failure on cpu4 after cpu1 had already read a positive value.
                speed = 0.0;
            }
        }

        // Reached when cpu0 parsed to zero or less, or when both sysfs attempts failed.
        if (speed == 0.0) {
            // Read /proc/cpuinfo
            try {
                String speedText = readProp("cpu MHz", "-e'cpu MHz.*:'");
                if (speedText.equals("")) {
                    speedText = readProp("cpu GHz", "-e'cpu GHz.*:'");
                    speed = Double.parseDouble(speedText.trim());
                    if (speed > 0.0) {
                        return String.format("%.2f GHz", speed);
                    }
                } else {
                    // "cpu MHz" values are in MHz, so 2400.0 / 1000 gives "2.40 GHz". A "cpu GHz"
                    // value, used above, is taken as-is.
                    speed = Double.parseDouble(speedText.trim()) / 1000.0;
                    if (speed > 0.0) {
                        return String.format("%.2f GHz", speed);
                    }
                }
            } catch (Exception ex) {
            }
        }

        return "";
    }

    /**
     * totalMem is in bytes, so dividing by 1048576 gives whole MB, e.g. 3221225472 gives 3072.
     * Returns 0 on any failure, which getDetails treats as unknown.
     */
    private long getRAM() {
        try {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
            return memoryInfo.totalMem / 1048576L;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private long getStorage() {
        try {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Casts both factors to long before multiplying so the byte total does not overflow
            // int. Dividing by 1024^3 truncates to whole GB.
            return ((long) statFs.getBlockSize()) * ((long) statFs.getBlockCount()) / (1024 * 1024 * 1024);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Reads the IDs for slots 0 and 1. When PermissionManager.is23() is true it calls
     * getDeviceId(int) directly; otherwise it finds getDeviceId(int) through reflection. If that
     * throws, it logs the error and retries once, using the single-slot getDeviceId() on the
     * non-is23 path. The result always ends with a newline.
     */
    private String getIMEI() {
        String imei = "";
        String imei2 = "";

        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            //noinspection ConstantConditions
            if (PermissionManager.is23()) {
                imei = telephonyManager.getDeviceId(0);
                imei2 = telephonyManager.getDeviceId(1);
            } else {
                Class<?> tmClz = Class.forName(telephonyManager.getClass().getName());
                Method mGetDeviceId = tmClz.getMethod("getDeviceId", int.class);

                imei = (String) mGetDeviceId.invoke(telephonyManager, new Object[]{0});

                imei2 = (String) mGetDeviceId.invoke(telephonyManager, new Object[]{1});
            }
        } catch (Exception ex) {
            Log.e("error", ex.toString());
            // try 2
            try {
                TelephonyManager telephonyManager2 = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                //noinspection ConstantConditions
                if (PermissionManager.is23()) {
                    imei = telephonyManager2.getDeviceId(0);
                    imei2 = telephonyManager2.getDeviceId(1);
                } else {
                    imei = telephonyManager2.getDeviceId();
                    imei2 = "";
                }
            } catch (Exception e) {
                Log.e("error", e.toString());
            }
        }

        String ret = "";
        // Formatting cases: both empty gives "-nil-"; identical IDs give a single line; one empty
        // gives only the other; two different IDs give "1: a" and "2: b" on separate lines.
        if (TextUtils.isEmpty(imei) && TextUtils.isEmpty(imei2))
            ret += "-nil-\n";
        else if (TextUtils.equals(imei, imei2))
            ret += imei + "\n";
        else if (TextUtils.isEmpty(imei) || TextUtils.isEmpty(imei2)) {
            ret += (TextUtils.isEmpty(imei) ? "" : imei + "\n");
            ret += (TextUtils.isEmpty(imei2) ? "" : imei2 + "\n");
        } else {
            ret += "1: " + imei + "\n";
            ret += "2: " + imei2 + "\n";
        }

        return ret;
    }

    // Runs the command and returns its trimmed standard output
    private String exec(String command[]) {
        java.lang.Process p = null;
        InputStream inputstream = null;
        String output = "";
        int read;
        try {
            p = new ProcessBuilder(command).start();
            inputstream = p.getInputStream();

            byte[] buffer = new byte[1024];
            // Appends only the first read bytes of each 1024-byte chunk, so leftover bytes from an
            // earlier, longer read are never added. Each chunk is decoded separately with the
            // default charset. Only standard output is collected.
            while ((read = inputstream.read(buffer)) != -1) {
                System.out.println(new String(buffer));
                output = output + new String(buffer, 0, read);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputstream != null)
                    inputstream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs in finally, so the process is destroyed even when reading fails. Whatever
            // output was gathered before an IOException is still returned.
            if (p != null)
                p.destroy();
        }

        return output.trim();
    }

}
