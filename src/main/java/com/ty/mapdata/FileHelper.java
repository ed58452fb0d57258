/*
 * Small file helpers: a path existence check and a zip extractor that rebuilds the archive's
 * folder tree under a target directory.
 */
package com.ty.mapdata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileHelper {

    /**
     * True for a directory at the path as well as for a file.
     */
    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * 解压 zip 包到目标目录，保留包内的目录结构
     *
     * @param zipPath zip 文件路径
     * @param destDir 目标目录
     * @return 不是 zip 或有文件写不出时返回 false
     */
    public static boolean unZipFile(String zipPath, String destDir) {
        // A file that is not a zip makes the ZipFile constructor throw a ZipException, an
        // IOException, so it is reported as false rather than thrown; try-with-resources closes
        // the archive on every path.
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            // One buffer is reused for every entry.
            byte[] buffer = new byte[8192];
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are resolved under destDir, so "1001/10010001/10010001.json"
                // extracted into root lands at root/1001/10010001/10010001.json.
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // An archive may list a file without a directory entry for its folder, so the
                // parents are created before writing.
                target.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            // A failure part way leaves the entries already written in place.
            e.printStackTrace();
            return false;
        }
    }
}
