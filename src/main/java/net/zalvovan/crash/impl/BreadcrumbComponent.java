/*
 * Records breadcrumbs, which are short timestamped session events, and reads them back as raw
 * bytes for crash reports. Each breadcrumb is stored as one small file under the app's files
 * directory. leaveBreadcrumb queues each write on a single background thread, where the repeat
 * filter, per-type pruning and buildPayload decide what lands in bc_current as FlatBuffers or JSON
 * bytes. enable must run first: it moves the old files from bc_current to bc_last, clears bc_last
 * when the dump directory is empty, and writes the session-start record before setting the enabled
 * flag. The loaders sort files by their counter field, trim them to maxBreadcrumbs and verify
 * FlatBuffers data.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for managing breadcrumbs
 *
 */
class BreadcrumbComponent extends CrashComponent {
    /**
     * One thread shared by every instance, so queued breadcrumb tasks run one at a time in
     * submission order and do not overlap while touching the counter, the file lists and the
     * repeat filter.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Returned by buildPayload when JSON building fails; callers treat a zero-length result as
     * nothing to write.
     */
    private final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Cap on the number of files the loaders return, clamped to 2..1000 in the constructor.
     */
    private int maxBreadcrumbs;
    /**
     * Next file number. getAndIncrement names each new file, and the repeat filter's
     * decrementAndGet steps back so the next write reuses the last number. It is formatted with
     * %03d, so 7 becomes 007.
     */
    private AtomicInteger breadcrumbCounter = new AtomicInteger();
    private CrashReportNDKSupport ndkSupport;
    /**
     * Names of the network-event files in write order; pruneOldFiles drops the first name and its
     * file once six are listed.
     */
    private CopyOnWriteArrayList<String> networkEventFiles = new CopyOnWriteArrayList<String>();
    /**
     * Names of the handled-exception files in write order, pruned the same way as the network
     * list.
     */
    private CopyOnWriteArrayList<String> handledExceptionFiles = new CopyOnWriteArrayList<String>();

    private RepeatedMessageFilter repeatFilter = new RepeatedMessageFilter();
    /**
     * Set once a non-network breadcrumb with content CRASH is taken; from then on every queued
     * breadcrumb task returns without writing.
     */
    private AtomicBoolean crashRecorded = new AtomicBoolean(false);


    /**
     * Class for preventing repeated previous message
     */
    private class RepeatedMessageFilter {
        /**
         * Holds the last distinct message as raw content, not the counted form, so a third or
         * later repeat still matches it.
         */
        String lastMessage = "";
        int repeatCount = 0;
        /**
         * Returns new content unchanged, or a repeat with a count after deleting the repeat's
         * previous file. Example: SYSTEM_EVENT "Low memory" twice in a row writes "Low memory :
         * occurred 2 times" in place of the first file. Null or empty content yields an empty
         * string and leaves the state untouched.
         */
        private String dedupeMessage(String content) {
            if (TextUtils.isEmpty(content)) {
                return "";
            }
            // The comparison ignores case, so "Error" after "ERROR" counts as a repeat.
            if (lastMessage.equalsIgnoreCase(content.toLowerCase())) {
                ++repeatCount;
                deleteLastFile();
                return String.format("%s : occurred %d times", content, repeatCount);
            }

            lastMessage = content;
            repeatCount = 1;
            return content;
        }
        /**
         * Steps the counter back by one and deletes the file with that number, which is the one
         * written last, so the caller's next getAndIncrement reuses it. Example: files 000..004
         * are written and the counter is 5; this deletes 004 and the repeat is written as 004.
         */
        private void deleteLastFile() {
            String breadcrumbFileName ;
            // The suffix must match the one leaveBreadcrumb chose, which also depends on whether
            // FlatBuffers is loaded.
            if (ndkSupport.isFlatbuffersLoaded()) {
                int count = breadcrumbCounter.decrementAndGet();
                breadcrumbFileName = CrashComponent.sessionId + "." + String.format("%03d", count) + ".fbs.bc";
            } else {
                breadcrumbFileName = CrashComponent.sessionId + "." + String.format("%03d", breadcrumbCounter.decrementAndGet()) + ".bc";
            }
            File previousFile = new File(context.getFilesDir(), "/nmscrash//bc_current/" + breadcrumbFileName);
            CrashFileUtils.deleteFile(previousFile);
        }

