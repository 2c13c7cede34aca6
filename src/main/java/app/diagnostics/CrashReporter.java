/*
 * Reports uncaught exceptions and skips stack traces it has already sent. install swaps in a
 * default handler that calls report, then passes the exception on to the handler that was there
 * before; uninstall puts that handler back. report hashes the trimmed stack trace with SHA-512 and
 * checks the hash against the .stacktrace files in the app files directory. It then builds the
 * fields through collectReportInfo and saves the hash as a new file once ErrorReport.submit
 * returns true. Everything runs through the one lazily created instance, whose activity install
 * must set first.
 */
package app.diagnostics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Vector;

import app.util2.ErrorReport;
import text.StringUtils;

public class CrashReporter {

    /**
     * The single shared instance, created on the first getInstance call; report always goes
     * through it rather than through the instance that installed the handler.
     */
    private static CrashReporter instance;
    private Activity activity;
    /**
     * The default handler that was active when install first ran; the installed handler forwards
     * every exception to it after reporting.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    private static byte[] sha512(String data) throws Exception {
        MessageDigest ctx = MessageDigest.getInstance("SHA-512");
        // ISO-8859-1 encodes each char as exactly one byte, so data.length() equals the byte count
        // passed to update.
        ctx.update(data.getBytes("iso-8859-1"), 0, data.length());

        return ctx.digest();
    }

    private Vector<String> collectReportInfo(String report) {
        try {
            String osVersionStr = System.getProperty("tbs.games.os.version");
            // A missing property yields ZERO and skips the version gate. A value such as "3.2"
            // parses to 3.2.0, falls below 4.0.0 and suppresses the report. A value with no digits
            // makes parseLenient throw, and the catch below also turns that into null.
            Version osVersion = osVersionStr == null ? Version.ZERO : Version.parseLenient(osVersionStr);

            if (!osVersion.equals(Version.ZERO)) {
                if (osVersion.isBelow(Version.V4_0_0)) {
                    return null; // no report below version 4
                }
            }

            PackageManager pMan = activity.getPackageManager();
            PackageInfo pInfo = pMan.getPackageInfo(activity.getPackageName(), 0);

            String version = "?";
            if (pInfo != null) {
                version = pInfo.versionName;
            }

            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // The field order is fixed: OS release, brand, device, model, pixel size such as
            // "1080x1920", rounded x and y dpi, density dpi, app version name, deduplicated stack
            // trace, device info string and a constant literal.
            Vector<String> info = new Vector<String>();
            info.add(android.os.Build.VERSION.RELEASE);
            info.add(android.os.Build.BRAND);
            info.add(android.os.Build.DEVICE);
            info.add(android.os.Build.MODEL);

            info.add(metrics.widthPixels + "x" + metrics.heightPixels);

            info.add(Math.round(metrics.xdpi) + "x" + Math.round(metrics.ydpi));

            info.add("" + metrics.densityDpi);
            info.add("" + version);

            String stacktrace = StringUtils.removeDuplicateLines(report);

            info.add(stacktrace);
            info.add(DeviceInfo.getDeviceInfo(activity));

            info.add("1.12.1");
            return info;

        } catch (Throwable e) {
            System.err.println("Unable to report error due to crash");
            e.printStackTrace();
        }
        return null;
    }

    static Thread.UncaughtExceptionHandler getPreviousHandler(CrashReporter crashReporter) {
        return crashReporter.previousHandler;
    }

    public static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }

        return instance;
    }

    /**
     * Prepares the stack trace report and submits it. A stack trace that was
     * already submitted is recognized by its locally saved hash and skipped.
     */
    public static void report(Throwable throwable) {
        // A null throwable is hashed as the empty string, so all null reports share one hash.
        String stacktrace = throwable == null ? "" : StringUtils.stackTraceToString(throwable).trim();

        byte[] summary = null;
        try {
            summary = sha512(stacktrace);

            // If hashing or the file lookup throws, the report still goes out; only a hash that
            // was actually computed is saved afterwards.
            if (CrashReporter.getInstance().isAlreadyReported(summary)) {
                return; // do not send
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        Vector<String> report = CrashReporter.getInstance().collectReportInfo(stacktrace);

        boolean sent = false;
        if (report != null) {
            sent = ErrorReport.submit(report, stacktrace);

            // The hash is stored only after a successful submit, so a failed send is tried again
            // the next time the same trace occurs.
            if (sent && (summary != null)) {
                CrashReporter.getInstance().saveStackTrace(summary);
            }
        }
    }

    private boolean isAlreadyReported(byte[] result) throws Exception {
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".stacktrace");
            }
        };

        String[] filesList = activity.getFilesDir().list(filter);
        if (filesList != null) {
            for (String filename : filesList) {
                try {
                    // Each file is expected to hold one 64-byte hash. A shorter file makes
                    // readFully throw, and the catch below skips that file.
                    byte[] log = new byte[result.length];
                    FileInputStream in = activity.openFileInput(filename);

                    try {
                        DataInputStream data = new DataInputStream(in);
                        data.readFully(log);
                    } finally {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (Arrays.equals(result, log)) {
                        return true;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    private void saveStackTrace(byte[] summary) {
        // The name only needs the .stacktrace suffix that isAlreadyReported filters on; the
        // millisecond time keeps successive saves apart.
        String name = System.currentTimeMillis() + ".stacktrace";

        try {
            FileOutputStream out = activity.openFileOutput(name, Context.MODE_PRIVATE);

            try {
                out.write(summary);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // The close is attempted even when the write failed; every error here is only printed.
            try {
                out.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void install(Activity activity) {
        // Once installed, a later call only swaps the activity, so the handler chain is not
        // wrapped a second time.
        if (this.activity != null) {
            this.activity = activity;
            return;
        }
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                CrashReporter.report(throwable);
                CrashReporter.getPreviousHandler(CrashReporter.this).uncaughtException(thread, throwable);
            }
        }));
        this.activity = activity;
    }

    public void uninstall() {
        if (this.activity != null) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
            this.activity = null;
        }
    }
}
