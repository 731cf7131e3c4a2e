/*
 * Saves and reads text files in either shared external storage or the app's private files
 * directory, through a single instance created on first use. A lookup tries the external path
 * first and then the private one, while a new file is placed under whichever storage root is
 * currently available. saveFile finds or prepares the target with getOrCreateFile and then writes
 * the string with writeString, and readFile reads a File back as text through readStream. Paths
 * are built as root, separator, directory, separator, file name.
 */
package com.selvonor.handprogramlession.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Description: 文件工具类
 */
public class FileUtil {

    private static FileUtil instance = null;

    private FileUtil() {

    }

    public static synchronized FileUtil getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new FileUtil();
            return instance;
        }

    }


    /**
     * 保存文件
     *
     * @param fileDir  文件的目录（保存的目录）
     * @param filename 文件的名字
     * @param content  保存的内容
     * @param isAppend 是否追加写入
     * @return 总是返回 true
     */
    public boolean saveFile(String fileDir, String filename, String content,
                            boolean isAppend) {
        return this.saveFileWithContext(fileDir, filename, content, isAppend,
                AppUtils.appContext);
    }

    public boolean saveFileWithContext(String fileDir, String filename,
                                       String content, boolean isAppend, Context context) {
        this.writeString(content, getOrCreateFile(fileDir, filename, context),
                isAppend);
        return true;
    }


    public String getFilePath(String filename, Context context) {
        StringBuffer buf = new StringBuffer();
        // Avoids a doubled separator when the name already starts with one: "a.txt" and "/a.txt"
        // both give filesDir/a.txt.
        if (filename.startsWith(File.separator)) {
            buf.append(getFilesDir(context).toString()).append(filename);
        } else {
            buf.append(getFilesDir(context).toString()).append(File.separator).append(filename);
        }
        return buf.toString();
    }

    public File getFilesDir(Context context) {

        return context.getFilesDir();
    }

    public String getStoragePath(String filename, Context context) {
        StringBuffer buf = new StringBuffer();
        // Same joining rule as getFilePath, but against the root chosen by getStorageDir.
        if (filename.startsWith(File.separator)) {
            buf.append(getStorageDir(context).toString()).append(filename);
        } else {
            buf.append(getStorageDir(context).toString()).append(File.separator).append(filename);
        }

        return buf.toString();
    }

    public File getStorageDir(Context context) {
        File dir = null;
        // Uses the external storage root when it is mounted and the private files directory
        // otherwise.
        if (isExternalStorageMounted()) {
            dir = Environment.getExternalStorageDirectory();
        } else {
            dir = getFilesDir(context);
        }
        return dir;
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    public File findExistingFile(String fileDir, String filename, Context context) {
        StringBuffer buf = new StringBuffer();
        // Builds the relative path dir/name; for example "logs" and "a.txt" give logs/a.txt, which
        // is then tried against each root in turn.
        buf.append(fileDir).append(File.separator).append(filename);
        File file = null;
        String path = getStoragePath(buf.toString(), context);
        file = new File(path);
        // An external file that is missing or empty falls through to the private directory; null
        // means neither location has it. When external storage is not mounted, both paths point to
        // the same private file.
        if (!file.exists() || file.length() <= 0) {
            path = getFilePath(buf.toString(), context);
            file = new File(path);
            if (!file.exists()) {
                file = null;
            }
        }
        return file;
    }

    public File getOrCreateFile(String fileDir, String filename, Context context) {
        File file = findExistingFile(fileDir, filename, context);
        if (file != null) {
            // A match that is not a regular file is deleted, and the same File object is still
            // returned as the write target.
            if (!file.isFile()) {
                file.delete();
            }
        }
        if (file == null) {
            // Nothing was found: make sure the directory exists under the storage root, replacing
            // anything at that path that is not a directory, then point to the file inside it
            // without creating the file.
            file = new File(getStoragePath(fileDir, context));
            if (!file.exists() || !file.isDirectory()) {
                file.delete();
                file.mkdirs();
            }
            file = new File(file, filename);
        }
        return file;
    }

    public String readStream(InputStream is) {
        if (is == null) {
            return null;
        }
        // Lines are joined with no separator, so line breaks are lost; bytes are decoded with the
        // platform's default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuffer sb = new StringBuffer();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }

    /**
     * 读取文件
     *
     * @param file
     * @return 读取到的内容
     */
    public String readFile(File file) {
        FileInputStream fis = null;
        String contents = null;
        // Returns null for a null file, for a path that is not a regular file, or for a file that
        // cannot be opened.
        if (file != null && file.isFile()) {

            try {
                fis = new FileInputStream(file);
                contents = readStream(fis);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return contents;
    }

    public boolean writeString(String content, File file, boolean append) {
        OutputStream os = null;
        BufferedOutputStream bos = null;
        boolean re = false;
        // Null content writes nothing and returns false.
        if (content != null) {
            try {
                // append chooses between adding to the end of the file and truncating it first.
                os = new FileOutputStream(file, append);
                bos = new BufferedOutputStream(os);
                // Encodes with the platform's default charset, which matches what readStream
                // decodes with.
                bos.write(content.getBytes());
                re = true;

            } catch (FileNotFoundException e) {
                System.out.println("save file error================");
                e.printStackTrace();
            } catch (IOException e) {
                System.out.println("save file error================");
                e.printStackTrace();
            } finally {
                // Closing the buffered stream pushes its data into os; a failure at this point
                // makes the result false even after a write that succeeded.
                if (bos != null) {
                    try {
                        bos.flush();
                        bos.close();
                    } catch (IOException e) {
                        System.out.println("save file error================");
                        e.printStackTrace();
                        re = false;
                    }
                }
                if (os != null) {
                    try {
                        os.flush();
                        os.close();
                    } catch (IOException e) {
                        System.out.println("save file error================");
                        e.printStackTrace();
                        re = false;
                    }
                }
            }
        }
        return re;
    }

}
