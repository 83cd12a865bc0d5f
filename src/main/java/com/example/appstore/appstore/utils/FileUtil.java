/*
 * Groups file helpers behind one lazily created instance: path builders, text and byte file reads
 * and writes, recursive deletion and directory size. Every path getter builds on getWorkingDir.
 * That method picks a "jwCcbMis" folder on external storage when isAvailable() reports the storage
 * mounted, and otherwise a folder inside the app's internal files directory. The read and write
 * helpers print the stack trace and report failure as false or null instead of throwing, and they
 * close their streams on both paths.
 */
package com.example.appstore.appstore.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * 文件操作类
 */
public class FileUtil {

    /**
     * Created on the first getInstance() call and kept for the life of the process.
     */
    private static FileUtil _fileUtil = null;

    /**
     * 单例方法
     */
    public static FileUtil getInstance ()
    {
        if (_fileUtil == null)
        {
            _fileUtil = new FileUtil();
        }
        return _fileUtil;
    }

    /**
     *  判断文件夹是否存在，如果不存在并创建文件夹
     */
    public boolean isDirExist(String fileDir)
    {
        try {
            File dir = new File(fileDir);
            // Returns true when the path already exists, even if it is a file; otherwise returns
            // the result of creating it along with any missing parents.
            if (!dir.exists()) {
                return dir.mkdirs();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 判断文件是否存在
     */
    public boolean isFileExist(String fileName)
    {
        try {
            File file = new File(fileName);
            if (file.exists()) {
                return true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Any exception from the existence check is printed and treated as absent.
        return false;
    }

    /**
     * 获取工作目录
     */
    public String getWorkingDir(Context context)
    {
        try {
            String fileDir;
            // The choice is made on each call, so the returned folder can change if storage is
            // mounted or unmounted between calls.
            if (isAvailable())
            {
                fileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "jwCcbMis";
            }
            else
            {
                fileDir = context.getFilesDir().getAbsolutePath() + File.separator + "jwCcbMis" ;
            }
            return fileDir;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Reached only when building the path throws.
        return null;

    }

    /**
     * 获取票据目录
     */
    public String getTicketFilePath(Context context)
    {

        // Folder for ticket files, e.g. "<working dir>/Ticket"; it is not created here, and
        // isDirExist can create it.
        return getWorkingDir(context) + File.separator + "Ticket";
    }

    /**
     * 获取UserDefined目录
     */
    public String getUserDefinedPath(Context context)
    {
        return getWorkingDir(context) + File.separator + "UserDefined";
    }

    /**
     * 获取用户定制票据文件
     */
    public String getUserDefinedTicketFile(Context context)
    {
        return getUserDefinedPath(context) + File.separator + "formatTicket.txt";
    }

    /**
     * 获取签名图片文件
     */
    public String getSignFileName(Context context)
    {
        // sign.png sits inside the Ticket folder, not at the root of the working directory.
        return getTicketFilePath(context) + File.separator + "sign.png";
    }

    /**
     * 获取日志目录
     */
    public String getLogFilePath(Context context)
    {
        return getWorkingDir(context) + File.separator + "Logs";
    }

    /**
     * 获取参数备份文件路径
     */
    public String getMisParamBackupFilePath(Context context)
    {
        return getWorkingDir(context) + File.separator + "misParamBackup.txt";

    }

    /**
     * 获取商户授权文件路径
     */
    public String getMerchantCerFilePath(Context context)
    {
        return getWorkingDir(context) + File.separator + "licence.pin";
    }

    /**
     * 判断SD卡是否可用
     */
    public boolean isAvailable() {
        // Compares the external storage state with MEDIA_MOUNTED, so storage that is read-only or
        // absent counts as unavailable.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * 删除应用内部文件
     */
    public static boolean deleteFile(Context context,String fileName)
    {
        boolean ret = false;
        try {
            // Acts on a file in the app's private internal storage, named without a path; returns
            // false if it was not deleted or the call threw.
            ret = context.deleteFile(fileName);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 函数：写文本文件
     * @param fileName
     * @param contentEncode
     * @param content
     */
    public boolean writeFile(String fileName, String contentEncode, String content)
    {
        OutputStreamWriter out = null;
        FileOutputStream filestream = null;
        try
        {
            File file = new File(fileName);
            // createNewFile leaves an existing file alone; opening the stream next truncates it,
            // so the new content replaces the old.
            file.createNewFile();
            filestream = new FileOutputStream(file);
            // contentEncode is a charset name such as "UTF-8"; an unknown name throws, and the
            // method returns false.
            out = new OutputStreamWriter(filestream, contentEncode);
            out.write(content);
            out.flush();
            out.close();
            filestream.close();
            return true;
        }
        catch(Exception e)
        {
            // Both streams are closed separately on failure, because either may have been opened
            // before the exception.
            e.printStackTrace();
            if (out != null)
            {
                try {
                    out.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (filestream != null)
            {
                try {
                    filestream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return false;
        }
    }

    /**
     * 函数：读取文本文件
     * @param fileName
     * @param contentEncode
     */
    public String readFile(String fileName, String contentEncode)
    {
        BufferedReader reader = null;
        InputStreamReader readstream = null;
        FileInputStream inputstream = null;
        try {
            // An empty file yields an empty string, while a missing file or a bad charset yields
            // null from the end of the method.
            String ret = "";

            inputstream = new FileInputStream(fileName);
            readstream = new InputStreamReader(inputstream, contentEncode);

            reader = new BufferedReader(readstream);

            char[] contents = new char[1024];
            int len;
            // Reads up to 1024 chars per pass and appends each block to the result string.
            while ((len = reader.read(contents)) != -1) {
                ret += new String(contents, 0, len);
            }

            reader.close();
            readstream.close();
            inputstream.close();

            return ret;


        }  catch (Exception e) {
            e.printStackTrace();
            if (reader != null)
            {
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (readstream != null)
            {
                try {
                    readstream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (inputstream != null)
            {
                try {
                    inputstream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * 函数：保存Byte[]到文件
     */
    public boolean writeBytesToFile(String fileName, byte[] contents) {


        FileOutputStream fileout = null;
        try {
            File file = new File(fileName);
            // Same overwrite pattern as writeFile: create the file if it is missing, then truncate
            // it on open and write the whole array.
            file.createNewFile();

            fileout = new FileOutputStream(file);

            fileout.write(contents, 0, contents.length);

            fileout.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            if (fileout != null) {
                try {
                    fileout.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            return false;
        }


    }

    /**
     * 函数：从文件读取byte[]
     */
    public byte[] readBytesFromFile(String fileName) {

        FileInputStream filein = null;

        try
        {
            filein = new FileInputStream(fileName);
            // The array is sized by available() at open time and filled by a single read call.
            int intlength = filein.available();
            byte[] contents = new byte[intlength];
            filein.read(contents,0,contents.length);

            filein.close();

            return contents;

        }
        catch(Exception e)
        {
            e.printStackTrace();
            if (filein != null)
            {
                try
                {
                    filein.close();
                }
                catch(IOException e1)
                {
                    e1.printStackTrace();
                }
            }

            return  null;
        }

    }


    /**
     * 删除缓存的文件apk
     *
     * @param path
     */
    public void delAPK(String path) {
        File file2Delete = new File(path);
        // Deletes only a path that exists; a missing path is ignored, and the result of delete is
        // not checked.
        if (file2Delete.exists()) {
            file2Delete.delete();
        }
    }


    /**
     * 删除指定文件夹下所有文件
     * param path 文件夹完整绝对路径
     */
    public boolean delAllFile(String path) {
        // The result is true only when at least one subdirectory was found and processed; a folder
        // holding only files returns false even after they are deleted.
        boolean flag = false;
        File file = new File(path);
        // A missing path or a plain file returns false without deleting anything.
        if (!file.exists()) {
            return flag;
        }
        if (!file.isDirectory()) {
            return flag;
        }
        String[] tempList = file.list();
        File temp = null;
        for (int i = 0; i < tempList.length; i++) {
            // Avoids a doubled separator when the caller's path already ends with one.
            if (path.endsWith(File.separator)) {
                temp = new File(path + tempList[i]);
            } else {
                temp = new File(path + File.separator + tempList[i]);
            }
            if (temp.isFile()) {
                temp.delete();
            }
            if (temp.isDirectory()) {
                delAllFile(path + "/" + tempList[i]);//先删除文件夹里面的文件
                delFolder(path + "/" + tempList[i]);//再删除空文件夹
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 删除文件夹
     * param folderPath 文件夹完整绝对路径
     */
    public void delFolder(String folderPath) {
        try {
            // The contents go first because File.delete fails on a directory that is not empty.
            delAllFile(folderPath); //删除完里面所有内容
            File myFilePath = new File(folderPath);
            myFilePath.delete(); //删除空文件夹
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取文件大小
     */
    public long getTotalSizeOfFilesInDir(final File dir) {
        // A plain file returns its own length, and a directory sums its children recursively; e.g.
        // a folder holding a 10-byte file and a subfolder with a 5-byte file gives 15.
        if (dir.isFile())
            return dir.length();
        final File[] children = dir.listFiles();
        long total = 0;
        // listFiles returns null when the directory cannot be listed, and such a directory counts
        // as zero.
        if (children != null)
            for (final File child : children)
                total += getTotalSizeOfFilesInDir(child);
        return total;
    }


}
