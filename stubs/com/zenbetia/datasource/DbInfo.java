/* Stand-in for the data-access framework's database description, which is not in this repo: the dialect's name ("sql" for SQL Server). */
package com.zenbetia.datasource;

public class DbInfo {
	private final String dbType;

	public DbInfo(String dbType) {
		this.dbType = dbType;
	}

	public String getDbType() {
		return dbType;
	}
}
