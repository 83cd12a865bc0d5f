/*
 * Builds INSERT, UPDATE and DELETE statements from maps of column name to value and runs each
 * through one prepared statement. A null value is written as the SQL literal null and a Number is
 * written inline with toString. Any other value becomes a ? placeholder, and its toString is
 * appended to a parameter list in the order the placeholders appear in the text. executeUpdate
 * then binds that list as strings starting at index 1, so the text and the list must be built in
 * step.
 */
package com.lornelix.commons.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatabaseUtil {
	protected static Log logger = LogFactory.getLog(DatabaseUtil.class);

	// 添加数据
	@SuppressWarnings({"rawtypes", "unchecked"})
    public static void insert(Connection con, String tableName, Map dataset)
			throws SQLException {
		List<String> params = new ArrayList<String>();
		// buildInsert fills params as a side effect, which is why the list is created here and
		// then handed on to executeUpdate.
		String sql = buildInsert(tableName, dataset, params);

		if (logger.isDebugEnabled()) {
			logger.debug(sql);
		}
		executeUpdate(con, sql, params);
	}

	// 添加数据
	@SuppressWarnings({"rawtypes", "unchecked"})
    public static void insert(Statement statement, String tableName, Map dataset)
			throws SQLException {
		List<String> params = new ArrayList<String>();
		String sql = buildInsert(tableName, dataset, params);

		if (logger.isDebugEnabled()) {
			logger.debug(sql);
		}

		// Only the statement's connection is used; a new prepared statement is built on it.
		executeUpdate(statement.getConnection(), sql, params);
	}

	@SuppressWarnings({"rawtypes"})
	private static String buildInsert(String tableName, Map dataset,
			List<String> params) {
		StringBuffer sb = new StringBuffer();
		sb.append("insert into " + tableName + "(");
		// The entry array is taken once and walked twice, so the n-th column name and the n-th
		// value always come from the same entry. For a map iterating name="a", age=3, memo=null,
		// the result is "insert into t(name, age, memo) values(?, 3, null)" with params ["a"].
		Object entries[] = dataset.entrySet().toArray();
		for (int i = 0; i < entries.length; i++) {
			Map.Entry entry = (Map.Entry) entries[i];
			sb.append((String) entry.getKey());
			if (i < entries.length - 1)
				sb.append(", ");
		}

		sb.append(") " + "values(");
		for (int i = 0; i < entries.length; i++) {
			Map.Entry entry = (Map.Entry) entries[i];
			Object colVal = entry.getValue();
			if (colVal == null)
				sb.append("null");
			else if (colVal instanceof Number)
				sb.append(colVal.toString());
			else {
				sb.append("?");
				params.add(colVal.toString());
			}
			if (i < entries.length - 1)
				sb.append(", ");
		}

		sb.append(")");
		return sb.toString();
	}

	@SuppressWarnings({"rawtypes"})
	private static String buildWhere(Map where, List<String> params) {
		StringBuffer sb = new StringBuffer();
		// An empty map yields an empty string, which the update and delete helpers treat as having
		// no where clause.
		Object entries[] = where.entrySet().toArray();
		for (int i = 0; i < entries.length; i++) {
			Map.Entry entry = (Map.Entry) entries[i];
			String colName = (String) entry.getKey();
			Object colVal = entry.getValue();
			if (colVal == null)
				sb.append(colName + " is null");
			else if (colVal instanceof Number)
				sb.append(colName + "=" + colVal.toString());
			else {
				sb.append(colName + "=?");
				params.add(colVal.toString());
			}
			if (i < entries.length - 1)
				sb.append(" and ");
		}
		return sb.toString();
	}

	private static int executeUpdate(Connection con, String sql,
			List<String> params) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = con.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				statement.setString(i + 1, params.get(i));
			}
			// Returns the affected row count; the statement is passed to DbUtil.closeQuietly in
			// the finally block whether execution succeeds or throws.
			return statement.executeUpdate();
		} finally {
			DbUtil.closeQuietly(statement);
		}
	}

	// 更新数据
	@SuppressWarnings({"rawtypes", "unchecked"})
    public static int update(Connection con, String tableName, Map dataset,
			Map where) throws SQLException {
		List<String> whereParams = new ArrayList<String>();
		String whereSql = buildWhere(where, whereParams);
		return update(con, tableName, dataset, whereSql, whereParams);
	}

	// 更新多条数据   特别注意:参数where前不含有关键字where
	@SuppressWarnings({"rawtypes"})
    public static int update(Connection con, String tableName, Map dataset,
			String where) throws SQLException {
		// The where text is appended verbatim after the keyword, and no values are bound for it.
		return update(con, tableName, dataset, where, new ArrayList<String>());
	}

	@SuppressWarnings({"rawtypes"})
	private static int update(Connection con, String tableName, Map dataset,
			String where, List<String> whereParams) throws SQLException {
		StringBuffer sb = new StringBuffer();
		List<String> params = new ArrayList<String>();
		sb.append("update " + tableName + " set ");
		Object entries[] = dataset.entrySet().toArray();

		for (int i = 0; i < entries.length; i++) {
			Map.Entry entry = (Map.Entry) entries[i];
			String colName = (String) entry.getKey();
			Object colVal = entry.getValue();
			if (colVal == null)
				sb.append(colName + "=null");
			else if (colVal instanceof Number)
				sb.append(colName + "=" + colVal.toString());
			else {
				sb.append(colName + "=?");
				params.add(colVal.toString());
			}
			if (i < entries.length - 1)
				sb.append(", ");
		}

		// A null or whitespace-only where leaves out the clause, so the update applies to every
		// row of the table.
		if (where != null && where.trim().length() > 0) {
			sb.append(" where ");
			sb.append(where);
			// Where parameters go after the set parameters because their placeholders come later
			// in the text: set {name="a"} with where {id="7"} gives "update t set name=? where
			// id=?", bound as ["a","7"].
			params.addAll(whereParams);
		}

		if (logger.isDebugEnabled()) {
			logger.debug(sb.toString());
		}

		return executeUpdate(con, sb.toString(), params);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
    public static int delete(Connection conn, String tableName, Map conditions)
			throws SQLException {
		List<String> params = new ArrayList<String>();
		String whereSql = buildWhere(conditions, params);
		return delete(conn, tableName, whereSql, params);
	}

	/**
	 * 删除数据
	 * @param conn Connection
	 * @param tableName String
	 * @param where String
	 * @return int
	 * @throws SQLException
	 */
	public static int delete(Connection conn, String tableName,
			String where) throws SQLException {
		return delete(conn, tableName, where, new ArrayList<String>());
	}

	private static int delete(Connection conn, String tableName,
			String where, List<String> whereParams) throws SQLException {
		StringBuffer sb = new StringBuffer();
		List<String> params = new ArrayList<String>();
		sb.append("delete from " + tableName);
		// As in update, a missing condition deletes every row of the table, and this also happens
		// when delete is called with an empty conditions map.
		if (where != null && where.trim().length() > 0) {
			sb.append(" where ");
			sb.append(where);
			params.addAll(whereParams);
		}

		if (logger.isDebugEnabled()) {
			logger.debug(sb.toString());
		}

		return executeUpdate(conn, sb.toString(), params);

	}
}
