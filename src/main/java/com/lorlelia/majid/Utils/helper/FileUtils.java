/*
 * Static helpers that join a directory and a part name with a slash, then create, delete, measure
 * or open that file. The stream getters return null when opening fails and creation errors are
 * ignored, so callers check results themselves.
 */
package com.lorlelia.majid.Utils.helper;

import android.os.Environment;
import android.util.Log;

import app.renvenix.Downloader.DownLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils{
	
	/**
	 * The returned path is the external storage directory, then DownLoader's directory and
	 * partName with no separator between them; fileAddress appears only in the log line.
	 */
	public static File create(String fileAddress, String partName){
		Log.e("GHL", "FileUtils  Create file address: "+address(fileAddress,partName));
		File extStorageDirectory = Environment.getExternalStorageDirectory();  
		return new File(extStorageDirectory.getPath()+"/"+DownLoader.getInstance().getDir()+partName);
	}

	/**
	 * mkdirs creates any missing parent directories first, so createNewFile has somewhere to
	 * write.
	 */
	public static void forceCreate(String dirAddress, String partName){
		new File(dirAddress).mkdirs();
		File partFile = new File(address(dirAddress , partName));
		try {
			partFile.createNewFile();
		} catch (IOException e) {
		}
	}

	public static void delete(String fileAddress, String partName){
		new File(address(fileAddress,partName)).delete();
	}
	
	/**
	 * File.length gives 0 when the file does not exist.
	 */
	public static long size(String fileAddress, String partName){
		return new File(address(fileAddress,partName)).length();
	}
	
	public static FileOutputStream getOutputStream(String fileAddress, String partName){
		
		FileOutputStream fileData = null;
		
		try {

			// This constructor truncates an existing file instead of appending.
			fileData = new FileOutputStream( address(fileAddress, partName) );

		} catch (FileNotFoundException e) {
		}
		
		return fileData;
	}
	
	public static FileInputStream getInputStream(String fileAddress, String partName){
		
		FileInputStream fileData = null;
		
		try {

			fileData = new FileInputStream( address(fileAddress, partName) );

		} catch (FileNotFoundException e) {
		}
		
		return fileData;
	}

	public static String address(String fileAddress, String partName){
		// For example "/sdcard/dl" and "a.part" give "/sdcard/dl/a.part".
		return fileAddress+"/"+partName;
	}

	
	
}
