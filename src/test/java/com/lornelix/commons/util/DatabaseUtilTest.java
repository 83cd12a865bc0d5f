/*
 * Runs DatabaseUtil insert, update and delete against a throwaway in-memory H2 table, giving
 * column values and where-conditions as maps. After each step the test reads the whole table back
 * as one string and compares it with the expected rows.
 */
package com.lornelix.commons.util;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

public class DatabaseUtilTest {

    /**
     * Builds an ordered map from alternating key and value arguments; null values are kept. An odd
     * count of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String row(Connection conn) throws Exception {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("select ID, NAME, BAL from ACCT order by ID")) {
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                // A SQL NULL comes back from getString as null and is appended as the text "null".
                sb.append(rs.getString(1)).append(',').append(rs.getString(2)).append(',')
                        .append(rs.getString(3)).append(';');
            }
            return sb.toString();
        }
    }

    @Test
    public void insertUpdateDeleteFromAMap() throws Exception {
        // The unnamed in-memory database belongs to this connection alone and is dropped when it
        // closes.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:")) {
            conn.createStatement().execute("create table ACCT(ID varchar(4), NAME varchar(20), BAL int)");
            // The apostrophe in O'Hara must survive into the stored row, as the check below
            // expects.
            DatabaseUtil.insert(conn, "ACCT", map("ID", "A1", "NAME", "O'Hara", "BAL", 5));
            DatabaseUtil.insert(conn.createStatement(), "ACCT", map("ID", "A2", "NAME", null, "BAL", 1));
            assertEquals("A1,O'Hara,5;A2,null,1;", row(conn));

            assertEquals(1, DatabaseUtil.update(conn, "ACCT", map("BAL", 7, "NAME", "Ann"), map("ID", "A1")));
            // The expected count of 1 requires a null condition value to match row A2, which a
            // plain "NAME = NULL" comparison would not match.
            assertEquals(1, DatabaseUtil.update(conn, "ACCT", map("BAL", 2), map("NAME", null)));
            assertEquals("A1,Ann,7;A2,null,2;", row(conn));

            // Both conditions must hold; only A1 has ID A1 and BAL 7.
            assertEquals(1, DatabaseUtil.delete(conn, "ACCT", map("ID", "A1", "BAL", 7)));
            assertEquals("A2,null,2;", row(conn));
        }
    }
}
