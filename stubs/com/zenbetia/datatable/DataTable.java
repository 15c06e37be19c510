/* Stand-in for the data-access framework's query result, which is not in this repo: the rows a query returned. */
package com.zenbetia.datatable;

import java.util.ArrayList;
import java.util.List;

public class DataTable {
	private final List<DataRow> rows = new ArrayList<DataRow>();

	public List<DataRow> getRows() {
		return rows;
	}
}
