/*
 * Reads and writes whole text files with the platform default charset, catching failures so
 * callers get a value instead of an exception.
 */
package app.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileUtils {

    public static String readFile(String filePath) {
        // Returns null for an empty path and "" for a missing file; otherwise each line is
        // followed by "\n", so the result gains a trailing newline.
        String content = "";

        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        File file = new File(filePath);
        if(!file.exists()){
            return content;
        }

        InputStreamReader isr = null;
        BufferedReader br = null;

        try {
            isr = new InputStreamReader(new FileInputStream(filePath));
            br = new BufferedReader(isr);
            String line = "";

            // A read error stops the loop and returns whatever lines were read before it.
            while ((line = br.readLine()) != null) {
                content += line +"\n";
            }
        } catch (Exception e) {
        } finally {
            try {
                // The reader is closed before the stream it wraps; closing br alone already closes
                // isr.
                if (null != br) {
                    br.close();
                }
                if (null != isr) {
                    isr.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return content;
    }

    public static boolean writeFile(String filePath, String jsonStr) {

        OutputStreamWriter osw = null;
        BufferedWriter bw = null;

        try {
            File file = new File(filePath);
            // A missing file is created first, and FileOutputStream then truncates any existing
            // content, so the file is overwritten, not appended to.
            if(!file.exists()){
                file.createNewFile();
            }

            osw = new OutputStreamWriter(new FileOutputStream(filePath));
            bw = new BufferedWriter(osw);

            bw.write(jsonStr);
            // Flushed here, so a failed write of the buffered text returns false; the finally
            // block still runs after this return and closes the writers.
            bw.flush();
            return true;
        } catch (IOException ex) {
        } finally {
            try {
                if (null != bw) {
                    bw.close();
                }
                if (null != osw) {
                    osw.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Reached only when an IOException was caught.
        return false;
    }
}
