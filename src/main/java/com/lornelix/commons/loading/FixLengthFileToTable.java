/*
 * Loads a fixed-width flat file into a database table, where colsMetaData maps each column name to
 * its width held as a string. testFirstLine logs each column's positions and checks the first
 * line's length, in bytes of charset, against the sum of the widths; splitLine then cuts each
 * line's bytes into fields by fieldLens. Widths count encoded bytes, so a multibyte character
 * takes more than one position.
 */
package com.lornelix.commons.loading;

import com.lornelix.commons.util.StringUtil;
import com.lornelix.commons.util.SystemUtil;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.util.Iterator;

public class FixLengthFileToTable extends FlatFileToTable {
    public FixLengthFileToTable(Connection conn, String flatFile, String tableName) throws Exception {
        this.conn = conn;

        this.flatFile = flatFile;
        this.tableName = tableName.toUpperCase();
        logger.info("FixLengthFileToTable:file=" + this.flatFile + ";table=" + tableName);

        init();
    }

    public FixLengthFileToTable(Connection conn, String flatFile, String tableName, int skipLines) throws Exception {
        this.conn = conn;

        this.flatFile = flatFile;
        this.tableName = tableName.toUpperCase();
        this.skipLines = skipLines;
        logger.info("FixLengthFileToTable:file=" + this.flatFile + ";table=" + tableName + ";skipLines="
                + this.skipLines);

        init();
    }

    protected boolean testFirstLine(String firstLine) throws UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();
        sb.append("Columns:");
        sb.append(SystemUtil.LINE_SEPARATOR);
        Iterator it = colsMetaData.keySet().iterator();
        // Positions are 1-based and inclusive, in key set iteration order: widths 3 then 5 log
        // position(1:3) and position(4:8) and give a row size of 8.
        int lastPos = 1;
        int tableRowSize = 0;
        while (it.hasNext()) {
            String name = (String) it.next();
            int len = Integer.parseInt((String) colsMetaData.get(name));
            sb.append(StringUtil.addRightSpace(name, 30));
            sb.append("position(");
            sb.append(lastPos);
            sb.append(":");
            lastPos += len;
            sb.append(lastPos - 1);
            sb.append(")");
            if (it.hasNext()) {
                sb.append(",");
                sb.append(SystemUtil.LINE_SEPARATOR);
            }
            tableRowSize += len;
        }

        logger.info(sb.toString());
        // Length is measured in encoded bytes, matching how splitLine cuts fields.
        int lineSize = firstLine.getBytes(this.charset).length;
        if (lineSize < tableRowSize) {
            throw new IllegalArgumentException("The file " + this.flatFile + " cannot map to table " + tableName
                    + ". the line size less than table row size: linesize is " + lineSize + " but rowsize is "
                    + tableRowSize);
        }
        // A longer line fails unless ignoreOverLengthData is set, and then only a warning is
        // logged; a shorter one always fails.
        if (lineSize > tableRowSize) {
            if (!ignoreOverLengthData) {
                throw new IllegalArgumentException("The file " + this.flatFile + " cannot map to table " + tableName
                        + ". the line size not equal table row size: linesize is " + lineSize + " but rowsize is "
                        + tableRowSize);
            }
            logger.warn("The file " + this.flatFile + " line size large than table row size: linesize=" + lineSize
                    + " and rowsize=" + tableRowSize);
        }
        return true;
    }
    protected Object[] splitLine(int[] fieldLens, String line) {
        Object[] items = new String[fieldLens.length];
        byte[] recordBytes = null;
        try {
            recordBytes = line.getBytes(this.charset);
        } catch (UnsupportedEncodingException e) {
        }
        // startPos advances by each width, so widths [2, 3] on "abcde" yield "ab" and "cde"; bytes
        // past the summed widths are ignored, and a line shorter than that sum makes the String
        // constructor throw IndexOutOfBoundsException.
        int startPos = 0;
        for (int i = 0, j = 0; i < fieldLens.length; i++) {
            String record = "";
            try {
                record = new String(recordBytes, startPos, fieldLens[i], this.charset);
            } catch (UnsupportedEncodingException e1) {
            }
            startPos += fieldLens[i];
            // Trimming happens after decoding, so padding inside a field's width is dropped.
            if (this.trimField)
                record = record.trim();
            items[j++] = record;
        }
        return items;
    }
}
