/*
 * Stores patrol GPS positions as packed text in the PATROL_TRACE table and reads them back either
 * as JSON points or as split tracks. save groups incoming positions by calendar day, packs each
 * position's fifteen fields into a comma list ended by "|", cuts each day's text into chunks near
 * trackSize characters, and passes batches of chunks to insertTrack, one PATROLTRACEn column per
 * chunk. Both readers use a row's TRACEKEY column to learn where each field sits, rejoin the
 * PATROLTRACE1..trackCount columns and rebuild one JSON object per position. getOrPositionAll
 * returns the points sorted and clipped to the time range, while getOrPosition hands them to
 * positionFactory, which cuts them into tracks using GetDistance and getDistanceTimes.
 */
package com.zenbetia.patrolPosition;

import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.datatable.DataTable;
import com.zenbetia.exception.EcityException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Holds only static methods and no fields, so each call works on its arguments and the workspace
 * passed in.
 */
public class patrolPositionService {
	/**
	 * trackSize is the character length after which a day's text starts a new chunk, and
	 * trackCount is how many PATROLTRACE columns one row holds, so a day with more chunks is
	 * spread over several rows. An empty array builds no days and inserts nothing. Every row is
	 * written with the userid of the last position read, since userID is overwritten on each pass.
	 */
	public static void save(JSONArray poss,int trackSize, int trackCount,IWorkspace workspace) throws JSONException, EcityException {
		 int userID = -1;
		 String reportTime = null;
		 String endTime=null;
		 int len = poss.length();
		 int count = trackSize, i, ii; // 超过多少分割
		 
		 List<String> jsonValues = new ArrayList<String>();
		 Map<String, JSONObject> traces = new HashMap<String, JSONObject>();
		 String jsonValue = "", jsonLastValue = "", jsonNewValue = "";
		 // Field order of each packed position; the same string is stored in TRACEKEY so readers
		 // can find a field by its index. A field missing from a position is written as a single
		 // space, which keeps the comma count fixed.
		 String key = "repay,lon,y,tag,inDetourArea,time,x,nightWatch,userid,planTaskId,speed,overspeed,acu,lat,battery";
		 String[] keys = key.split(",");
		  
		 Date d = new Date();
		 SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		 SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 // When a position has no time, this date-only value is used both as its day key and as
		 // its time; having no clock part, it fails the parse below, so the day's range keeps its
		 // old bounds.
		 String today = df.format(d);
		 for (i = 0; i < len; i++) {
			 JSONObject obj = poss.getJSONObject(i); 	
			 //合成自定义的JSON
			 jsonNewValue = "";
			 for (ii = 0; ii < keys.length; ii++) {
				 String value = obj.optString(keys[ii], " ");
				 jsonNewValue += value+",";
			 }
			 // Each packed position ends with ",|", so "|" alone marks the boundary between
			 // positions.
			 jsonNewValue+="|";
			 // getInt throws when a position has no userid, which stops the save before any
			 // insert, since all inserts happen after this loop.
			 userID = obj.getInt("userid");		  
			 String time = obj.optString("time", today).split(" ")[0];	
			 
			 // Each day entry holds "time" as "earliest,latest" and "traces" as the packed text
			 // with "&" between chunks.
			 if (traces.containsKey(time)) {
		 
				 jsonLastValue = traces.get(time).getString("traces");				 
				 
				 // Only the last chunk, after the final "&", is measured, so the size test below
				 // applies to the chunk being filled rather than to the whole day.
				 if(jsonLastValue.contains("&")){   
					 jsonValue = jsonLastValue.substring(jsonLastValue.lastIndexOf("&")+1)+jsonNewValue;
			 	 }else{
			 		 jsonValue =jsonLastValue+jsonNewValue;
			 	 }
				 
				 reportTime = traces.get(time).getString("time").split(",")[0];	
				 endTime = traces.get(time).getString("time").split(",")[1];	
				 
			     // Keeps reportTime as the earliest and endTime as the latest time seen for the
			     // day; on a parse failure the trace is printed and both stay as they were.
			     try {
					 Date date1 = format.parse(reportTime);
					 Date date2 = format.parse(obj.optString("time", today));
					 if(date1.getTime()>date2.getTime()){
						 reportTime = obj.optString("time", today);						
					 }		
					 Date date3 = format.parse(endTime);
					 Date date4 = format.parse(obj.optString("time", today)); 
					 if(date3.getTime()<date4.getTime()){
						 endTime = obj.optString("time", today);
					 }
				 } catch (ParseException e) {
						e.printStackTrace();
				} 
				 
				 // If the open chunk plus this position exceeds count characters, the position
				 // starts a new chunk after "&"; otherwise it is appended. Example: count 100,
				 // open chunk 90 characters, new position 20 gives 110 > 100, so "&" is inserted.
				 // A single position longer than count still forms one chunk.
				 if (jsonValue.length()> count) {
					 jsonValue = jsonLastValue+"&"+jsonNewValue;
				 } else {
					 jsonValue = jsonLastValue+jsonNewValue;	
				 }			
			 
				 traces.remove(time);
				 traces.put(time, new JSONObject().put("time",
					 
				 reportTime+","+endTime 
	              ).put("traces", jsonValue));
			 } else {			 
				 // First position of a day: its own time is both start and end of the day's range.
				 traces.put(time, new JSONObject().put("time",  
						obj.optString("time", today)+","+obj.optString("time", today)
						
					).put("traces", jsonNewValue));
               
			 }
		 }
		 
		 // Days come out in HashMap order, so rows for different days are inserted in no fixed
		 // order.
		 Iterator<String> it = traces.keySet().iterator();
		 while (it.hasNext()) {
			 JSONObject traceObj = traces.get(it.next());
			 // 使用&分割每 count 
			 jsonValue = traceObj.getString("traces");
			 // Each chunk becomes the value of one PATROLTRACEn column.
			 String[] values = jsonValue.split("&");
			 jsonValues = new ArrayList<String>();
			 reportTime = traceObj.getString("time").split(",")[0];
			 endTime = traceObj.getString("time").split(",")[1];
			 for (i = 0; i < values.length; i++) {
				 jsonValues.add(values[i]);
				 if (reportTime == null) {
					 reportTime = values[i].split("|")[0].split(",")[5];
				 }
				 if(endTime==null){
					 endTime = values[i].split("|")[values[i].split("|").length].split(",")[5];
				 }
			 } 
              
			 int rowCount = jsonValues.size(); // 需要插入几行数据，即有多少条位置
			 int indexCount = 1; // patrolTrace的索引号 必须为 indexCount<=trackCount
			 String str = "";
			 String val = "";
			
			 // All chunks fit in one row, so columns PATROLTRACE1..rowCount are filled by a single
			 // insert.
			 if (trackCount >= rowCount) {
				 for (i = 0; i < rowCount; i++) {
					 str += ",PATROLTRACE" + (i + 1);
					 val += ",'" + escapeSql(jsonValues.get(i)) + "'";
				 } 
				 insertTrack(str, userID, reportTime, key, val,workspace,endTime);
			 }
			 else {
				 // Otherwise rows take trackCount columns at a time, restarting at PATROLTRACE1
				 // for each row. Example: 5 chunks with trackCount 2 give inserts of columns 1-2,
				 // 1-2 and 1, the last made when i reaches rowCount-1. Every row of the day
				 // repeats the same reportTime and endTime.
				 for (i = 0; i < rowCount; i++) {
					 if (indexCount > trackCount) {
						 indexCount = 1;
						 str = "";
						 val = "";
					 }
					 str += ",PATROLTRACE" + indexCount;
					 val += ",'" + escapeSql(jsonValues.get(i)) + "'";
	             
					 if (i == rowCount - 1) { // 最后一行了
						 insertTrack(str, userID, reportTime, key, val,workspace,endTime);
					 }
					 else if (indexCount == trackCount) {
						 insertTrack(str, userID, reportTime, key, val,workspace,endTime);
					 }
					 indexCount++;
				 } 
			 }
		} 
	}
	/**
	 * str carries the column list and val the matching quoted values, each item led by a comma,
	 * such as ",PATROLTRACE1,PATROLTRACE2" and ",'a','b'", so both append straight after TRACEKEY.
	 * val must already be escaped; key goes in as given. The default form takes GID from a
	 * sequence, parses both times with to_date and stores endtime as UPTIME.
	 */
	public static void insertTrack(String str,int userID,String reportTime,String key,String val,IWorkspace workspace,String endtime) throws EcityException
	{
		String sql = String.format(
				"insert into PATROL_TRACE(GID,PATROLERID,PATROLTIME,TRACEKEY%s,UPTIME)  values(SEQ_PATROL_TRACE_GID.nextval,%s,to_date('%s','yyyy-mm-dd hh24:mi:ss'),'%s'%s,to_date('%s','yyyy-mm-dd hh24:mi:ss'))", str, userID, escapeSql(reportTime),
				key, val,escapeSql(endtime));
		 // For database type "sql", in any letter case, GID and UPTIME are left out and reportTime
		 // is passed as a plain string, so endtime is not stored.
		 if (workspace.getDb().getDbInfo().getDbType().toLowerCase().equals("sql")) {
			 sql = String.format(
			 "insert into PATROL_TRACE(PATROLERID,PATROLTIME,TRACEKEY%s) values(%s,'%s','%s'%s)", str, userID, escapeSql(reportTime), key, val);
		 }
		 workspace.getDb().executeSqlNoQuery(sql);		
	}
	/**
	 * Returns each stored position of userid whose time lies strictly between sttime and endtime,
	 * as flat JSON objects sorted by their date text. Both bounds need the yyyy-MM-dd HH:mm:ss
	 * form for the final filter; without a clock part dateExist fails and the result is empty. No
	 * matching rows also give an empty array.
	 */
	public static JSONArray getOrPositionAll(int userid,String sttime,String endtime,int trackCount,IWorkspace workspace) throws Exception {
		JSONArray jsonArray = new JSONArray();		
		// Rows are picked by PATROLTIME, the earliest point of a stored day, against midnight of
		// the two day parts, so this query is coarser than the final time filter.
		String sql = String.format("select * from PATROL_TRACE t where t.patrolerid=%s and t.patroltime between to_date('%s','yyyy-mm-dd') and to_date('%s','yyyy-mm-dd')",
				userid,escapeSql(sttime.split(" ")[0]),escapeSql(endtime.split(" ")[0]));
		if (workspace.getDb().getDbInfo().getDbType().toLowerCase().equals("sql")) {
			 sql = String.format(
					 "select * from PATROL_TRACE t where t.patrolerid=%s and t.patroltime between '%s' and '%s'", userid, escapeSql(sttime.split(" ")[0]),escapeSql(endtime.split(" ")[0]));
		 }
		 try {
			DataTable dt= workspace.getDb().executeSql(sql);
			if(dt!=null && dt.getRows().size()>0){
				JSONArray allPosition = new  JSONArray();
				for(int i=0;i<dt.getRows().size();i++){
					String TRACEKEY=dt.getRows().get(i).getString("TRACEKEY");
					if(TRACEKEY!= null && TRACEKEY != ""){
						// TRACEKEY is the field list written by save; each index below is that
						// name's position in it, or -1 when absent. "direct" is not in the list
						// save writes, so for such rows it stays -1 and the output gets an empty
						// string.
						String[] keyList = TRACEKEY.split(",");
						int lat = -1;
						int lon = -1;
						int x = -1;
						int y = -1;
						int direct= -1;
						int speed = -1;
						int planTaskId = -1;
						int acu = -1;
						int inDetourArea = -1;
						int time = -1;
						int repay= -1;
						int overspeed = -1;
						int battery = -1;
						for(int j=0;j<keyList.length;j++){
							if(keyList[j].equals("lat")){
								lat = j;
							}
							if(keyList[j].equals("lon")){
								lon = j;
							}
							if(keyList[j].equals("x")){
								x = j;
							}
							if(keyList[j].equals("y")){
								y = j;
							}
							if(keyList[j].equals("direct")){
								direct = j;
							}
							if(keyList[j].equals("speed")){
								speed = j;
							}
							if(keyList[j].equals("planTaskId")){
								planTaskId = j;
							}
							if(keyList[j].equals("acu")){
								acu = j;
							}
							if(keyList[j].equals("inDetourArea")){
								inDetourArea = j;
							}
							if(keyList[j].equals("time")){
								time = j;
							}
							if(keyList[j].equals("repay")){
								repay = j;
							}
							if(keyList[j].equals("overspeed")){
								overspeed = j;
							}
							if(keyList[j].equals("battery")){
								battery = j;
							}
						}
						List<String> partList =new ArrayList<String>();				
						// Reads columns PATROLTRACE1..trackCount; null columns are skipped.
						for(int j=0;j<trackCount;j++){
							String s=dt.getRows().get(i).getStringNull("PATROLTRACE"+(j+1));
							if(s!=null && s!="" ){ 
								partList.add(s);
							}
						}
						// Each column already ends with "|", so joining with "|" leaves empty
						// entries between columns; these split to a one-item array and fail the
						// index checks below whenever a field sits past index 0, as in save's
						// layout, so they are dropped.
						String PATROLTRACE = patrolPositionService.join(partList, "|");
						
						String[] positionStrings = PATROLTRACE.split("\\|");
						
						for(int j=0;j<positionStrings.length;j++){ 
							String[] parArr = positionStrings[j].split(",");
							// A position is kept only if every found index lies inside its field
							// array; a -1 index always passes. Missing fields written by save are
							// a space, not empty, so they still count toward the length.
							if(parArr!=null && parArr.length>0&& lat<parArr.length 
									&& lon <parArr.length 
									&& x <parArr.length
						    		&& y <parArr.length 
						    		&& direct <parArr.length
						    		&& speed <parArr.length 
						    		&& planTaskId <parArr.length 
						    		&& acu <parArr.length 
						    		&& inDetourArea <parArr.length 
						    		&& time <parArr.length 
						    		&& repay <parArr.length 
						    		&& overspeed <parArr.length 
						    		&& battery <parArr.length){
								JSONObject jObject = new JSONObject();
								// Output names differ from the stored ones: lon becomes "log",
								// planTaskId "taskid", acu "accuracy" and time "date"; the three
								// flags are true only for the exact text "1".
								jObject.put("lat",lat==-1?"": parArr[lat]);
								jObject.put("log",lon==-1?"": parArr[lon]);
								jObject.put("x",x==-1?"": parArr[x]);
								jObject.put("y",y==-1?"": parArr[y]);
								jObject.put("direct",direct==-1?"": parArr[direct]);
								jObject.put("speed",speed==-1?"": parArr[speed]);
								jObject.put("taskid",planTaskId==-1?"": parArr[planTaskId]);
								jObject.put("accuracy", acu==-1?"": parArr[acu]);
								jObject.put("indetourarea", inDetourArea==-1?"": parArr[inDetourArea].equals("1"));								 
								jObject.put("date",time==-1?"": parArr[time]);
								jObject.put("isrepay",repay==-1?"":parArr[repay].equals("1"));	
								jObject.put("isoverspeed",overspeed==-1?"":parArr[overspeed].equals("1")); 
								jObject.put("battery",battery==-1?"": parArr[battery]); 
								allPosition.put(jObject);
							}	
						}
					}
				}

				JSONArray sortedJsonArray = new JSONArray();
				List<JSONObject> jsonValues = new ArrayList<JSONObject>();
				for (int i = 0; i < allPosition.length(); i++) {
					jsonValues.add(allPosition.getJSONObject(i));
				}
				// Comparing date text gives time order because the stored form is fixed-width
				// yyyy-MM-dd HH:mm:ss. An object whose date can't be read compares as an empty
				// string and sorts first.
				Collections.sort(jsonValues, new Comparator<JSONObject>() { 
					private static final String KEY_NAME = "date";

					@Override
					public int compare(JSONObject a, JSONObject b) {
						String valA = new String();
						String valB = new String();
						try {
							valA = (String) a.get(KEY_NAME);
							valB = (String) b.get(KEY_NAME);

						} catch (JSONException e) { 
						}
						return valA.compareTo(valB);
					}
				});

				for (int i = 0; i < allPosition.length(); i++) {
					sortedJsonArray.put(jsonValues.get(i));
				}
				for(int i=0;i<sortedJsonArray.length();i++){  
					JSONObject jObject = sortedJsonArray.getJSONObject(i);					
					// Keeps only points strictly inside the range; a time equal to either bound,
					// or one that fails to parse, is dropped.
					if(dateExist(jObject.getString("date"),sttime,endtime)){
						jsonArray.put(jObject);
					}
				}
				return jsonArray;
			}
		} catch (EcityException e) { 
			e.printStackTrace();	
			throw e;
		}
		return jsonArray;
	}
	
