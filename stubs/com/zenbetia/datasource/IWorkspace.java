/* Stand-in for the data-access framework's workspace, which is not in this repo: hands out the database it works on. */
package com.zenbetia.datasource;

public interface IWorkspace {
	IDatabase getDb();
}
