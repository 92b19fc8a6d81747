package app.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * Reads the whole file as text in the platform default charset. A missing, unreadable or empty
     * file all yield "0", so callers cannot tell them apart from a file containing "0".
     */
    public static String readFile(String path) {
        byte[] data = new byte[0];
        try {
            FileInputStream fileInputStream = new FileInputStream(new File(path));
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            data = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            fileInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String strRet = new String(data);
        if (!strRet.equals("")) {
            return strRet;
        }
        return "0";
    }

    /**
     * Replaces any existing content. Open or write failures are only logged, so callers get no
     * signal.
     */
    public static void writeFile(String path, String content) {
        File file = new File(path);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fileOutputStream == null) {
            return;
        }
        try {
            // Default charset, matching readFile.
            fileOutputStream.write(content.getBytes());
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
