/* Stand-in for the data-access framework's database, which is not in this repo: tells its dialect and runs SQL. */
package com.zenbetia.datasource;

import com.zenbetia.datatable.DataTable;
import com.zenbetia.exception.EcityException;

public interface IDatabase {
	DbInfo getDbInfo();

	void executeSqlNoQuery(String sql) throws EcityException;

	DataTable executeSql(String sql) throws EcityException;
}