	/**
	 * Decodes rows the same way as getOrPositionAll, but returns an array of tracks, each an array
	 * of at least two points, built by positionFactory.
	 */
	public static JSONArray getOrPosition(int userid,String sttime,String endtime,int trackCount,IWorkspace workspace) throws Exception {
		JSONArray tracks =new JSONArray();		
		// Takes rows whose UPTIME day is on or after the start day and whose PATROLTIME day is on
		// or before the end day, so any row whose stored range overlaps the requested days is
		// read.
		String sql = String.format("select * from PATROL_TRACE t where t.patrolerid=%s  and to_char(t.UPTIME,'yyyy-mm-dd')>='%s'" +
				"and  to_char(t.patroltime,'yyyy-mm-dd')<='%s'",
				userid,escapeSql(sttime.split(" ")[0]),escapeSql(endtime.split(" ")[0]));
		// For type "sql" the full sttime and endtime are compared, not just their day parts.
		if (workspace.getDb().getDbInfo().getDbType().toLowerCase().equals("sql")) {
			 sql = String.format(
					 "select * from PATROL_TRACE t where t.patrolerid=%s and t.UPTIME>= '%s' and t.patroltime<='%s'", userid, escapeSql(sttime),escapeSql(endtime));
		 }
		 try {
			DataTable dt= workspace.getDb().executeSql(sql);
			if(dt!=null && dt.getRows().size()>0){
				JSONArray allPosition=new  JSONArray();
				for(int i=0;i<dt.getRows().size();i++){
					String TRACEKEY=dt.getRows().get(i).getString("TRACEKEY");
					if(TRACEKEY!= null && TRACEKEY != ""){
						String[] keyList = TRACEKEY.split(",");
						int lat = -1;
						int lon = -1;
						int x = -1;
						int y = -1;
						int direct= -1;
						int speed = -1;
						int planTaskId = -1;
						int acu = -1;
						int inDetourArea = -1;
						int time = -1;
						int repay= -1;
						int overspeed = -1;
						int battery = -1;
						for(int j=0;j<keyList.length;j++){
							if(keyList[j].equals("lat")){
								lat = j;
							}
							if(keyList[j].equals("lon")){
								lon = j;
							}
							if(keyList[j].equals("x")){
								x = j;
							}
							if(keyList[j].equals("y")){
								y = j;
							}
							if(keyList[j].equals("direct")){
								direct = j;
							}
							if(keyList[j].equals("speed")){
								speed = j;
							}
							if(keyList[j].equals("planTaskId")){
								planTaskId = j;
							}
							if(keyList[j].equals("acu")){
								acu = j;
							}
							if(keyList[j].equals("inDetourArea")){
								inDetourArea = j;
							}
							if(keyList[j].equals("time")){
								time = j;
							}
							if(keyList[j].equals("repay")){
								repay = j;
							}
							if(keyList[j].equals("overspeed")){
								overspeed = j;
							}
							if(keyList[j].equals("battery")){
								battery = j;
							}
						} 
						List<String> partList =new ArrayList<String>();
						
						for(int j=0;j<trackCount;j++){
							
							String s=dt.getRows().get(i).getStringNull("PATROLTRACE"+(j+1));
							if(s!=null && s!="" ){ 
								partList.add(s);
								
							}
						}
						String PATROLTRACE = patrolPositionService.join(partList, "|");
						
						String[] positionStrings = PATROLTRACE.split("\\|");
						
						for(int j=0;j<positionStrings.length;j++){
							String[] parArr = positionStrings[j].split(",");
							if(parArr!=null && parArr.length>0	
									&& lat<parArr.length 
						    		&& lon <parArr.length 
						    		&& x <parArr.length 
						    		&& y <parArr.length 
						    		&& direct <parArr.length 
						    		&& speed <parArr.length 
						    		&& planTaskId <parArr.length 
						    		&& acu <parArr.length 
						    		&& inDetourArea <parArr.length 
						    		&& time <parArr.length 
						    		&& repay <parArr.length 
						    		&& overspeed <parArr.length 
						    		&& battery <parArr.length){
								JSONObject jObject = new JSONObject();
								jObject.put("lat",lat==-1?"": parArr[lat]);
								jObject.put("log",lon==-1?"": parArr[lon]);
								jObject.put("x",x==-1?"": parArr[x]);
								jObject.put("y",y==-1?"": parArr[y]);
								jObject.put("direct",direct==-1?"": parArr[direct]);
								jObject.put("speed",speed==-1?"": parArr[speed]);
								jObject.put("taskid",planTaskId==-1?"": parArr[planTaskId]);
								jObject.put("accuracy", acu==-1?"": parArr[acu]);
								jObject.put("indetourarea", inDetourArea==-1?"": parArr[inDetourArea].equals("1"));								 
								jObject.put("date",time==-1?"": parArr[time]);
								jObject.put("isrepay",repay==-1?"": parArr[repay].equals("1"));	
								jObject.put("isoverspeed",overspeed==-1?"": parArr[overspeed].equals("1")); 
								jObject.put("battery",battery==-1?"": parArr[battery]); 
								allPosition.put(jObject);
							}
						}
					}
				}
				// positionFactory does its own sorting and range filtering, so allPosition may
				// arrive in any order.
				tracks = positionFactory(allPosition,sttime,endtime);			//位置逻辑处理
				return tracks;
			}
		} catch (EcityException e) {
			e.printStackTrace();
			throw e;
		}
		return tracks;
	}
	/**
	 * Sorts the points by date, keeps those strictly inside sttime..endtime and cuts them into
	 * tracks: a new track starts on a change of day or when neighbours are 300 seconds or more
	 * apart, and inside a track a point farther than a jump limit from the previous one is left
	 * out. Only tracks of two or more points are returned. Every kept point needs numeric lat and
	 * log values, read with getDouble.
	 */
	public static JSONArray  positionFactory(JSONArray allPosition,String sttime,String endtime) throws JSONException{
		
		JSONArray allTracks =new JSONArray();
		JSONArray tracks =new JSONArray();		
		JSONArray sortedJsonArray = new JSONArray();
		List<JSONObject> jsonValues = new ArrayList<JSONObject>();
		for (int i = 0; i < allPosition.length(); i++) {
			jsonValues.add(allPosition.getJSONObject(i));
		}
		Collections.sort(jsonValues, new Comparator<JSONObject>() {
			private static final String KEY_NAME = "date";
			@Override
			public int compare(JSONObject a, JSONObject b) {
				String valA = new String();
				String valB = new String();				
				try {
					valA = (String) a.get(KEY_NAME);
					valB = (String) b.get(KEY_NAME);
				}
				catch (JSONException e) {
				}				
				return valA.compareTo(valB);
			}
		});
		 
		int len=allPosition.length();
		for (int i = 0; i < len; i++) {
			sortedJsonArray.put(jsonValues.get(i));
		}
		
		JSONArray track = new JSONArray();
		JSONArray jsonArray = new JSONArray();	
		for(int i=0;i<sortedJsonArray.length();i++){  
			JSONObject jObject = sortedJsonArray.getJSONObject(i);					
		   if(dateExist(jObject.getString("date"),sttime,endtime)){
				jsonArray.put(jObject);
			}
		} 
		// First pass: sums and lists neighbour distances above 50 m, which set the jump limit.
		Double rangeCount = 0.0;
		int  pointCount = jsonArray.length();
		List<Double> rangeList = new ArrayList <Double>();   
		for(int i=1;i<jsonArray.length();i++){ 
			JSONObject firstJsonObject = jsonArray.getJSONObject(i-1);	
			JSONObject lastJsonObject = jsonArray.getJSONObject(i);
			Double range =GetDistance(firstJsonObject.getDouble("lat"),firstJsonObject.getDouble("log"),
					lastJsonObject.getDouble("lat"),lastJsonObject.getDouble("log"));            //通过坐标算出相邻点距离m
			if(range>50){			 	
				rangeCount+=range;
				rangeList.add(range);
			}
		} 
		
		Collections.sort(rangeList);
		// The mean divides by the number of points, not by the number of long gaps. With no
		// points, 0.0/0 is NaN and the int cast gives 0.
		int rangeMean = (int)(rangeCount/pointCount);		
		Double rangeMax = 0.0;
		int rangeAuto = 600;		//默认距离
		// rangeMax is taken only when there are at least two long gaps; otherwise the limit stays
		// 600 m.
		if(rangeList.size()>1){  
			rangeMax = rangeList.get(rangeList.size()-1);
		}
		
		// Example: gaps of 100 m and 1000 m among 10 points give rangeCount 1100, mean 110 and max
		// 1000; since 1000 > 600 the limit becomes (1000+110)/2 = 555 m.
		if(rangeMax>rangeAuto ){
			rangeAuto =(int) ((rangeMax+rangeMean)/2);
		}
		
		for(int i=1;i<jsonArray.length();i++){ 
			JSONObject firstJsonObject = jsonArray.getJSONObject(i-1);	
			JSONObject lastJsonObject = jsonArray.getJSONObject(i);		
			// The first point opens the first track.
			if(i==1 ){
				track.put(firstJsonObject);
			}
			
			Double range =GetDistance(firstJsonObject.getDouble("lat"),firstJsonObject.getDouble("log"),
					lastJsonObject.getDouble("lat"),lastJsonObject.getDouble("log"));            //通过坐标算出相邻点距离m
			 
			// A change of calendar day closes the current track and opens a new one with the later
			// point.
			if(!firstJsonObject.getString("date").split(" ")[0].equals(lastJsonObject.getString("date").split(" ")[0])){
				
				if(track.length()>1){
					allTracks.put(track);
				}else {
					track.put(lastJsonObject);
					allTracks.put(track);
				}
			    track = new JSONArray();
				track.put(lastJsonObject);		 
			}else{
				// Seconds from the earlier point to the later one; a time that fails to parse
				// gives 0, which counts as a short gap.
				long differ = getDistanceTimes(firstJsonObject.getString("date"),lastJsonObject.getString("date"));
				if(differ<300){                     //相邻点间隔小于300秒视为同一段轨迹
					// A jump longer than the limit keeps the later point out of the track, but the
					// next step still measures from that point, since neighbours are taken from
					// jsonArray.
					if(!(range> rangeAuto)){
						track.put(lastJsonObject);
					}
					// Reaching the last point here closes the open track; a single point left open
					// after a day change or long gap at the end is never added, in line with the
					// two-point rule below.
					if(i==jsonArray.length()-1){
						allTracks.put(track);
					}						
				}else{
					// A gap of 300 seconds or more closes the track and starts a new one with the
					// later point.
					allTracks.put(track);	
					track = new JSONArray();
					track.put(lastJsonObject);
				}
			}
		}
		
		// Drops tracks of a single point.
		for(int i=0;i<allTracks.length();i++){
			JSONArray jArray = allTracks.getJSONArray(i);
			if(jArray.length()>1){
				tracks.put(jArray);
			}
		}
		
		return tracks;

	}
	
