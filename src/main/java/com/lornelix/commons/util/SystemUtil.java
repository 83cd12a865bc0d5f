/*
 * Reads two JVM system properties once, when the class loads, and keeps them as constants.
 */
package com.lornelix.commons.util;

public class SystemUtil {

    public static final String JAVA_VM_VERSION = System.getProperty("java.vm.version");

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
