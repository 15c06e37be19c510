/* Stand-in for the data-access framework's workspace, which is not in this repo: one JDBC connection and the dialect's name. */
package com.zenbetia.datasource;

import com.zenbetia.datatable.DataRow;
import com.zenbetia.datatable.DataTable;
import com.zenbetia.exception.EcityException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class JdbcWorkspace implements IWorkspace, IDatabase {
	private final Connection connection;
	private final DbInfo dbInfo;

	public JdbcWorkspace(String url, String dbType) throws EcityException {
		try {
			connection = DriverManager.getConnection(url);
		} catch (SQLException e) {
			throw new EcityException(e);
		}
		dbInfo = new DbInfo(dbType);
	}

	public IDatabase getDb() {
		return this;
	}

	public DbInfo getDbInfo() {
		return dbInfo;
	}

	public void executeSqlNoQuery(String sql) throws EcityException {
		try (Statement statement = connection.createStatement()) {
			statement.execute(sql);
		} catch (SQLException e) {
			throw new EcityException(e);
		}
	}

	public DataTable executeSql(String sql) throws EcityException {
		DataTable table = new DataTable();
		try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(sql)) {
			ResultSetMetaData meta = result.getMetaData();
			while (result.next()) {
				DataRow row = new DataRow();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i), result.getString(i));
				}
				table.getRows().add(row);
			}
		} catch (SQLException e) {
			throw new EcityException(e);
		}
		return table;
	}
}
