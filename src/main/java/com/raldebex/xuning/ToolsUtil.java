/*
 * Static helpers: one reads the app's version name from the package manager, and one picks a MIME
 * type from a file name's last extension, for intents that open exported files.
 */
package com.raldebex.xuning;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

public class ToolsUtil {

    // file extension and its MIME type
    private static final String[][] MIME_MAP_TABLE = {
            {".xls", "application/vnd.ms-excel"},
            {".doc", "application/msword"},
            {".ppt", "application/vnd.ms-powerpoint"},
            {".pdf", "application/pdf"},
            {".txt", "text/plain"},
            {".htm", "text/html"},
            {".html", "text/html"},
    };

    /**
     * The versionName from the manifest.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An unknown package gives an empty string, never null.
            return "";
        }
    }

    /**
     * The MIME type by the file's extension, or any type when the extension is unknown.
     */
    public static String getMIMEType(File file) {
        // Lower-casing first makes "DATA.XLS" match ".xls" and give application/vnd.ms-excel.
        String name = file.getName().toLowerCase();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            // Takes the text from the last dot, so "a.tar.xls" gives ".xls", while "a.tar.gz"
            // gives ".gz", which is not in the table.
            String end = name.substring(dot);
            for (String[] pair : MIME_MAP_TABLE) {
                if (pair[0].equals(end)) {
                    return pair[1];
                }
            }
        }
        // Also reached for names without any dot.
        return "*/*";
    }
}
