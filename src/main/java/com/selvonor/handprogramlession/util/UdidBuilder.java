/*
 * Supplies a random identifier that is persisted on disk and reused across launches. getUdid
 * caches it in a volatile static under double-checked locking. On first use, loadOrCreateUdid
 * reads a plain legacy file, then an encoded copy in each of three storage directories. Only when
 * none yields a value does it hash a fresh random UUID and write it to every location. Copies in
 * the three directories carry a marker inserted at index 3, which decodeId strips on reading.
 */
package com.selvonor.handprogramlession.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

public class UdidBuilder {
    /**
     * Once set, the value is fixed for the life of the process.
     */
    private static volatile String udid;

    public static String getUdid(Context context) {
        if (udid == null) {
            synchronized (UdidBuilder.class) {
                if (udid == null) {
                    udid = loadOrCreateUdid(context);
                }
            }
        }
        return udid;
    }

    private static String loadOrCreateUdid(Context context) {
        String udid = readStoredUdid(context);

        if (TextUtils.isEmpty(udid)) {
            // Md5Util.md5Short of a random UUID string, produced only when no stored copy was
            // found.
            udid = Md5Util.md5Short(UUID.randomUUID().toString());
            saveUdid(udid, context);
        }
        return udid;
    }

    private static String readStoredUdid(Context context) {
        FileUtil fu = FileUtil.getInstance();

        //旧版本读取方式
        String udid = fu.readFile(fu.findExistingFile(StoragePaths.DATA_STR_DIR, "statisticuuid", context));
        if (TextUtils.isEmpty(udid)) {
            File[] dirs = getStorageDirs(context);
            // Directories are tried in the order getStorageDirs gives, and the first non-empty
            // decoded value wins. A null directory yields null at each step and is simply skipped.
            for (File dir : dirs) {
                udid = decodeId(readIdFile(findIdFile(dir)));
                if (!TextUtils.isEmpty(udid)) {
                    break;
                }
            }
        } else {
            Log.i("UdidBuilder", "read compatOldFile id: " + udid);
        }
        return udid;
    }

    private static boolean saveUdid(String udid, Context context) {
        boolean result = false;
        FileUtil fu = FileUtil.getInstance();

        // 老版本兼容保存方式
        boolean keepCompat = fu.writeString(udid, fu.getOrCreateFile(StoragePaths.DATA_STR_DIR, "statisticuuid", context), false);
        Log.i("UdidBuilder", "write compatOldFile id: " + udid + " is success: " + keepCompat);

        //新版本保存方式
        File[] dirs = getStorageDirs(context);
        // The id is encoded once and written to every directory. A failure in one directory is
        // only logged and does not stop the others.
        String encodeUdid = encodeId(udid);
        for (File dir : dirs) {
            boolean success = writeIdToFile(encodeUdid, ensureIdFile(dir));
            Log.i("UdidBuilder", "udid write to : " + dir + " encodeId : " + encodeUdid + " is success: " + success);
        }
        return result;
    }

    private static boolean writeIdToFile(String udid, File idFile) {
        boolean result = false;
        if (!TextUtils.isEmpty(udid)) {
            if (idFile != null) {
                FileOutputStream fos = null;
                BufferedOutputStream bos = null;
                try {
                    fos = new FileOutputStream(idFile);
                    bos = new BufferedOutputStream(fos);
                    // Written with the platform default charset, which is the same one readStream
                    // reads back with.
                    bos.write(udid.getBytes());
                    result = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closing happens here so it runs on every path; a failure to flush or close
                    // turns the result false.
                    try {
                        if (bos != null) {
                            bos.flush();
                            bos.close();
                        }
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        result = false;
                    }
                }
            }
        }
        return result;
    }


    private static String readIdFile(File idFile) {
        String fileStr = null;
        // Only an existing regular file is read. If opening it fails, readStream receives null and
        // returns null.
        if (idFile != null && idFile.isFile()) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(idFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            fileStr = readStream(inputStream);
        }
        return fileStr;
    }

    private static String readStream(InputStream is) {
        if (is == null) {
            return null;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuffer buffer = new StringBuffer();
        try {
            String temp;
            // Lines are joined without separators, so a trailing newline is dropped from the id.
            while ((temp = br.readLine()) != null) {
                buffer.append(temp);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer.toString();
    }

    private static File[] getStorageDirs(Context context) {
        // External cache, internal files dir, then FileUtil's storage dir. getExternalCacheDir can
        // return null when external storage is unavailable, which later steps tolerate.
        return new File[]{context.getExternalCacheDir(), context.getFilesDir(), FileUtil.getInstance().getStorageDir(context)};
    }

    private static File ensureIdFile(File storageDir) {
        File idFile = null;
        if (storageDir != null) {
            // An existing zkid file is reused, and only a missing one triggers directory creation.
            idFile = findIdFile(storageDir);
            if (idFile == null) {

                String sysDirStr = buildSysDirPath(storageDir.toString());
                try {
                    File sysDir = new File(sysDirStr);
                    // A plain file sitting at the zksys path is deleted so a directory can be
                    // created there.
                    if (sysDir.exists() && !sysDir.isDirectory())
                        sysDir.delete();
                    boolean mkdisFlag = sysDir.isDirectory();
                    if (!sysDir.exists()) {
                        mkdisFlag = sysDir.mkdirs();
                    }
                    Log.i("TAG", "mkdisFlag : " + mkdisFlag);
                    // The zkid file is created only when the zksys directory exists; otherwise
                    // null is returned and the write is skipped.
                    if (mkdisFlag) {
                        idFile = new File(sysDir, "zkid");
                        idFile.createNewFile();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return idFile;
    }

    private static File findIdFile(File storageDir) {
        File idFile = null;
        if (storageDir != null) {
            String filePath = buildIdFilePath(storageDir.toString());
            idFile = new File(filePath);
            // A path that exists but is not a regular file counts as absent.
            if (!idFile.exists() || !idFile.isFile())
                idFile = null;
        }
        return idFile;
    }

    private static String buildSysDirPath(String externalCacheStr) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(externalCacheStr).append(File.separator).append("zksys");
        return buffer.toString();
    }

    private static String buildIdFilePath(String externalCacheStr) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(externalCacheStr).append(File.separator).append("zksys").append(File.separator).append("zkid");
        return buffer.toString();
    }

    // Inserts a marker after the third character before the id is written to disk
    private static String encodeId(String udid) {
        if (!TextUtils.isEmpty(udid)) {
            // Ids shorter than 3 characters are written unchanged. For example, "abcdef" becomes
            // "abc", then the marker, then "def".
            if (udid.length() >= 3) {
                StringBuffer buffer = new StringBuffer(udid);
                buffer.insert(3, "90d!@#$%^&12f");
                udid = buffer.toString();
            }
        }
        return udid;
    }

    private static String decodeId(String encodeId) {
        String decodeUdid = null;
        if (!TextUtils.isEmpty(encodeId)) {
            String key = "90d!@#$%^&12f";

            // The marker must appear somewhere, but it is removed from index 3 onward. An id
            // without it decodes to null, so an unencoded copy is treated as absent.
            if (encodeId.length() >= 3 && encodeId.contains(key)) {
                StringBuffer buffer = new StringBuffer(encodeId);
                buffer.delete(3, 3 + key.length());
                decodeUdid = buffer.toString();
            }
        }
        return decodeUdid;
    }
}
