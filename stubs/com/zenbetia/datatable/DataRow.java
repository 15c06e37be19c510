/* Stand-in for the data-access framework's result row, which is not in this repo: column values by name, in any case. */
package com.zenbetia.datatable;

import java.util.Map;
import java.util.TreeMap;

public class DataRow {
	private final Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public void put(String column, String value) {
		values.put(column, value);
	}

	/* The column's text, "" for SQL NULL. */
	public String getString(String column) {
		String value = values.get(column);
		return value == null ? "" : value;
	}

	/* The column's text, null for SQL NULL. */
	public String getStringNull(String column) {
		return values.get(column);
	}
}
