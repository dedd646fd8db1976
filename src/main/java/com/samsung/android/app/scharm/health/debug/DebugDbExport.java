/*
 * Copies the app's scharm_health.db database file byte by byte into a timestamped file under
 * Log/SamsungCharm/db on external storage. copyDbFile prepares the folder, builds a name from the
 * current time and removes any file already at that name. It then streams the copy through
 * buffered streams, and failures are logged or printed rather than thrown to the caller.
 */
package com.samsung.android.app.scharm.health.debug;

import android.content.Context;
import android.os.Environment;

import com.samsung.android.app.scharm.debug.SLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Debug Export DB class
 */
public class DebugDbExport {

    private final String TAG = "DebugDbExport";

    private Context mContext;

    public DebugDbExport(Context context) {
        mContext = context;
    }

    public void copyDbFile() {
        // A folder that cannot be created is only logged, and the method carries on, so the copy
        // later fails inside the try with an IOException.
        File dbFolder = new File(Environment.getExternalStorageDirectory() + "/Log/SamsungCharm/" + "/db/");
        if (!dbFolder.exists()) {
            if (!dbFolder.mkdirs()) {
                SLog.c(TAG, "Failed to create directory");
            } else {
                SLog.p(TAG, "Success to create directory");
            }
        } else {
            SLog.p(TAG, "Folder is already exist");
        }

        Date now = new Date();
        // Names are unique only to the second, so two exports in the same second hit the same
        // path, which is why an existing file is deleted first.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

        File exportDB = mContext.getDatabasePath("scharm_health.db");
        File dbPathFile = new File(Environment.getExternalStorageDirectory() + "/Log/SamsungCharm/" + "/db/SCharm_" + sdf.format(now) + ".db");

        if (dbPathFile.exists()) {
            if (!dbPathFile.delete()) {
                SLog.c(TAG, "Failed to delete exist file");
            } else {
                SLog.p(TAG, "Success to delete exist file");
            }
        }

        FileInputStream inputStream = null;
        BufferedInputStream bufferedInputStream  = null;
        FileOutputStream outputStream = null;
        BufferedOutputStream bufferedOutputStream = null;

        try {
            // The source is opened before any output file is made, so a missing database throws
            // FileNotFoundException and no target is created.
            inputStream = new FileInputStream(exportDB);
            bufferedInputStream = new BufferedInputStream(inputStream);

            if (dbPathFile.exists()) {
                if (!dbPathFile.delete()) {
                    SLog.c(TAG, "failed to delete db file");
                }

                // createNewFile returns false when the file already exists, and the failure is
                // only logged because the FileOutputStream below creates or truncates the file
                // anyway.
                if (!dbPathFile.createNewFile()) {
                    SLog.c(TAG, "failed to create db file");
                }
            } else {
                if (!dbPathFile.createNewFile()) {
                    SLog.c(TAG, "failed to create new file");
                }
            }

            outputStream = new FileOutputStream(dbPathFile);
            bufferedOutputStream = new BufferedOutputStream(outputStream);

            byte buffer[] = new byte[1024];
            int fileLength;

            // read returns the count actually read, so a 2500-byte file copies as 1024, 1024 and
            // 452 bytes before -1 ends the loop.
            while ((fileLength = bufferedInputStream.read(buffer, 0, 1024)) != -1) {
                bufferedOutputStream.write(buffer, 0, fileLength);
            }

            SLog.p(TAG, "Write finished");
            bufferedOutputStream.flush();

            outputStream.close();
            bufferedOutputStream.close();
            bufferedInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();

            // Streams are only closed here on failure; the success path closes them above
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            // Closing the buffered wrapper also closes the FileInputStream it wraps, which is why
            // inputStream is not closed separately.
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
