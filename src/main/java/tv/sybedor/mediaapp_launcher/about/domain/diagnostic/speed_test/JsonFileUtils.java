/*
 * Writes a string to a file and reads a file back into a string. Every IOException is swallowed,
 * so callers never see a failure. Saving replaces any existing content, and loading joins the
 * lines with no separators.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class JsonFileUtils {

  private final static String TAG = JsonFileUtils.class.getName();

  public static void saveToFile(String filePath, String data) {
    if (filePath == null || filePath.isEmpty()) {
      return;
    }
    // A null value writes an empty file, which still erases any existing content.
    if (data == null) {
      data = "";
    }
    File file = new File(filePath);
    FileOutputStream fos;
    try {
      fos = new FileOutputStream(file);
      try {
        // getBytes uses the platform's default charset, as does the FileReader used for loading,
        // so a save and load on the same device round-trip.
        fos.write(data.getBytes());
      } finally {
        fos.close();
      }
    } catch (IOException ignored) {
    }
  }

  public static String loadStrFromFile(String filePath) {
    String result = "";
    if (filePath == null || filePath.isEmpty()) {
      return result;
    }
    File file = new File(filePath);
    if (!file.exists()) {
      return "";
    }
    FileReader fr;
    try {
      fr = new FileReader(file);
      try {
        BufferedReader reader = new BufferedReader(fr);
        try {
          String line;
          StringBuilder buf = new StringBuilder();
          // readLine drops line terminators, so "a\nb" comes back as "ab". JSON stays parseable
          // this way, because its newlines can only be whitespace between tokens.
          while ((line = reader.readLine()) != null) {
            buf.append(line);
          }
          result = buf.toString();
        } finally {
          reader.close();
        }
      } finally {
        fr.close();
      }
    } catch (IOException ignored) {
    }
    // Returns "" for an empty path, a missing file or a read error, because result is assigned
    // only after the whole file has been read.
    return result;
  }

  /**
   * Works like the path overload, but takes a File. A null or missing file gives "".
   */
  public static String loadStrFromFile(File jsonFile) {
    String str = "";
    if (jsonFile != null && jsonFile.exists()) {
      try {
        BufferedReader br = new BufferedReader(new FileReader(jsonFile));
        try {
          String line;
          StringBuilder sb = new StringBuilder();
          while ((line = br.readLine()) != null) {
            sb.append(line);
          }
          str = sb.toString();
        } finally {
          br.close();
        }
      } catch (IOException ignored) {
      }
    }
    return str;
  }
}
