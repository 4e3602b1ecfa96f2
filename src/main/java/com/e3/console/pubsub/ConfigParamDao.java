/*
 * Reads and writes the config_param table through the console's JDBC connection. Each method opens
 * and closes its own connection, so the calls are independent and share no state.
 */
package com.e3.console.pubsub;

import com.e3.console.manager.ServerInitor;
import com.e3.orm.e3.ConfigParam;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 控制台参数表 config_param 的读写（经控制台数据库连接）
 */
public class ConfigParamDao {

	/**
	 * Turns a null from ServerInitor.getConn into an SQLException, so callers get one failure path
	 * instead of a NullPointerException.
	 */
	private static Connection getConn() throws SQLException, ClassNotFoundException {
		Connection con = ServerInitor.getConn();
		if (con == null) {
			throw new SQLException("无法连接控制台数据库");
		}
		return con;
	}

	/**
	 * Returns every row with no filter or ordering, and an empty list when the table is empty.
	 */
	public static List<ConfigParam> getConfigParams() throws SQLException, ClassNotFoundException {
		List<ConfigParam> list = new ArrayList<ConfigParam>();
		Connection con = getConn();
		try {
			PreparedStatement ps = con.prepareStatement("select fid,ftype,fvalue from config_param");
			ResultSet rset = ps.executeQuery();
			while (rset.next()) {
				ConfigParam param = new ConfigParam();
				param.setFid(rset.getString(1));
				param.setfType(rset.getString(2));
				param.setfValue(rset.getString(3));
				list.add(param);
			}
		} finally {
			// Closing the connection in finally also releases the statement and result set.
			con.close();
		}
		return list;
	}

	/**
	 * @return -1 该类型没有记录；0 已有相同的值；1 已有记录但值不同
	 */
	public static int isSmsInfoIsExist(String type, String value) throws SQLException, ClassNotFoundException {
		// The three results let a caller choose between insert (-1), doing nothing (0) and update
		// (1).
		Connection con = getConn();
		int result = -1;
		try {
			PreparedStatement ps = con.prepareStatement("select fvalue from config_param where ftype=?");
			ps.setString(1, type);
			ResultSet rset = ps.executeQuery();
			// Example: rows with fvalue "a" and "b", asked for "b": the first row sets result to
			// 1, the second returns 0. Any matching row wins.
			while (rset.next()) {
				if (org.apache.commons.lang.StringUtils.equals(rset.getString(1), value)) {
					// Returning from inside try still runs finally, so the connection is closed on
					// this path too.
					return 0;
				}
				result = 1;
			}
		} finally {
			con.close();
		}
		return result;
	}

	/**
	 * Inserts with no duplicate check, so calling it when the type already exists adds a second
	 * row.
	 */
	public static void saveSmsConfig(ConfigParam param) throws SQLException, ClassNotFoundException {
		Connection con = getConn();
		try {
			PreparedStatement ps = con.prepareStatement("insert into config_param (fid,ftype,fvalue) values (?,?,?)");
			ps.setString(1, param.getFid());
			ps.setString(2, param.getfType());
			ps.setString(3, param.getfValue());
			ps.execute();
		} finally {
			con.close();
		}
	}

	/**
	 * 按类型更新值
	 */
	public static void updateSmsConfig(ConfigParam param) throws SQLException, ClassNotFoundException {
		// Matches on ftype only and ignores fid, so every row of that type gets the new value.
		Connection con = getConn();
		try {
			PreparedStatement ps = con.prepareStatement("update config_param set fvalue=? where ftype=?");
			ps.setString(1, param.getfValue());
			ps.setString(2, param.getfType());
			ps.execute();
		} finally {
			con.close();
		}
	}
}
