/*
 * Loads the lines of a text file into a database table in batches. init() checks the settings and
 * reads the table's column names and precisions from an empty query into colsMetaData. It also has
 * the subclass validate the first data line. loadFileToTable() runs init(), optionally truncates
 * the table, skips leading lines, then reads up to 2000 non-empty lines at a time. Each chunk goes
 * to writeDataToTable, which turns every line into column values through the subclass's splitLine
 * and runs one batch insert and commit per chunk.
 */
package com.lornelix.commons.loading;

import com.lornelix.commons.util.DbUtil;
import com.lornelix.commons.util.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 将文本文件导入到数据库表的基类 只要传入文件名和表名就可入了
 */
public abstract class FlatFileToTable {
	/**
	 * 添加模式，即从文本文件中导入数据时，以添加模式加入
	 */
	public static final String LOADMODE_APPEND = "append";
	/**
	 * 替换模式，即从文本文件中导入数据时， 以替换模式加入。首先对表清空，然后导入
	 */
	public static final String LOADMODE_TRUNCATE = "truncate";
	/**
	 * 日志记录接口
	 */
	protected final Log logger = LogFactory.getLog(getClass());
	/**
	 * 连接
	 */
	protected Connection conn;
	/**
	 * 文本文件名
	 */
	protected String flatFile;
	/**
	 * 批量加载时，表名
	 */
	protected String tableName;
	/**
	 * Maps column name to its precision stored as a String; insertion order is kept so the insert
	 * SQL placeholders and the colSize array given to splitLine line up with the same column
	 * order.
	 */
	protected final LinkedHashMap colsMetaData = new LinkedHashMap();
	protected String charset = "GBK";
	/**
	 * 是否字符型字段去掉后面的空格，如果为true，则去掉
	 */
	protected boolean trimField = true;
	/**
	 * loadMode is compared case-insensitively with "truncate"; any other value, not just "append",
	 * leaves the table's existing rows in place.
	 */
	protected String loadMode = LOADMODE_TRUNCATE;
	/**
	 * Becomes true only after init() succeeds; from then on init() returns at once, so changing
	 * tableName or flatFile afterwards does not reload the column metadata.
	 */
	protected volatile Boolean inited = Boolean.FALSE;
	/**
	 * 文件中跳过的行数
	 */
	protected int skipLines = 0;
	/**
	 * 是否忽略超长的数据，默认为true
	 */
	protected boolean ignoreOverLengthData = true;

	/**
	 * Returns the first line after skipLines lines, or null if the file ends first; unlike
	 * loadFileToTable, an empty line here is returned as is rather than skipped.
	 */
	protected String readFirstLine(String fileName) throws IOException {
		String ret = null;
		BufferedReader bufferedReader = null;
		FileInputStream in = null;
		InputStreamReader reader = null;
		try {
			in = new FileInputStream(fileName);
			reader = new InputStreamReader(in, charset);
			bufferedReader = new BufferedReader(reader);

			/*
			 * 跳过文件的前skipLines行
			 */
			if (skipLines > 0) {
				for (int i = 0; i < skipLines; i++) {
					String line = bufferedReader.readLine();
					if (line == null)
						return null;
				}
			}

			ret = bufferedReader.readLine();
		} finally {
			IOUtil.closeQuietly(in);
			IOUtil.closeQuietly(reader);
			IOUtil.closeQuietly(bufferedReader);
		}

		return ret;
	}

	/**
	 * Builds the statement from colsMetaData in map order, e.g. columns A and B of table T give
	 * "insert into T(A,B) VALUES(?,?)"; each trailing comma is removed with deleteCharAt.
	 */
	protected String buildInsertSql() {
		StringBuffer sb_Sql = new StringBuffer();
		sb_Sql.append("insert into ");
		sb_Sql.append(tableName);
		sb_Sql.append("(");
		Set cols = colsMetaData.keySet();
		for (Iterator iterator = cols.iterator(); iterator.hasNext();) {
			String colName = (String) iterator.next();
			sb_Sql.append(colName);
			sb_Sql.append(",");
		}
		sb_Sql.deleteCharAt(sb_Sql.length() - 1);
		sb_Sql.append(") ");
		sb_Sql.append("VALUES");
		sb_Sql.append("(");
		for (int i = 0; i < cols.size(); i++) {
			sb_Sql.append("?,");
		}
		sb_Sql.deleteCharAt(sb_Sql.length() - 1);
		sb_Sql.append(")");

		return sb_Sql.toString();
	}