        /**
         * Called for user-defined and network breadcrumbs, so those break a run and the next equal
         * message starts counting at 1 again.
         */
        void reset() {
            lastMessage = "";
            repeatCount = 0;
        }
    }

    /**
     * Only handled-exception and network-event files are tracked; files of every other type stay
     * until the directory is rotated or cleared.
     */
    private void registerFile(File registeringFile, BreadcrumbType type) {
        if (type.equals(BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION)
                || type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)) {
            CopyOnWriteArrayList<String> targetList =
                    type.equals(BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION) ? handledExceptionFiles : networkEventFiles;
            // A repeat rewrites the last file under its name, which is listed already.
            if (!targetList.contains(registeringFile.getName()))
                targetList.add(registeringFile.getName());
            // Runs after each registration, so each list holds at most five names afterwards.
            pruneOldFiles(type);
        }
    }

    /**
     * Removes the oldest file of the given type once its list holds six names, leaving five.
     * Example: the sixth handled exception deletes the first one's file. Untracked types leave
     * deletingFile null and return.
     */
    private void pruneOldFiles(BreadcrumbType type) {
        File deletingFile = null;
        if (type.equals(BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION)) {
            if (handledExceptionFiles.size() < 6) {
                return;
            }
            deletingFile = new File(context.getFilesDir(), "/nmscrash//bc_current/" + handledExceptionFiles.get(0));
            handledExceptionFiles.remove(0);

        } else if (type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)) {
            if (networkEventFiles.size() < 6) {
                return;
            }
            deletingFile = new File(context.getFilesDir(), "/nmscrash//bc_current/" + networkEventFiles.get(0));
            networkEventFiles.remove(0);
        }

        if (deletingFile == null) {
            return;
        }

        // A listed file may not exist, for instance when its payload was empty and nothing was
        // written, so the deletion is guarded.
        if (deletingFile.exists()) {
            deletingFile.delete();
        }
    }

    /**
     * Encodes one breadcrumb. It produces FlatBuffers bytes when the file name contains fbs and
     * the library is loaded. Otherwise it produces a JSON object in the default charset, such as
     * {"content":"SESSION_START","now":123,"type":1}. For network breadcrumbs the JSON content
     * comes from networkBreadcrumb instead of content.
     */
    private byte[] buildPayload(File targetFile, String content, BreadcrumbType type, CrashFormats.NetworkBreadcrumb networkBreadcrumb,
                                long now) {
        if (targetFile.getName().contains("fbs") && ndkSupport.isFlatbuffersLoaded()) {
            byte[] payload = null;
            if (networkBreadcrumb != null || type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)) {
                payload = networkBreadcrumb.toNativeBytes(now, type.getCode());
            } else {
                payload = FlatbuffersUtils.serializeBreadcrumb(content, now, type.getCode());
            }
            return payload;
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("content", type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT) ? networkBreadcrumb.toJsonArray() : content);
                jsonObject.put("now", now);
                jsonObject.put("type", type.getCode());
                return jsonObject.toString().getBytes();
            } catch (JSONException e) {
                CrashLogger.logError("Error to make json object." + " exception message : " + e.getMessage());
            }
        }
        // Reached only after a JSONException; callers drop the breadcrumb on a zero-length result.
        return EMPTY_BYTES;
    }

    /**
     * Codes written into each record; session start and user-defined share code 1, so a reader
     * cannot tell them apart by code alone.
     */
    public enum BreadcrumbType {
        BREADCRUMB_SESSION_START(1),
        BREADCRUMB_USER_DEFINED(1),
        BREADCRUMB_HANDLED_EXCEPTION(2),
        BREADCRUMB_NETWORK_EVENT(3),
        BREADCRUMB_SYSTEM_EVENT(4),
        BREADCRUMB_CRASH(5);

        private int typeCode;
        BreadcrumbType(int typeCode) {
            this.typeCode = typeCode;
        }

        public int getCode() {
            return typeCode;
        }
    }

    /**
     * Selects the directory loadBreadcrumbs reads: bc_last after a rotation, or bc_current.
     */
    enum BreadcrumbSource {
        PREVIOUS_SESSION_BREADCRUMB,
        CURRENT_SESSION_BREADCRUMB
    }

    BreadcrumbComponent(Context context, CrashReportNDKSupport ndkSupport, int maxBreadcrumb) throws Exception {
        if (context == null || ndkSupport == null) {
            throw new Exception("Invalid construct arguments.");
        }
        this.context = context;
        this.ndkSupport = ndkSupport;
        // Clamps to 2..1000: 0 or 2 gives 2, 50 stays 50, 5000 gives 1000.
        this.maxBreadcrumbs = maxBreadcrumb > 2 ? (maxBreadcrumb <= 1000 ? maxBreadcrumb : 1000) : 2;
    }

    /**
     * load breadcrumbs
     *
     * @param source : breadcrumb to load
     * @return : ArrayList<byte[]> contents of the breadcrumb files
     */
    ArrayList<byte[]> loadBreadcrumbs(BreadcrumbSource source) {
        ArrayList<byte[]> ret = new ArrayList<byte[]>();
        byte[] data ;

        if(!isEnabled()) {
            CrashLogger.logError("BreadcrumbComponent is not available.");
            return ret;
        }
        String breadcrumbPath = "/nmscrash//bc_current";

        if (source == BreadcrumbSource.PREVIOUS_SESSION_BREADCRUMB) {
            // Moves every .bc file in bc_current into bc_last before reading, so a later
            // current-session read finds them gone.
            rotateCurrentToLast();
            breadcrumbPath = "/nmscrash//bc_last";

        }

        File targetDir = new File(context.getFilesDir(), breadcrumbPath);

        if (!targetDir.exists()) {
            CrashLogger.logWarn(
                    "Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
            return new ArrayList<byte[]>();
        }
        CrashLogger.logDebug("Looking for files in " + targetDir.getAbsolutePath());
        // Only names ending in .bc are kept, which covers both plain JSON files and .fbs.bc files.
        String[] breadcrumbFileList = targetDir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".bc");
            }
        });

        // Orders files by the second dot-separated field, the zero-padded counter: "id.010.fbs.bc"
        // parses to 10 and sorts after "id.009.bc". If either name fails to parse, the pair
        // compares equal and keeps its listed order, since Arrays.sort on objects is stable.
        Arrays.sort(breadcrumbFileList, new Comparator<String>() {
            @Override
            public int compare(String firstName, String secondName) {
                int firstPosition;
                int secondPosition;
                try {
                    firstPosition = Integer.parseInt(firstName.split("\\.")[1]);
                    secondPosition = Integer.parseInt(secondName.split("\\.")[1]);
                } catch (Exception ex) {
                    return 0;
                }

                return firstPosition - secondPosition;
            }
        });
        // Over the cap, limitFiles keeps the first file and the newest ones.
        if (breadcrumbFileList.length > maxBreadcrumbs) {
            breadcrumbFileList = limitFiles(breadcrumbFileList);
        }

        for (String fileName : breadcrumbFileList) {
            // Only files of the current CrashComponent.sessionId are returned, even when reading
            // bc_last.
            if (fileName.contains(CrashComponent.sessionId)) {
                data = CrashFileUtils.readFile(new File(context.getFilesDir(), breadcrumbPath + "/" + fileName));
                if (data.length < 1) {
                    continue;
                }
                // FlatBuffers files that fail verification are left out, so a corrupt record does
                // not reach the result; JSON files are returned unchecked.
                if (fileName.contains("fbs") &&
                        FlatbuffersUtils.verifyData(FlatbuffersUtils.LogType.BREADCRUMB, data) == false) {
                    continue;
                }
                ret.add(data);
            }
        }

        return ret;
    }

    // Keeps the first entry and drops the second one while the list is full.
    private String[] limitFiles(String[] items) {
        // Example with maxBreadcrumbs 3 and sorted names 000..004: after 000, 001 and 002 the list
        // is full. Then 003 evicts 001 and 004 evicts 002, leaving 000, 003 and 004. The first
        // file and the newest max-1 files survive.
        CopyOnWriteArrayList<String> kept = new CopyOnWriteArrayList<String>();
        for (String name : items) {
            if (kept.size() >= maxBreadcrumbs) {
                kept.remove(1);
            }
            kept.add(name);
        }
        String[] result = new String[kept.size()];

        return kept.toArray(result);
    }

    /**
     * Deletes every bc_last file whose name starts with prefix, such as a session id, without the
     * enabled check the loaders make.
     */
    void deleteLastByPrefix(String prefix) {
        File targetDir = new File(context.getFilesDir(), "/nmscrash//bc_last");
        if (!targetDir.exists()) {
            CrashLogger.logWarn(
                    "Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
            return;
        }
        CrashLogger.logDebug("Looking for files in " + targetDir.getAbsolutePath());
        String[] breadcrumbFileList = targetDir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix);
            }
        });

        for(String name : breadcrumbFileList) {
            File file = new File(context.getFilesDir(), "/nmscrash//bc_last/" + name);
            file.delete();
        }
    }

    /**
     * leave breadcrumb
     *
     * @param content : breadcrumb content
     * @param type    : type of the breadcrumb
     */
    void leaveBreadcrumb(final String content, final BreadcrumbType type, final CrashFormats.NetworkBreadcrumb networkBreadcrumb) {
        // All checks run on the executor thread, so an enable or disable after this call but
        // before the task runs still decides whether it writes.
        Runnable breadcrumbTask = new Runnable() {
            @Override
            public void run() {
                if(!isEnabled()) {
                    CrashLogger.logError("BreadcrumbComponent is not available.");
                    return;
                }

                // After a crash breadcrumb, later breadcrumbs are dropped; the crash record itself
                // is still written because the flag is set further down in the same task.
                if (crashRecorded.get()) {
                    return;
                }

                if (type == null) {
                    return;
                }
                String targetContent = content;

                // Types other than user-defined and network are cut to 490 characters once they
                // reach 500. A 600-character message keeps its first 490 characters, and a
                // 499-character one is kept whole.
                if (!type.equals(BreadcrumbType.BREADCRUMB_USER_DEFINED)
                        && !type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)) {
                    if (content.length() < 500) {
                        targetContent = content;
                    } else {
                        targetContent = content.substring(0, 490);
                    }
                }

                // Dedupe sees the truncated text, so two long messages that differ only after
                // character 490 count as repeats.
                if (type.equals(BreadcrumbType.BREADCRUMB_USER_DEFINED)
                        || type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)) {
                    repeatFilter.reset();
                } else {
                    targetContent = repeatFilter.dedupeMessage(targetContent);
                }

                // The check uses the original content, and a network breadcrumb never sets the
                // flag.
                if (!type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT) && "CRASH".equals(content)) {
                    crashRecorded.set(true);
                }

                File targetFile = null;
                long now = DeviceInfo.getElapsedTime();
                // Session-start records carry the session start time parsed as a long instead of
                // elapsed time.
                if (BreadcrumbType.BREADCRUMB_SESSION_START.equals(type)) {
                    now = Long.parseLong(CrashComponent.getSessionStartTime());
                }

                // The suffix fixes the encoding, because buildPayload looks for fbs in the file
                // name.
                if (ndkSupport.isFlatbuffersLoaded()) {
                    targetFile = new File(context.getFilesDir(),
                            "/nmscrash//bc_current/" + CrashComponent.sessionId
                            + "." + String.format("%03d", breadcrumbCounter.getAndIncrement()) + ".fbs.bc");
                } else {
                    targetFile = new File(context.getFilesDir(),
                        "/nmscrash//bc_current/" + CrashComponent.sessionId
                        + "." + String.format("%03d", breadcrumbCounter.getAndIncrement()) + ".bc");
                }
                // Registered before the payload is built, so pruning counts this file even if
                // nothing gets written.
                registerFile(targetFile, type);
                byte[] bytes = buildPayload(targetFile, targetContent, type, networkBreadcrumb, now);

                // An empty payload leaves no file, though the counter has already advanced.
                if (bytes == null || bytes.length <= 0) {
                    return;
                }

                try {
                    CrashFileUtils.writeFile(bytes, targetFile);
                    CrashLogger.logDebug("leaveBreadcrumb = [content : " + targetContent +
                        ", now : " + now + ", type : " + type.getCode() + "]");
                } catch (IOException e) {
                    CrashLogger.logError("Error to save breadcrumb file.");
                }
            }
        };

        EXECUTOR.execute(breadcrumbTask);
    }

    /**
     * Reads bc_last files whose names start with sessionId, in counter order and trimmed like
     * loadBreadcrumbs, without rotating bc_current first.
     */
    ArrayList<byte[]> loadLastBreadcrumbs(final String sessionId) {
        ArrayList<byte[]> ret = new ArrayList<byte[]>();
        byte[] data;

        if(!isEnabled()) {
            CrashLogger.logError("BreadcrumbComponent is not available.");
            return ret;
        }

        File targetDir = new File(context.getFilesDir(), "/nmscrash//bc_last");

        if (!targetDir.exists()) {
            CrashLogger.logWarn(
                    "Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
            return new ArrayList<byte[]>();
        }
        CrashLogger.logDebug("Looking for files in " + targetDir.getAbsolutePath());
        String[] breadcrumbFileList = targetDir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(sessionId);
            }
        });

        Arrays.sort(breadcrumbFileList, new Comparator<String>() {
            @Override
            public int compare(String firstName, String secondName) {
                int firstPosition;
                int secondPosition;
                try {
                    firstPosition = Integer.parseInt(firstName.split("\\.")[1]);
                    secondPosition = Integer.parseInt(secondName.split("\\.")[1]);
                } catch (Exception ex) {
                    return 0;
                }

                return firstPosition - secondPosition;
            }
        });
        if (breadcrumbFileList.length > maxBreadcrumbs) {
            breadcrumbFileList = limitFiles(breadcrumbFileList);
        }

        for (String fileName : breadcrumbFileList) {
            if (fileName.contains(sessionId)) {
                data = CrashFileUtils.readFile(new File(context.getFilesDir(), "/nmscrash//bc_last/" + fileName));
                if (data.length < 1) {
                    continue;
                }
                // Same FlatBuffers verification as loadBreadcrumbs; JSON files pass unchecked.
                if (fileName.contains("fbs") &&
                        FlatbuffersUtils.verifyData(FlatbuffersUtils.LogType.BREADCRUMB, data) == false) {
                    continue;
                }
                ret.add(data);
            }
        }

        return ret;
    }

    /**
     * Deletes every .bc file in bc_last, whichever session wrote it.
     */
    void clearPreviousBreadcrumbs() {
        File targetDir = new File(context.getFilesDir(), "/nmscrash//bc_last");

        if (!targetDir.exists()) {
            CrashLogger.logWarn(
                    "Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
            return;
        }
        CrashLogger.logDebug("Looking for files in " + targetDir.getAbsolutePath());
        String[] breadcrumbFileList = targetDir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".bc");
            }
        });

        for(String name : breadcrumbFileList) {
            File file = new File(context.getFilesDir(), "/nmscrash//bc_last/" + name);
            file.delete();
        }
    }

    /**
     * Clears bc_last only when dump_current exists and holds no files, so breadcrumbs stay while
     * any dump file is present. A missing directory or a failed listing also leaves bc_last alone.
     */
    void clearStaleDumps() {
        File dumpDir = new File(context.getFilesDir(), "/nmscrash//dump_current");
        if (dumpDir.exists()) {
            File[] files = dumpDir.listFiles();
            if (files != null && files.length == 0) {
                clearPreviousBreadcrumbs();
            }
        }
    }

    @Override
    public void disable() {
        enabled.set(false);
    }

    @Override
    public void enable() {
        // A second enable while already enabled logs an error and disables, so two calls in a row
        // leave the component off.
        try {
            if (isEnabled()) {
                CrashLogger.logError("Exception occurred during BreadcrumbComponent initializing." + " Exception Message : " + "Already enabled component.");
                disable();
                return;
            }
            // Rotation empties bc_current before the new session-start file is written.
            // clearStaleDumps then acts on the just-rotated files, so without a dump the previous
            // session's breadcrumbs are deleted right away.
            rotateCurrentToLast();
            CrashLogger.logDebug("initialize Breadcrumb, sessionId = " + CrashComponent.sessionId);
            clearStaleDumps();
            // Written directly on the calling thread, before enabled is set, since leaveBreadcrumb
            // tasks return early while the component is disabled.
            writeSessionStart();
            enabled.set(true);
            CrashLogger.logInfo(BreadcrumbComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        } catch (Exception e) {
            CrashLogger.logError("Exception occurred during BreadcrumbComponent initializing." + " Exception Message : " + e.getMessage());
            disable();
        }
    }

    /**
     * Writes the SESSION_START record synchronously with the next counter number, which in a fresh
     * instance is 000 and sorts first. It stamps elapsed time, whereas a SESSION_START left
     * through leaveBreadcrumb carries the session start time.
     */
    void writeSessionStart() {
        File dumpFile = null;
        long now = DeviceInfo.getElapsedTime();
        BreadcrumbType sessionStart = BreadcrumbType.BREADCRUMB_SESSION_START;

        if (ndkSupport.isFlatbuffersLoaded()) {
            dumpFile = new File(context.getFilesDir(),
                            "/nmscrash//bc_current/" + CrashComponent.sessionId
                             + "." + String.format("%03d", breadcrumbCounter.getAndIncrement()) + ".fbs.bc");
        } else {
            dumpFile = new File(context.getFilesDir(),
                            "/nmscrash//bc_current/" + CrashComponent.sessionId
                            + "." + String.format("%03d", breadcrumbCounter.getAndIncrement()) + ".bc");
        }

        byte[] data = buildPayload(dumpFile, "SESSION_START", sessionStart,
                null, now);

        if (data == null || data.length <= 0) {
            return;
        }

        try {
            CrashFileUtils.writeFile(data, dumpFile);
            CrashLogger.logDebug("leaveBreadcrumb = [content : " + "SESSION_START" +
                    ", now : " + now + ", type : " + sessionStart.getCode() + "]");
        } catch (IOException e) {
            CrashLogger.logError("Error to save breadcrumb file.");
        }
    }


    /**
     * Moves each .bc file from bc_current to bc_last under the same name. A missing bc_current is
     * only logged; list then returns null and nothing moves. A failed rename leaves that file in
     * place.
     */
    void rotateCurrentToLast() {
        File targetDir = new File(context.getFilesDir(), "/nmscrash//bc_current");
        if (!targetDir.exists()) {
            CrashLogger.logWarn(
                "Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
        }

        CrashLogger.logDebug("Looking for files in " + targetDir.getAbsolutePath());

        String[] breadcrumbFileList = targetDir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".bc");
            }
        });

        if (breadcrumbFileList == null) {
            return;
        }

        for (String fileName : breadcrumbFileList) {
            File oldBreadcrumbFile = new File(context.getFilesDir(), "/nmscrash//bc_current/" + fileName);
            File lastFile = new File(context.getFilesDir(), "/nmscrash//bc_last/" + fileName);
            oldBreadcrumbFile.renameTo(lastFile);
        }
    }
}
