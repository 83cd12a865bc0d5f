/*
 * Compresses files with gzip or into zip archives, computes MD5 digests of files as lowercase hex,
 * and deletes single files. compressFile names the archive after the device serial and a
 * second-resolution timestamp, then hands the stream to the private recursive zip, which writes
 * one entry per file and one directory entry per folder. Both MD5 methods read in 1024-byte
 * chunks: getFileMD5 formats the digest through bytesToHexString, while getFileMd5 pads a
 * BigInteger to 32 hex digits. The methods share no state.
 */
package com.example.appstore.appstore.utils;

import android.os.Build;

import com.alibaba.fastjson.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    /**
     * 文件压缩gzip
     */
    public static void zip(File src, File dest) throws IOException {

        // Both streams start as null so the finally block can reach them whether or not opening
        // succeeded.
        GZIPOutputStream out = null;

        //提供了一个从文件读取字节的方法类
        FileInputStream in = null;

        try {
            // dest is opened before src, so an existing dest is already truncated if src then
            // fails to open.
            out = new GZIPOutputStream(new FileOutputStream(dest));

            in = new FileInputStream(src);

            // 只要文件输入流没有读完就继续执行
            int len;

            //1024为缓存区的大小
            byte[] buf = new byte[1024];

            //read会把读到的内容放进缓存区，并返回读到的数据长度
            while ((len = in.read(buf)) != -1) {

                //从缓冲区获取指定长度的字节并写入此输出流
                out.write(buf, 0, len);
            }
            // finish writes the gzip trailer, which holds the CRC and length, before the streams
            // are closed.
            out.finish();
        } finally {
            // out is closed before in, and an IOException from the copy still propagates after
            // both close calls.
            IOUtils.close(out);
            IOUtils.close(in);
        }

    }


    /*
     *
     * 压缩
     */
    public static String compressFile(String srcPathName) {

        // The pattern yields 14 digits running from year to second, so two calls within the same
        // second produce the same name.
        SimpleDateFormat simple = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = simple.format(new Date(System.currentTimeMillis()));
        // The same serial_time string is also passed to the recursive zip as the base entry name.
        String fileName = Build.SERIAL+"_"+time;
        File fileSave = new File("storage/emulated/0/zip/" + fileName + ".zip");
        File zipDir=new File("storage/emulated/0/zip/");
        if (!zipDir.exists()){
            zipDir.mkdirs();
        }
        // An archive made earlier in this exact second is returned as it is, and srcPathName is
        // not zipped again.
        if (fileSave.exists()) {
            //文件已存在直接返回
            return fileSave.getAbsolutePath();
        }
        // Any exception from opening or writing makes the method return "-1" instead of a path, so
        // callers must check for that string.
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(fileSave);
            // CheckedOutputStream passes every byte written to the archive file through CRC32 on
            // its way to disk.
            CheckedOutputStream cos = new CheckedOutputStream(fileOutputStream, new CRC32());
            ZipOutputStream zipOutputStream = new ZipOutputStream(cos);
            // fileName, not the source's own name, becomes the base entry, so a source folder's
            // contents land under a folder named serial_time/ inside the archive.
            zip(zipOutputStream, fileName, new File(srcPathName));
            zipOutputStream.flush();
            // Closing the ZipOutputStream writes the zip central directory and closes the wrapped
            // streams.
            zipOutputStream.close();
        } catch (Exception e) {
            return "-1";
        }
        return fileSave.getAbsolutePath();
    }

    /**
     * Writes file into the archive recursively, with baseDir as the entry path for this node. A
     * folder adds baseDir/ and recurses with baseDir/ plus each child's name, so a tree
     * root/a/b.txt under base N yields the entries N/, N/a/ and N/a/b.txt. A plain file given at
     * the top level has no slash in baseDir, so it is stored under its own name instead.
     */
    private static void zip(ZipOutputStream zipOutputStream, String baseDir, File file) throws IOException {
        if (!file.isDirectory()) {

            // inside a folder, baseDir is the file's path in the archive
            ZipEntry entry = new ZipEntry(baseDir.contains("/") ? baseDir : file.getName());
            zipOutputStream.putNextEntry(entry);
            FileInputStream input = new FileInputStream(file);
            int len = 0;
            byte[] buf = new byte[1024];
            while ((len = input.read(buf)) != -1) {
                zipOutputStream.write(buf, 0, len);
            }
            zipOutputStream.flush();
            input.close();

        } else {
            File[] fileList = file.listFiles();
            // An empty folder still gets its own trailing-slash entry, so it is kept in the
            // archive.
            String entryName = baseDir + "/";
            ZipEntry entry = new ZipEntry(entryName);
            zipOutputStream.putNextEntry(entry);

            for (File f : fileList) {
                zip(zipOutputStream, entryName + f.getName(), f);
            }
        }
    }


    /**
     * 取得文件的摘要
     */
    public static String getFileMD5(String filePath) {
        // Returns null when the path is not a regular file, or when the MessageDigest lookup or
        // reading throws. Otherwise it returns the 32-character lowercase hex MD5, because
        // bytesToHexString gives two characters for each of the 16 digest bytes.
        File file = new File(filePath);
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Only len bytes are passed to update, so a short final chunk adds none of the stale
            // bytes left in the buffer.
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception ignored) {
            return null;
        }
        return bytesToHexString(digest.digest());
    }

    /**
     * byte[]数据转化为字符串形式
     *
     * @return String
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Null or empty input returns null, not an empty string.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF maps a negative byte into 0-255, so (byte)-1 becomes 255 and
            // prints as ff rather than ffffffff.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Values below 16 get a leading zero, so 0x0a prints as 0a and every byte takes
            // exactly two characters.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }


    /**
     * 删除文件
     */
    public static boolean deleteFile(String fileName) {
        File file = new File(fileName);
        // Directories and missing paths return false, and only a regular file reaches delete,
        // whose own result is returned.
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }


    /**
     * Computes the same MD5 as getFileMD5 but takes a File, accepts null, builds the hex through
     * BigInteger and closes the stream in finally even when reading throws.
     */
    public static String getFileMd5(File file) {
        if (null == file || !file.isFile()) {
            return null;
        }
        // 摘要算法
        MessageDigest messageDigest;
        // 文件输入流
        FileInputStream fileInputStream = null;
        int byteArrayLen = 1024;
        // 缓冲区大小
        byte[] buffer = new byte[byteArrayLen];
        // 读取长度
        int length;
        try {
            // 获取摘要算法实例
            messageDigest = MessageDigest.getInstance("MD5");
            // 获取文件输入流
            fileInputStream = new FileInputStream(file);
            // 读取文件内容，添加到messageDigest中
            while ((length = fileInputStream.read(buffer)) != -1) {
                messageDigest.update(buffer, 0, length);
            }
            // 获取摘要的byte数组
            byte[] digestBytes = messageDigest.digest();
            // Signum 1 treats the digest as a positive number, so a leading byte of 0x80 or more
            // does not make it negative.
            BigInteger bigInteger = new BigInteger(1, digestBytes);
            // %032x pads with leading zeros, because a digest starting with a 00 byte would
            // otherwise print fewer than 32 digits.
            return String.format("%032x", bigInteger);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != fileInputStream) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an exception, so null signals failure.
        return null;
    }
}
