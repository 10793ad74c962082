/*
 * Stores one application as a two-line text file in the app's private files directory, with the
 * package name first and the label second, and reads it back as a list of lines. The writer
 * replaces the whole file on each call, so the reader only sees the latest choice. Reading before
 * any write gives an empty list.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;

class DefaultAppData {

    private final static String DEFAULT_HOME_APP_FILE_NAME = "default_app.txt";

    /**
     * Returns every line in order, such as [packageName, label] after one write. A label that
     * contains a newline yields extra entries. A missing or unreadable file is caught and gives an
     * empty list, never null.
     */
    public static ArrayList<String> readPackageNameAndLabelFromFile(Context context) {

        File baseDir = context.getFilesDir();
        File file = new File(baseDir, DEFAULT_HOME_APP_FILE_NAME);

        ArrayList<String> data = new ArrayList<>();

        try {
            BufferedReader r = new BufferedReader(new FileReader(file));
            try {
                String line;
                while ((line = r.readLine()) != null) {
                    data.add(line);
                }
            } finally {
                r.close();
            }

            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    public static void writePackageNameAndLabelToFile(InstalledApplication installedApplication,
                                                      Context context) {

        if(installedApplication == null){
            return;
        }

        File baseDir = context.getFilesDir();
        File file = new File(baseDir, DEFAULT_HOME_APP_FILE_NAME);

        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(installedApplication.packageName().getBytes());
                fos.write("\n".getBytes());
                fos.write(installedApplication.label().getBytes());
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