	/**
	 * Great-circle distance in metres between two latitude/longitude points given in degrees, by
	 * the haversine formula with an earth radius of 6378.137 km; the last scaling turns km into
	 * metres. Example: 0.001 degree of latitude gives about 0.1113 km, so about 111 m.
	 */
	public static double GetDistance(double lat1, double lng1, double lat2, double lng2)
	{
	   double EARTH_RADIUS = 6378.137;	
	   double radLat1 = rad(lat1);
	   double radLat2 = rad(lat2);
	   double a = radLat1 - radLat2;
	   double b = rad(lng1) - rad(lng2);
	   double s = 2 * Math.asin(Math.sqrt(Math.pow( Math.sin(a/2),2)  + Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2), 2)));
	   s = s * EARTH_RADIUS;
	   s = (s * 10000) / 10;
	   return s; 
	}
	
	/* list转string 函数 */  
	public static String join(List<String> list,String separator){  
	    // Puts the separator only between items, so an empty list gives "" and one item gives that
	    // item alone; a null item becomes "null".
	    StringBuffer str_buff = new StringBuffer();  
	    int len=list.size();
	    for(int  i=0;i<len;i++){   
	        str_buff.append(String.valueOf(list.get(i)));  
	        if(i<len-1)str_buff.append(separator);  
	    }  
	    return str_buff.toString();  
	}
	
	/**
	 * Returns str2 minus str1 in whole seconds, negative when str2 is earlier; both must be
	 * yyyy-MM-dd HH:mm:ss. Example: 10:00:00 to 10:04:30 gives 270. On a parse failure the trace
	 * is printed and 0 is returned.
	 */
	public static long getDistanceTimes(String str1, String str2) {
	    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    Date one;
	    Date two;
	    long sec = 0;
	    try {
	        one = df.parse(str1);
	        two = df.parse(str2);
	        long time1 = one.getTime();
	        long time2 = two.getTime();
	        long diff = time2 - time1;
	        sec = diff/1000;	        
	    } catch (ParseException e) {
	        e.printStackTrace();
	    }	 
	    return sec;
	}
	
	 
	/**
	 * Degrees to radians, used by GetDistance.
	 */
	private static double rad(double d)
	{
	   return d * Math.PI / 180.0;
	}
	
	/* 转义SQL字符串中的单引号 */
	private static String escapeSql(String value)
	{
	   // Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. ab'c
	   // becomes ab''c. A null comes back null, and String.format then writes the text null.
	   return value == null ? null : value.replace("'", "''");
	}
	
    /**
     * True only when current is strictly after start and strictly before end, all three parsed as
     * yyyy-MM-dd HH:mm:ss; any failure, such as a date with no clock part or an empty string,
     * yields false.
     */
    public static boolean dateExist(String current, String start, String end){
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		boolean flag=false;
		try{
			Date sdate=format.parse(start); 
			Date edate=format.parse(end); 
			Date date=format.parse(current); 
			if(date.after(sdate) && date.before(edate)){
				flag = true;
			}else{
				flag = false;
			}
		}catch (Exception e){
			flag=false;
		}
		return flag;
	}
}
