package net.zalvovan.crash.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

/**
 * Device figures, the reporter's clock, gzip and small byte helpers.
 */
class DeviceInfo {
    private static final long MB = 1024L * 1024L;

    /**
     * Wall-clock time (server time once synced) and the System.nanoTime() read at the same moment.
     */
    private static volatile long startMillis = System.currentTimeMillis();
    private static volatile long startNanos = System.nanoTime();

    private DeviceInfo() {
    }

    /**
     * Anchors the clock: serverMillis is the time at nanoTime. Used with the Date header of the
     * config reply, so report times follow the server's clock.
     */
    static void setStartTimes(long serverMillis, long nanoTime) {
        startNanos = nanoTime;
        startMillis = serverMillis;
    }

    /**
     * Current time in milliseconds on the synced clock.
     */
    static long getElapsedTime() {
        return startMillis + (System.nanoTime() - startNanos) / 1000000L;
    }

    static byte[] gzipBytes(byte[] data) {
        if (data == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        } catch (IOException e) {
            CrashLogger.logError("Error to gzip : " + e.getMessage());
            return new byte[0];
        }
        return out.toByteArray();
    }

    static byte[] gzipString(String text) {
        return gzipBytes(text != null ? text.getBytes(StandardCharsets.UTF_8) : null);
    }

    static String getCpuAbi() {
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null && abis.length > 0 ? abis[0] : "";
    }

    /**
     * True when an su binary is found in one of the usual places.
     */
    static boolean isRooted() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The default time zone's current offset from UTC, for example "+09:00".
     */
    static String getTimezoneOffset() {
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        offsetMinutes = Math.abs(offsetMinutes);
        return String.format("%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
    }

    /**
     * Null when the package cannot be read.
     */
    static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    /**
     * MD5 (hex) of each native library of the app, by file name.
     */
    static Map<String, String> collectLibraryHashes(Context context) {
        Map<String, String> hashes = new LinkedHashMap<>();
        String libDir = context.getApplicationInfo() != null ? context.getApplicationInfo().nativeLibraryDir : null;
        File[] libs = TextUtils.isEmpty(libDir) ? null : new File(libDir).listFiles();
        if (libs == null) {
            return hashes;
        }
        for (File lib : libs) {
            if (!lib.getName().endsWith(".so")) {
                continue;
            }
            byte[] data = CrashFileUtils.readFile(lib);
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(data);
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    hex.append(String.format("%02x", b));
                }
                hashes.put(lib.getName(), hex.toString());
            } catch (NoSuchAlgorithmException e) {
                return hashes;
            }
        }
        return hashes;
    }

    /**
     * True for names like "123.so" or "lib123.so".
     */
    static boolean isNumericSoName(String soName) {
        if (TextUtils.isEmpty(soName)) {
            return false;
        }
        String name = soName.endsWith(".so") ? soName.substring(0, soName.length() - 3) : soName;
        if (name.startsWith("lib")) {
            name = name.substring(3);
        }
        return name.matches("\\d+");
    }

    /**
     * The file's bytes (empty when it cannot be read); the file is deleted.
     */
    static byte[] readAndDeleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return new byte[0];
        }
        File file = new File(path);
        byte[] data = CrashFileUtils.readFile(file);
        file.delete();
        return data;
    }

    static String base64Encode(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Reads the native dump file named in a stored report.
     */
    static byte[] loadNdkDump(String dumpPath) {
        if (TextUtils.isEmpty(dumpPath)) {
            return new byte[0];
        }
        return CrashFileUtils.readFile(new File(dumpPath));
    }

    static String encodeNdkDump(byte[] dump) {
        return base64Encode(dump);
    }

    /**
     * The exception name from a printed stack: the first line up to its first ": ", for example
     * "java.lang.IllegalStateException" from "java.lang.IllegalStateException: boom". "N/A" for
     * an empty stack.
     */
    static String extractErrorSummary(String stackTrace) {
        if (TextUtils.isEmpty(stackTrace)) {
            return "N/A";
        }
        for (String line : stackTrace.split("\n")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                int colon = trimmed.indexOf(": ");
                return colon > 0 ? trimmed.substring(0, colon) : trimmed;
            }
        }
        return "N/A";
    }

    /**
     * The last lines of this app's logcat, or "" where logcat cannot be run.
     */
    static String getLogcat(int lineLimit) {
        StringBuilder lines = new StringBuilder();
        try {
            Process process = new ProcessBuilder("logcat", "-d", "-t", String.valueOf(lineLimit), "-v", "threadtime")
                    .redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.append(line).append('\n');
                }
            }
            process.waitFor();
        } catch (IOException e) {
            return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return lines.toString();
    }

    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            manager.getMemoryInfo(info);
        }
        return info;
    }

    static long getTotalMemoryMb(Context context) {
        return memoryInfo(context).totalMem / MB;
    }

    static long getAvailableMemoryMb(Context context) {
        return memoryInfo(context).availMem / MB;
    }

    static long getFreeJavaHeapMb() {
        Runtime runtime = Runtime.getRuntime();
        return (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())) / MB;
    }

    static long getMaxJavaHeapMb() {
        return Runtime.getRuntime().maxMemory() / MB;
    }

    private static StatFs statFs(boolean external, String path) {
        return new StatFs(external ? path : Environment.getDataDirectory().getPath());
    }

    /**
     * Size of internal storage, or of the external storage at path; -1 when it cannot be read.
     */
    static long getTotalMb(boolean external, String path) {
        try {
            return statFs(external, path).getTotalBytes() / MB;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static long getAvailableMb(boolean external, String path) {
        try {
            return statFs(external, path).getAvailableBytes() / MB;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * "" when no external storage is mounted.
     */
    static String getExternalStoragePath(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir.getAbsolutePath() : "";
    }

    static long getNativeHeapSizeMb() {
        return Debug.getNativeHeapSize() / MB;
    }

    static long getNativeHeapAllocatedMb() {
        return Debug.getNativeHeapAllocatedSize() / MB;
    }

    static long getNativeHeapFreeMb() {
        return Debug.getNativeHeapFreeSize() / MB;
    }

    /**
     * Battery level in percent from the sticky battery broadcast; -1 when unknown.
     */
    static int getBatteryLevelPercent(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2).
     */
    static int getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Index of the first occurrence of pattern in buffer, or -1.
     */
    static int indexOfBytes(byte[] buffer, byte[] pattern) {
        if (buffer == null || pattern == null || pattern.length == 0) {
            return -1;
        }
        outer:
        for (int i = 0; i <= buffer.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (buffer[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Block size of the data partition, used as the console log buffer size (8192 if unknown).
     */
    static int getBlockSize() {
        try {
            long blockSize = new StatFs(Environment.getDataDirectory().getPath()).getBlockSizeLong();
            return blockSize > 0 ? (int) blockSize : 8192;
        } catch (RuntimeException e) {
            return 8192;
        }
    }
}
