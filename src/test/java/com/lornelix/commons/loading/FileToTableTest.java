/*
 * Loads GBK text files into an H2 CARD table with the delimited loader and the fixed-width loader,
 * then reads the rows back ordered by ID. The tests cover skipping a leading line, trimming, blank
 * lines, extra fields, truncate and append modes, byte-based column widths, refusal of a first
 * line that does not fit, and rollback when a value is too long. The column lengths 4, 6 and 5
 * limit each field.
 */
package com.lornelix.commons.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FileToTableTest {

    private Connection conn;

    @Before
    public void setUp() throws Exception {
        // An unnamed H2 in-memory URL gives each connection its own private database, which
        // disappears when tearDown closes it.
        conn = DriverManager.getConnection("jdbc:h2:mem:");
        try (Statement st = conn.createStatement()) {
            st.execute("create table CARD(ID varchar(4), NAME varchar(6), AMT varchar(5))");
        }
    }

    @After
    public void tearDown() throws Exception {
        conn.close();
    }

    private static String file(String... lines) throws Exception {
        File f = File.createTempFile("load", ".txt");
        f.deleteOnExit();
        // GBK makes a Chinese character two bytes, which the fixed-width test depends on.
        Files.write(f.toPath(), Arrays.asList(lines), Charset.forName("GBK"));
        return f.getPath();
    }

    private String rows() throws SQLException {
        StringBuilder sb = new StringBuilder();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("select ID, NAME, AMT from CARD order by ID")) {
            while (rs.next()) {
                sb.append(rs.getString(1)).append(',').append(rs.getString(2)).append(',')
                        .append(rs.getString(3)).append(';');
            }
        }
        return sb.toString();
    }

    @Test
    public void delimitedFileTruncateAndAppend() throws Exception {
        // With the final argument 1, the header line is not loaded. The expected rows show that
        // the leading space is trimmed, the blank line adds no row, and the fourth field extra is
        // dropped.
        String f = file("ID|NAME|AMT", "0001| Alice|100", "", "0002|Bob|2|extra");
        CharSplitFileToTable loader = new CharSplitFileToTable(conn, f, "card", "|", 1);
        assertEquals(2, loader.loadFileToTable());
        assertEquals("0001,Alice,100;0002,Bob,2;", rows());

        loader.setLoadMode(FlatFileToTable.LOADMODE_APPEND);
        // Append mode adds both rows again, so the table holds 4 rows.
        assertEquals(2, loader.loadFileToTable());
        assertEquals(4, rows().split(";").length);

        loader.setLoadMode(FlatFileToTable.LOADMODE_TRUNCATE);
        loader.loadFileToTable();
        // Truncate mode empties the table first, leaving only the 2 rows from this load.
        assertEquals("0001,Alice,100;0002,Bob,2;", rows());
    }

    @Test
    public void fixedWidthFileCutByBytes() throws Exception {
        // Widths 4, 6, 5 in GBK bytes; a Chinese character takes two. The first line is too
        // long and its tail is ignored.
        String f = file("HEADER", "0001张三  00100XX", "0002Bob   00002");
        // The widths add up to 4 + 6 + 5 = 15 bytes. The two characters take 4 bytes and the two
        // spaces 2 more, so NAME fills its 6 bytes and is trimmed to the two characters.
        FixLengthFileToTable loader = new FixLengthFileToTable(conn, f, "card", 1);
        assertEquals(2, loader.loadFileToTable());
        assertEquals("0001,张三,00100;0002,Bob,00002;", rows());
    }

    @Test
    public void firstLineThatDoesNotFitIsRefused() throws Exception {
        try {
            // These loaders take no skip count, so the first line is checked against the table.
            // Two fields cannot fill three columns, and 9 bytes are shorter than 15.
            new CharSplitFileToTable(conn, file("0001|Alice"), "card");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            new FixLengthFileToTable(conn, file("0001Alice"), "card");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void overLengthFieldRollsBackItsBatch() throws Exception {
        new CharSplitFileToTable(conn, file("0001|Alice|100"), "card").loadFileToTable();
        CharSplitFileToTable loader =
                new CharSplitFileToTable(conn, file("0002|Bob|2", "0003|Christopher|3"), "card");
        loader.setLoadMode(FlatFileToTable.LOADMODE_APPEND);
        try {
            loader.loadFileToTable();
            fail();
        } catch (SQLException expected) {
        }
        assertEquals("0001,Alice,100;", rows());
    }
}
