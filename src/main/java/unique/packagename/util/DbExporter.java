/*
 * Copies one app database file to the root of external storage under the same name, and logs the
 * start, any failure and the completion. dump first checks that external storage is writable,
 * creates the target file if it is absent, and then streams the database into it through file
 * channels. Every exception is caught and logged, so callers never see a failure.
 */
package unique.packagename.util;

import android.os.Environment;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.Locale;

import unique.packagename.VippieApplication;

public final class DbExporter {

    private static final String OUTPUT_FILE_DATE_FORMAT = "yyyy.MM.dd_hh.mm.ss";
    private static final String DUMP_FILE_EXTENSION = ".sqlite";
    private static final int STRINGBUFFER_SIZE = 100;

    private DbExporter() {
    } // private constructor for utils class

    /**
     * DB_NAME names both the database to read and the file written at the external storage root,
     * so an earlier export with the same name is overwritten.
     */
    public static void dump(String DB_NAME) {
        try {
            Date now = new Date(System.currentTimeMillis());
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            FileChannel source;
            FileChannel destination;
            // Only named in the log: the file itself is where the running app keeps its databases.
            String currentDBPath = "/data/" + "com.rinboo.sip" + "/databases/" + DB_NAME;
            Log.d("Exporting database: " + currentDBPath + " to: " + sd.toString() + "/" + DB_NAME);
            // When external storage is not writable nothing is copied, yet the finished message is
            // still logged.
            if (sd.canWrite()) {
                // The path is resolved through the application context, so the real database
                // location is used rather than the path shown in the log.
                File currentDB = VippieApplication.getContext().getDatabasePath(DB_NAME);
                File backupDB = new File(sd, DB_NAME);
                // The file is created before the source is checked, so a missing database still
                // leaves an empty file behind.
                if (!backupDB.exists()) backupDB.createNewFile();

                if (currentDB.exists()) {
                    source = null;
                    destination = null;
                    try {
                        source = new FileInputStream(currentDB).getChannel();
                        // Opening a FileOutputStream truncates the target, so a longer old copy
                        // leaves no trailing bytes.
                        destination = new FileOutputStream(backupDB).getChannel();
                        destination.transferFrom(source, 0, source.size());
                    } finally {
                        // The nested finally still closes the destination if closing the source
                        // throws.
                        try {
                            if (source != null) source.close();
                        } finally {
                            if (destination != null) destination.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including I/O and security errors, ends here after being logged.
            Log.e(e);
        } finally {
            Log.d("Exporting database finished!");
        }
    }

    private static String generateFileName(Date now, String appendix) {
        SafeSimpleDateFormat dateFormat = new SafeSimpleDateFormat(OUTPUT_FILE_DATE_FORMAT);
        dateFormat.setDateFormatSymbols(new DateFormatSymbols(Locale.ENGLISH));
        now = new Date(System.currentTimeMillis());

        return new StringBuffer(STRINGBUFFER_SIZE).append(Environment.getExternalStorageDirectory() + "/")
                .append(dateFormat.format(now))
                .append(".")
                .append(appendix)
                .append(DUMP_FILE_EXTENSION).toString();
    }
}
