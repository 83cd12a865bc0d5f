/*
 * Closes JDBC result sets and statements. A null argument is skipped and any exception from close
 * is swallowed, so cleanup code can call these without a try block.
 */
package com.lornelix.commons.util;

import java.sql.ResultSet;
import java.sql.Statement;

public class DbUtil {

    public static void closeQuietly(ResultSet rs) {
        try {
            if (rs != null) rs.close();
        } catch (Exception ignore) {
        }
    }

    public static void closeQuietly(Statement stmt) {
        try {
            if (stmt != null) stmt.close();
        } catch (Exception ignore) {
        }
    }
}
