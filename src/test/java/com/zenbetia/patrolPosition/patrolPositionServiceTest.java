/*
 * Tests patrolPositionService against a fresh in-memory H2 database per test, opened through
 * Example.open in Oracle or SQL Server mode. The save tests feed positions in the reported shape
 * and check the PATROL_TRACE rows that result. The read tests store five positions with savedFive
 * and check what getOrPositionAll and getOrPosition hand back. The rest call the static helpers
 * directly. The helpers reduce every result to clock times, so assertions compare only which
 * positions came back and in what grouping.
 */
package com.zenbetia.patrolPosition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.datatable.DataRow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class patrolPositionServiceTest {
	/**
	 * Expected TRACEKEY column: the field names in the order save packs a position's values.
	 */
	private static final String KEY = "repay,lon,y,tag,inDetourArea,time,x,nightWatch,userid,planTaskId,speed,overspeed,acu,lat,battery";
	private static final String START = "2026-12-16 00:00:00", END = "2026-12-17 00:00:00";

	/* A position as a patroller reports it: the fields save packs, in the order of KEY. */
	private static JSONObject reported(String time, String lat, String tag) throws Exception {
		return new JSONObject().put("userid", 7).put("time", time).put("lat", lat).put("lon", "114.3").put("tag", tag);
	}

	/* The text save stores for a position made by reported(). */
	private static String packed(String time, String lat, String tag) {
		// In KEY order each absent field holds a single space, commas separate the fields and '|'
		// closes the position, so only lon, tag, time, userid and lat carry values.
		return String.format(" ,114.3, ,%s, ,%s, , ,7, , , , ,%s, ,|", tag, time, lat);
	}

	/* Five positions of patroller 7 saved out of order over several rows: 08:00 to 08:02, then 08:20 and 08:21, about 70 m apart. */
	private static IWorkspace savedFive(String dbType) throws Exception {
		// Latitudes step by 0.00063 degrees, about 70 m, and the 08:02 to 08:20 gap is 1080 s,
		// which the track tests rely on to split the day in two.
		IWorkspace workspace = Example.open(dbType);
		JSONArray positions = new JSONArray()
				.put(reported("2026-12-16 08:20:00", "30.50189", " "))
				.put(reported("2026-12-16 08:01:00", "30.50063", " "))
				.put(reported("2026-12-16 08:21:00", "30.50252", " "))
				.put(reported("2026-12-16 08:00:00", "30.50000", " "))
				.put(reported("2026-12-16 08:02:00", "30.50126", " "));
		patrolPositionService.save(positions, 100, 2, workspace);
		return workspace;
	}

	private static List<String> dates(JSONArray positions) throws Exception {
		List<String> dates = new ArrayList<String>();
		for (int i = 0; i < positions.length(); i++) {
			// substring(11) drops the "yyyy-MM-dd " prefix and keeps HH:mm:ss, so the lists
			// compare clock times only.
			dates.add(positions.getJSONObject(i).getString("date").substring(11));
		}
		return dates;
	}

	private static List<List<String>> tracks(JSONArray tracks) throws Exception {
		List<List<String>> result = new ArrayList<List<String>>();
		for (int i = 0; i < tracks.length(); i++) {
			result.add(dates(tracks.getJSONArray(i)));
		}
		return result;
	}

	/* A position as the read calls hand it to positionFactory. */
	private static JSONObject read(String date, double lat) throws Exception {
		// The read side uses the keys "date" and "log", not the "time" and "lon" that save takes.
		return new JSONObject().put("date", date).put("lat", String.valueOf(lat)).put("log", "114.3");
	}

	private static List<List<String>> factory(JSONObject... positions) throws Exception {
		// The window opens a day before END so that positions on both the 15th and the 16th fall
		// inside it.
		return tracks(patrolPositionService.positionFactory(new JSONArray(Arrays.asList(positions)), "2026-12-15 00:00:00", END));
	}

	private static List<DataRow> stored(IWorkspace workspace) throws Exception {
		// GID breaks ties between rows sharing a PATROLTIME, which keeps the row order fixed for
		// index-based assertions.
		return workspace.getDb().executeSql("select * from PATROL_TRACE order by PATROLTIME, GID").getRows();
	}

	@ParameterizedTest
	@ValueSource(strings = {"oracle", "sql"})
	void saveGroupsADaysPositionsIntoColumnsAndRows(String dbType) throws Exception {
		IWorkspace workspace = Example.open(dbType);
		JSONArray positions = new JSONArray()
				.put(reported("2026-12-16 08:01:00", "30.501", " "))
				.put(reported("2026-12-16 08:00:00", "30.500", " "))
				.put(reported("2026-12-16 08:02:00", "30.502", "O'Brien"))
				.put(reported("2026-12-15 09:00:00", "30.400", " "))
				.put(reported("2026-12-16 08:04:00", "30.504", " "))
				.put(reported("2026-12-16 08:03:00", "30.503", " "));
		// Sizing: two plain positions fill 2*base characters, and the O'Brien one is base+6 long
		// because its tag has seven characters in place of one space. A limit of 2*base+7
		// therefore fits two positions per column and never three.
		int two = 2 * packed("2026-12-16 08:01:00", "30.501", " ").length();

		// With two columns of two positions per row, the 16th's five positions need a second row,
		// while the 15th's lone position gets a row of its own.
		patrolPositionService.save(positions, two + "O'Brien".length(), 2, workspace);

		List<DataRow> rows = stored(workspace);
		assertEquals(3, rows.size());
		DataRow day15 = rows.get(0), day16 = rows.get(1), day16More = rows.get(2);
		assertEquals("7", day15.getString("PATROLERID"));
		assertEquals(KEY, day15.getString("TRACEKEY"));
		assertEquals(packed("2026-12-15 09:00:00", "30.400", " "), day15.getString("PATROLTRACE1"));
		assertNull(day15.getStringNull("PATROLTRACE2"));
		assertTrue(day16.getString("PATROLTIME").startsWith("2026-12-16 08:00:00"));
		// Positions keep their input order within a column (08:01 before 08:00), and the
		// apostrophe in the tag must reach the stored text unchanged.
		assertEquals(packed("2026-12-16 08:01:00", "30.501", " ") + packed("2026-12-16 08:00:00", "30.500", " "), day16.getString("PATROLTRACE1"));
		assertEquals(packed("2026-12-16 08:02:00", "30.502", "O'Brien") + packed("2026-12-16 08:04:00", "30.504", " "), day16.getString("PATROLTRACE2"));
		// The overflow row repeats the first row's PATROLTIME, which is the day's earliest time,
		// 08:00, not its own earliest, 08:03.
		assertEquals(day16.getString("PATROLTIME"), day16More.getString("PATROLTIME"));
		assertEquals(packed("2026-12-16 08:03:00", "30.503", " "), day16More.getString("PATROLTRACE1"));
		assertNull(day16More.getStringNull("PATROLTRACE2"));
		// UPTIME is checked to the second only in Oracle mode, where it must equal the latest
		// saved time; in SQL Server mode it only has to be set.
		if (dbType.equals("oracle")) {
			assertTrue(day16.getString("UPTIME").startsWith("2026-12-16 08:04:00"));
		} else {
			assertFalse(day16.getString("UPTIME").isEmpty());
		}
	}

	@Test
	void saveStoresAPositionWithNoTimeUnderToday() throws Exception {
		IWorkspace workspace = Example.open("sql");
		JSONArray positions = new JSONArray().put(new JSONObject().put("userid", 7).put("lat", "30.5").put("lon", "114.3"));

		patrolPositionService.save(positions, 500, 5, workspace);

		List<DataRow> rows = stored(workspace);
		assertEquals(1, rows.size());
		// With no time given, the row is filed under the current date.
		assertTrue(rows.get(0).getString("PATROLTIME").startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		// The time field holds the single space used for any absent field.
		assertEquals(" ,114.3, , , , , , ,7, , , , ,30.5, ,|", rows.get(0).getString("PATROLTRACE1"));
	}

	@Test
	void getDistanceGivesMetresBetweenTwoPoints() {
		// One degree of latitude gives 111319.49 m, the value for a sphere of radius 6378137 m.
		assertEquals(111319.49, patrolPositionService.GetDistance(30.0, 114.0, 31.0, 114.0), 0.01);
		assertEquals(0.0, patrolPositionService.GetDistance(30.0, 114.0, 30.0, 114.0), 1e-9);
	}

	@Test
	void dateExistTellsWhetherATimeLiesInsideTheWindow() {
		String start = "2026-12-16 00:00:00", end = "2026-12-17 00:00:00";
		assertTrue(patrolPositionService.dateExist("2026-12-16 08:00:00", start, end));
		assertFalse(patrolPositionService.dateExist("2026-12-17 08:00:00", start, end));
		// A date without a time of day gives false rather than an exception.
		assertFalse(patrolPositionService.dateExist("2026-12-16", start, end));
	}

	@Test
	void joinPutsTheSeparatorBetweenTheStrings() {
		assertEquals("a|b|c", patrolPositionService.join(Arrays.asList("a", "b", "c"), "|"));
		// An empty list joins to the empty string.
		assertEquals("", patrolPositionService.join(Arrays.<String>asList(), "|"));
	}

	@ParameterizedTest
	@ValueSource(strings = {"oracle", "sql"})
	void getOrPositionAllReturnsEveryPositionInTheWindowSorted(String dbType) throws Exception {
		// The reads find all five positions and return them in time order, although they were
		// saved out of order and across two columns.
		JSONArray all = patrolPositionService.getOrPositionAll(7, START, END, 5, savedFive(dbType));

		assertEquals(Arrays.asList("08:00:00", "08:01:00", "08:02:00", "08:20:00", "08:21:00"), dates(all));
		JSONObject first = all.getJSONObject(0);
		assertEquals("30.50000", first.getString("lat"));
		assertEquals("114.3", first.getString("log"));
	}

	@ParameterizedTest
	@ValueSource(strings = {"oracle", "sql"})
	void getOrPositionCutsThePositionsIntoTracks(String dbType) throws Exception {
		JSONArray tracks = patrolPositionService.getOrPosition(7, START, END, 5, savedFive(dbType));

		// The 1080 s gap between 08:02 and 08:20 splits the positions into two tracks.
		assertEquals(Arrays.asList(Arrays.asList("08:00:00", "08:01:00", "08:02:00"), Arrays.asList("08:20:00", "08:21:00")), tracks(tracks));
	}

	@ParameterizedTest
	@ValueSource(strings = {"oracle", "sql"})
	void aWindowWithNoPositionReadsEmpty(String dbType) throws Exception {
		IWorkspace workspace = savedFive(dbType);

		// Both reads return empty arrays rather than null when nothing falls in the window.
		assertEquals(0, patrolPositionService.getOrPositionAll(7, "2026-12-16 09:00:00", "2026-12-16 10:00:00", 5, workspace).length());
		assertEquals(0, patrolPositionService.getOrPosition(7, "2026-12-16 09:00:00", "2026-12-16 10:00:00", 5, workspace).length());
	}

	@Test
	void positionFactoryStartsATrackOnANewDayAndAfterAGapOf300Seconds() throws Exception {
		// Both cases use one-minute steps of about 67 m. The first splits only because midnight
		// passes. In the second, 08:01 to 08:06 is exactly 300 s, which already starts a new
		// track.
		assertEquals(Arrays.asList(Arrays.asList("23:58:00", "23:59:00"), Arrays.asList("00:00:00", "00:01:00")),
				factory(read("2026-12-15 23:58:00", 30.5), read("2026-12-15 23:59:00", 30.5006),
						read("2026-12-16 00:00:00", 30.5012), read("2026-12-16 00:01:00", 30.5018)));
		assertEquals(Arrays.asList(Arrays.asList("08:00:00", "08:01:00"), Arrays.asList("08:06:00", "08:07:00")),
				factory(read("2026-12-16 08:00:00", 30.5), read("2026-12-16 08:01:00", 30.5006),
						read("2026-12-16 08:06:00", 30.5012), read("2026-12-16 08:07:00", 30.5018)));
	}

	@Test
	void positionFactoryDropsOnePointTracksAndLeavesOutAJump() throws Exception {
		// The 08:00 position is followed by a 600 s gap, so it forms a one-point track and is
		// dropped.
		assertEquals(Arrays.asList(Arrays.asList("08:10:00", "08:11:00")),
				factory(read("2026-12-16 08:00:00", 30.5), read("2026-12-16 08:10:00", 30.5006), read("2026-12-16 08:11:00", 30.5012)));
		// The 08:02 point at 30.6 lies about 11 km from its neighbours. It is left out while the
		// track goes on through 08:04.
		List<List<String>> tracks = factory(read("2026-12-16 08:00:00", 30.5), read("2026-12-16 08:01:00", 30.5006),
				read("2026-12-16 08:02:00", 30.6), read("2026-12-16 08:03:00", 30.5012), read("2026-12-16 08:04:00", 30.5018));
		assertEquals(1, tracks.size());
		assertFalse(tracks.get(0).contains("08:02:00"));
		assertEquals(Arrays.asList("08:00:00", "08:01:00"), tracks.get(0).subList(0, 2));
		assertEquals("08:04:00", tracks.get(0).get(tracks.get(0).size() - 1));
		// A jump at the end of the data is dropped too, leaving the two points before it.
		assertEquals(Arrays.asList(Arrays.asList("08:00:00", "08:01:00")),
				factory(read("2026-12-16 08:00:00", 30.5), read("2026-12-16 08:01:00", 30.5006), read("2026-12-16 08:02:00", 30.6)));
	}

	@Test
	void getDistanceTimesGivesTheWholeDifferenceInSeconds() {
		// 08:02 to 08:20 is 18 minutes, 1080 s, the same gap savedFive puts between its tracks.
		assertEquals(1080, patrolPositionService.getDistanceTimes("2026-12-16 08:02:00", "2026-12-16 08:20:00"));
	}
}
