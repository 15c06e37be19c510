/* Example caller: stores the positions of a JSON file in PATROL_TRACE on an in-memory H2 database, then reads them back.
 * args: <positions.json> <oracle|sql> <userid> <start> <end> <trackSize> <trackCount>, times as "yyyy-MM-dd HH:mm:ss". */
package com.zenbetia.patrolPosition;

import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.datasource.JdbcWorkspace;
import com.zenbetia.exception.EcityException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.codehaus.jettison.json.JSONArray;

public class Example {
	public static void main(String[] args) throws Exception {
		if (args.length != 7) {
			System.err.println("usage: <positions.json> <oracle|sql> <userid> <start> <end> <trackSize> <trackCount>");
			System.exit(2);
		}
		IWorkspace workspace = open(args[1]);
		String positions = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		int userid = Integer.parseInt(args[2]);
		int trackSize = Integer.parseInt(args[5]);
		int trackCount = Integer.parseInt(args[6]);
		patrolPositionService.save(new JSONArray(positions), trackSize, trackCount, workspace);
		System.out.println(patrolPositionService.getOrPositionAll(userid, args[3], args[4], trackCount, workspace));
		System.out.println(patrolPositionService.getOrPosition(userid, args[3], args[4], trackCount, workspace));
	}

	/* A new in-memory H2 database in the mode of the db type ("sql": SQL Server, else Oracle), holding that dialect's schema. */
	static IWorkspace open(String dbType) throws EcityException {
		String dialect = dbType.equalsIgnoreCase("sql") ? "sql" : "oracle";
		String mode = dialect.equals("sql") ? "MSSQLServer" : "Oracle";
		return new JdbcWorkspace("jdbc:h2:mem:;MODE=" + mode + ";INIT=RUNSCRIPT FROM 'classpath:/schema-" + dialect + ".sql'", dbType);
	}
}
