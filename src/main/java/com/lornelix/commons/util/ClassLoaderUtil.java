/*
 * Adds jar files, zip files and directories to the system class loader's search path at runtime,
 * by calling the protected addURL method of URLClassLoader reflectively. The File overload filters
 * and adds one entry, and the String overload wraps a path. The recursive overload walks a
 * directory tree through them.
 */
package com.lornelix.commons.util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class ClassLoaderUtil {

	private ClassLoaderUtil(){
		
	}
	
	private static Method getAddURLMethod() {
        Method method = null;
        try {
            // addURL is protected, so it is looked up and made accessible on each call; a failure
            // becomes an IllegalStateException that reaches the caller, unlike the false result
            // for other errors.
            method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            method.setAccessible(true);
        } catch (Exception e) {
        	throw new IllegalStateException(e.getMessage());
        }
        
        return method;
    }

    public static URLClassLoader getSystemClassLoader() {
        // The cast throws ClassCastException when the system loader is not a URLClassLoader, and
        // addToClasspath does not catch it.
        return (URLClassLoader) ClassLoader.getSystemClassLoader();
    }

    public static void addToClasspath(final File file, final boolean subfolder) {

        // Files in a directory are added before its subdirectories are recursed into, so shallower
        // jars come first on the path; without subfolder, the directory itself is added as one
        // entry.
        if (subfolder && file.isDirectory()) {
            File[] files = file.listFiles();

            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if (f.isFile()) {
                    addToClasspath(f);
                }
            }

            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if (f.isDirectory()) {
                    addToClasspath(f, true);
                }
            }
        } else {
            addToClasspath(file);
        }
    }

    public static boolean addToClasspath(final File file) {
    	if(file == null || !file.exists()){
    		return false;
    	}
    	
    	// Only plain files need the .jar or .zip extension, checked case-insensitively;
    	// directories are added without a check.
    	if(file.isFile()){
    		String fileName = file.getAbsolutePath().toLowerCase();
    		
    		if(!fileName.endsWith(".jar") && !fileName.endsWith(".zip")){
    			return false;
    		}
    	}
    	
        Method addURLMethod = getAddURLMethod();
        URLClassLoader urlClassLoader = getSystemClassLoader();
        
        try {
        	// Any failure here, such as a malformed URL or a failed reflective call, makes the
        	// method return false.
        	addURLMethod.invoke(urlClassLoader,file.toURI().toURL());
        } catch (Exception e) {
        	return false;
        }
        
        return true;
    }

    public static boolean addToClasspath(final String path) {
    	if(path == null || path.length() == 0){
    		return false;
    	}
    	
        return addToClasspath(new File(path));
    }
    
}