	/**
	 *
	 * @throws Exception
	 *             如果文件头不能识别，则抛出异常
	 */
	protected synchronized void init() throws Exception {
		if (inited)
			return;

		if (this.flatFile == null || this.flatFile.length() == 0) {
			throw new IllegalArgumentException("file name can not be empty");
		}
		if (conn == null) {
			throw new IllegalArgumentException("connection can not be null");
		}
		if (tableName == null || tableName.length() == 0) {
			throw new IllegalArgumentException("tableName can not be empty");
		}

		File file = new File(this.flatFile);
		if (!file.exists()) {
			String msg = "File " + file.getAbsolutePath() + " not exist!";
			logger.error(msg);
			throw new FileNotFoundException(msg);
		}

		int rowSize = 0;
		colsMetaData.clear();

		// The always-false condition returns no rows but still yields the result set metadata
		// needed for column names and precisions.
		String sql = "select * from " + tableName + " where 1=2 ";
		ResultSet res = null;
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			res = ps.executeQuery();

			ResultSetMetaData res_meta = res.getMetaData();

			int colLen = res_meta.getColumnCount();
			for (int i = 1; i <= colLen; i++) {
				String colName = res_meta.getColumnName(i);
				int colSize = res_meta.getPrecision(i);
				colsMetaData.put(colName, String.valueOf(colSize));
				// rowSize is only the sum of precisions and is used solely for the debug log.
				rowSize += colSize;
				if (logger.isDebugEnabled()) {
					logger.debug(tableName + "." + colName + ",size=" + colSize);
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug(tableName + ":rowsize=" + rowSize);
				logger.debug(buildInsertSql());
			}

			String firstLine = readFirstLine(flatFile);
			// An empty file, or one with no lines past skipLines, skips the format test and still
			// completes init.
			if (firstLine != null) {
				if (!testFirstLine(firstLine)) {
					throw new IllegalArgumentException("bad format file:" + flatFile);
				}
			}

			inited = Boolean.TRUE;
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			logger.error("init " + this.getClass().getName() + " failed. table=" + tableName + ";file=" + flatFile);
			throw e;
		} finally {
			DbUtil.closeQuietly(res);
			DbUtil.closeQuietly(ps);
		}
	}

	/**
	 * Only the first lineCount entries of lines are used, since the caller reuses the array and
	 * later slots may hold rows from an earlier chunk; splitLine must return at least one value
	 * per column, bound by position.
	 */
	protected void writeDataToTable(String[] lines, int lineCount) throws SQLException {

		PreparedStatement ps = null;
		try {
			Set cols = colsMetaData.keySet();
			int colLen = cols.size();
			int[] colSize = new int[cols.size()];
			Iterator iterator = cols.iterator();
			int cnt = 0;
			while (iterator.hasNext()) {
				String colName = (String) iterator.next();
				colSize[cnt++] = Integer.parseInt((String) colsMetaData.get(colName));
			}

			String sql = buildInsertSql();
			ps = conn.prepareStatement(sql);

			/*
			 * 将读到的所有行插表
			 */
			for (int i = 0; i < lineCount; i++) {
				Object[] parts = splitLine(colSize, lines[i]);
				for (int j = 1; j <= colLen; j++) {
					ps.setObject(j, parts[j - 1]);
				}

				ps.addBatch();
			}

			ps.executeBatch();
			// Commits once per chunk, so chunks already written stay committed if a later chunk
			// fails; only the failing chunk is rolled back.
			conn.commit();
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			DbUtil.closeQuietly(ps);
		}
	}

