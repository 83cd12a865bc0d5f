/*
 * Loads a delimited flat file into a database table by splitting each line into one value per
 * column. Each constructor stores the connection, file, upper-cased table name and any separator
 * or skip count before calling init(), so those values are already set while init() runs.
 * testFirstLine checks the first line's item count against the number of columns in colsMetaData,
 * and splitLine turns each line into its values; both split with splitWorker and keep empty
 * tokens.
 */
package com.lornelix.commons.loading;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class CharSplitFileToTable extends FlatFileToTable {

    /**
     * Default separator is a single pipe; null makes splitWorker split on whitespace, and a string
     * of several characters treats each of them as a separator on its own.
     */
    private String separatorChars = "|";
    /**
     * Null turns off the stripping of enclosing characters in splitLine.
     */
    private String encloseChars = null;

    /**
     * <p>
     * Splits a String by the given separator characters, returning at most
     * <code>max</code> elements.
     * </p>
     *
     * @param str
     *            the String to parse, may be <code>null</code>
     * @param separatorChars
     *            the separate character
     * @param max
     *            the maximum number of elements to include in the array. A zero
     *            or negative value implies no limit.
     * @param preserveAllTokens
     *            if <code>true</code>, adjacent separators are treated as empty
     *            token separators; if <code>false</code>, adjacent separators
     *            are treated as one separator.
     * @return an array of parsed Strings, <code>null</code> if null String
     *         input
     */
    private static String[] splitWorker(final String str, final String separatorChars, final int max,
            final boolean preserveAllTokens) {
        if (str == null) {
            return null;
        }
        final int len = str.length();
        if (len == 0) {
            // An empty line still yields one empty item, not an empty array.
            return new String[]{""};
        }
        final List list = new ArrayList();
        // sizePlus1 counts the token about to be added; once it reaches max, the rest of the
        // string becomes the last token, e.g. max 2 on "a|b|c" gives "a" and "b|c". A max of zero
        // or below never matches.
        int sizePlus1 = 1;
        int i = 0, start = 0;
        // match means token characters were seen since start; lastMatch means the last character
        // examined was a separator that closed a token, which lets a trailing separator yield a
        // final empty token.
        boolean match = false;
        boolean lastMatch = false;
        if (separatorChars == null) {
            // Null separator means use whitespace
            while (i < len) {
                if (Character.isWhitespace(str.charAt(i))) {
                    if (match || preserveAllTokens) {
                        lastMatch = true;
                        if (sizePlus1++ == max) {
                            i = len;
                            lastMatch = false;
                        }
                        list.add(str.substring(start, i));
                        match = false;
                    }
                    // start moves past the separator; without preserveAllTokens a run of
                    // separators adds nothing, so "a||b" gives a and b, but a, empty, b when empty
                    // tokens are kept.
                    start = ++i;
                    continue;
                }
                lastMatch = false;
                match = true;
                i++;
            }
        } else if (separatorChars.length() == 1) {
            // Optimise 1 character case
            final char sep = separatorChars.charAt(0);
            while (i < len) {
                if (str.charAt(i) == sep) {
                    if (match || preserveAllTokens) {
                        lastMatch = true;
                        if (sizePlus1++ == max) {
                            i = len;
                            lastMatch = false;
                        }
                        list.add(str.substring(start, i));
                        match = false;
                    }
                    start = ++i;
                    continue;
                }
                lastMatch = false;
                match = true;
                i++;
            }
        } else {
            // standard case
            while (i < len) {
                if (separatorChars.indexOf(str.charAt(i)) >= 0) {
                    if (match || preserveAllTokens) {
                        lastMatch = true;
                        if (sizePlus1++ == max) {
                            i = len;
                            lastMatch = false;
                        }
                        list.add(str.substring(start, i));
                        match = false;
                    }
                    start = ++i;
                    continue;
                }
                lastMatch = false;
                match = true;
                i++;
            }
        }
        // && binds before ||: the tail is added when it holds a token, or when empty tokens are
        // kept and the line ended on a separator, so "a|" gives a and an empty string.
        if (match || preserveAllTokens && lastMatch) {
            list.add(str.substring(start, i));
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    public CharSplitFileToTable(Connection conn, String flatFile, String tableName) throws Exception {
        this.conn = conn;

        this.flatFile = flatFile;
        // The table name is upper-cased before init(), while the log message shows it as passed
        // in.
        this.tableName = tableName.toUpperCase();
        logger.info("CharSplitFileToTable:file=" + this.flatFile + ";table=" + tableName);

        init();
    }
    public CharSplitFileToTable(Connection conn, String flatFile, String tableName, String separatorChars)
            throws Exception {
        this.conn = conn;

        this.flatFile = flatFile;
        this.tableName = tableName.toUpperCase();
        this.separatorChars = separatorChars;
        logger.info("CharSplitFileToTable:file=" + this.flatFile + ";table=" + tableName);

        init();
    }
    public CharSplitFileToTable(Connection conn, String flatFile, String tableName, String separatorChars,
            int skipLines) throws Exception {
        this.conn = conn;

        this.flatFile = flatFile;
        this.tableName = tableName.toUpperCase();
        this.separatorChars = separatorChars;
        this.skipLines = skipLines;
        logger.info("CharSplitFileToTable:file=" + this.flatFile + ";table=" + tableName + ";skipLines="
                + this.skipLines);

        init();
    }

    public String getSeparatorChars() {
        return separatorChars;
    }

    public void setSeparatorChars(String separatorChars) {
        this.separatorChars = separatorChars;
    }

    public String getEncloseChars() {
        return encloseChars;
    }

    public void setEncloseChars(String encloseChars) {
        this.encloseChars = encloseChars;
    }

    protected boolean testFirstLine(String firstLine) throws Exception {
        // A max of -1 with empty tokens kept means a trailing separator counts as an item, e.g.
        // "a|b|" gives three.
        String[] items = splitWorker(firstLine, separatorChars, -1, true);

        if (items.length < this.colsMetaData.size()) {
            throw new IllegalArgumentException("The file " + this.flatFile + " cannot map to table " + tableName
                    + ". the items not equal table columns: items is " + items.length + " but columns is "
                    + this.colsMetaData.size());
        } else if (items.length > this.colsMetaData.size()) {
            // Extra items are tolerated only when ignoreOverLengthData is set, and then just
            // logged; fewer items always throw. The method returns true or throws.
            if (!this.ignoreOverLengthData) {
                throw new IllegalArgumentException("The file " + this.flatFile + " cannot map to table " + tableName
                        + ". the items not equal table columns: items is " + items.length + " but columns is "
                        + this.colsMetaData.size());
            }
            logger.warn("The file " + this.flatFile + " items=" + items.length + " and the table " + tableName
                    + " columns=" + this.colsMetaData.size());
        }
        return true;
    }
    protected Object[] splitLine(int[] fieldLens, String line) {
        String[] items = splitWorker(line, separatorChars, -1, true);
        // Trimming runs before enclose stripping, so blanks outside the enclosing characters are
        // removed, e.g. the field ' "x" ' with encloseChars " ends as x.
        if (this.trimField) {
            String[] revItems = new String[items.length];
            for (int i = 0; i < items.length; i++) {
                revItems[i] = items[i].trim();
            }
            items = revItems;
        }
        if (encloseChars != null) {
            // The line is already split, so a separator inside enclosing characters still divides
            // the field; prefix and suffix are each removed once and on their own, so a lone
            // enclose character becomes an empty string.
            for (int i = 0; i < items.length; i++) {
                if (items[i].startsWith(encloseChars))
                    items[i] = items[i].substring(encloseChars.length());
                if (items[i].endsWith(encloseChars))
                    items[i] = items[i].substring(0, items[i].length() - encloseChars.length());
            }
        }
        return items;
    }
}