	protected void truncateTable() throws SQLException {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			// The table name is placed directly into the SQL text.
			stmt.execute(" truncate table " + tableName);
		} catch (SQLException e) {
			logger.error(" truncate table " + tableName + " failed.", e);
			throw e;
		} finally {
			DbUtil.closeQuietly(stmt);
		}
	}

	/**
	 * 执行文件->表的导入
	 *
	 * @return 导入的非空行数
	 */
	public final long loadFileToTable() throws Exception {
		// init() runs before truncation, so a missing file, bad settings or a rejected first line
		// leave the table untouched.
		init();

		if (LOADMODE_TRUNCATE.equalsIgnoreCase(loadMode)) {
			// 如果是替换的方式导入，则首先清空表
			truncateTable();
		}

		FileInputStream in = null;
		InputStreamReader reader = null;
		BufferedReader bufferedReader = null;
		long ret = 0;
		try {
			// Auto-commit is switched off only after truncateTable(), so commits happen inside
			// writeDataToTable.
			conn.setAutoCommit(false);

			in = new FileInputStream(flatFile);
			reader = new InputStreamReader(in, charset);
			bufferedReader = new BufferedReader(reader);

			String lines[] = new String[2000];
			boolean eof = false;

			/*
			 * 跳过文件的前skipLines行
			 */
			if (skipLines > 0) {
				for (int i = 0; i < skipLines; i++) {
					String line = bufferedReader.readLine();
					if (line == null) {
						if (logger.isDebugEnabled())
							logger.debug("total lines less then skip lines!");
						// Setting eof skips the read loop entirely, so the method returns 0
						// without inserting.
						eof = true;
						break;
					}
				}
			}

			// 批量读2000行
			while (!eof) {
				int count = 0;
				// The loop counts reads, not stored rows, so empty lines shrink the chunk: 2000
				// reads with 10 empty lines give count 1990.
				for (int i = 0; i < lines.length; i++) {
					String line = bufferedReader.readLine();
					if (line == null) {
						eof = true;
						break;
					} else if (line.length() == 0) {
						continue;
					} else {
						lines[count++] = line;
						ret++;
					}
				}
				if (logger.isDebugEnabled()) {
					logger.debug("read " + count + " lines, flush!");
				}

				// When the file ends right at a chunk boundary, the final call gets count 0 and
				// runs an empty batch and commit.
				writeDataToTable(lines, count);

				if (logger.isDebugEnabled()) {
					logger.debug("read " + count + " lines, flush ok!");
				}
			}
		} finally {
			IOUtil.closeQuietly(in);
			IOUtil.closeQuietly(reader);
			IOUtil.closeQuietly(bufferedReader);
		}
		// The result counts non-empty lines read, matching the rows handed to the batches.
		return ret;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public boolean isTrimField() {
		return trimField;
	}

	public void setTrimField(boolean trimField) {
		this.trimField = trimField;
	}

	public String getLoadMode() {
		return loadMode;
	}

	/**
	 *
	 * @param loadMode
	 *            java.lang.String loadMode 导入文件模式 添加模式/替换模式
	 */
	public void setLoadMode(String loadMode) {
		this.loadMode = loadMode;
	}

	public String getFlatFile() {
		return flatFile;
	}

	/**
	 * 文本文件名
	 *
	 * @param newFlatFile
	 *            java.lang.String
	 */
	public void setFlatFile(String newFlatFile) {
		flatFile = newFlatFile;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * 批量加载时，表名
	 *
	 * @param newTableName
	 *            java.lang.String
	 */
	public void setTableName(String newTableName) {
		tableName = newTableName;
	}

	public void setConn(Connection conn) {
		this.conn = conn;
	}

	public int getSkipLines() {
		return skipLines;
	}

	public boolean isIgnoreOverLengthData() {
		return ignoreOverLengthData;
	}

	public void setIgnoreOverLengthData(boolean ignoreOverLengthData) {
		this.ignoreOverLengthData = ignoreOverLengthData;
	}

	/**
	 * Returning false makes init() throw IllegalArgumentException naming the file.
	 */
	protected abstract boolean testFirstLine(String firstLine) throws Exception;

	/**
	 * Receives column precisions in colsMetaData order and must return the line's values in that
	 * same order.
	 */
	protected abstract Object[] splitLine(int[] colSize, String line);

}
