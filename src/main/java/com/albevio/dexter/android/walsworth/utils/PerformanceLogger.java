/*
 * Collects timing records and network log lines in static memory and writes them to files in the
 * app's external files directory. Records are keyed first by description and then by action. A
 * start call stores a message with its start time, a later end call with the same pair fills in
 * the end time, and timeStamp records both at once. writePerformanceMetricToFile serialises every
 * record to XML, and writeNetworkLog writes the text lines; each empties its collection
 * afterwards. init must be called before any file method, because those methods dereference the
 * stored context.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

public class PerformanceLogger { 
	
	private static PerformanceLogger instance = null;
	private PerformanceLogger() {}
	public static boolean isPerformanceLogEnabled = true;
	public static String URL = "url="; 
	public static String ENTITY_ID = "entityID=";
	/**
	 * Outer key is the description and inner key is the action, so one description can hold
	 * several actions in progress, while repeating the same action under a description replaces
	 * the earlier record.
	 */
	private static Hashtable<String, Hashtable<String, PerformanceLogMessage>> _hashTable = new Hashtable<String, Hashtable<String, PerformanceLogMessage>>();
	/**
	 * Filled by addNetworkLog and emptied only by writeNetworkLog.
	 */
	private static List<String> networkLog = new ArrayList<String>();
	private static Context context; 
	/**
	 * The context is used only to locate getExternalFilesDir for the output files.
	 */
	public static void init(Context appContext){
		context = appContext;
	}
	
	//Records start and end timestamp at the same time - simple implementation
	public static void timeStamp(String action, String desc){
		if(isPerformanceLogEnabled){
			PerformanceLogMessage plm = new PerformanceLogMessage(action, desc);
			plm.start();
			plm.end();
			// Installs a fresh inner table for the description, which discards any other actions
			// already started under that description.
			Hashtable<String, PerformanceLogMessage> hashTable = new Hashtable<String, PerformanceLogMessage>(); 
			hashTable.put(action, plm);
			_hashTable.put(desc, hashTable);	
			DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s timestamp %s", action, desc, plm.getEndTime());
		}		
	}
	//Use this method to feed the hash table with start of Timestamp
	public static void startTimeStamp(String action, String desc){ 
		if(isPerformanceLogEnabled){
			PerformanceLogMessage plm = new PerformanceLogMessage(action, desc);
			// Reuses the existing inner table so that actions under the same description
			// accumulate.
			Hashtable<String, PerformanceLogMessage> hashTable = _hashTable.get(desc);
			if(hashTable == null){
				hashTable = new Hashtable<String, PerformanceLogMessage>();
				_hashTable.put(desc, hashTable);
			}
			hashTable.put(action, plm);
			plm.start();
			DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s start %s", action, desc, plm.getStartTime());
		}
	}
	//Use this method to set the end of a started time stamp and convert it to a full log time stamp
	public static void endTimeStamp(String action, String desc){	
		if(isPerformanceLogEnabled){
			// An end call with no matching start is ignored silently, with nothing logged.
			if(_hashTable.containsKey(desc)){
				Hashtable<String, PerformanceLogMessage> hashTable = _hashTable.get(desc);
				if(hashTable.containsKey(action)){
					PerformanceLogMessage plm = hashTable.get(action);
					plm.end();
					DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s end %s", action, desc, plm.getEndTime());
					DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s total %s", action, desc, plm.getTotalTime());
				}
			}
		}
	}
	//Use this to set the end of a started timestamp and convert it to a full performance log timestamp
	public static void endTimeStamp(String action, String desc, String xCache, int responseCode){
		if(isPerformanceLogEnabled){
			if(_hashTable.containsKey(desc)){
				Hashtable<String, PerformanceLogMessage> hashTable = _hashTable.get(desc);
				if(hashTable.containsKey(action)){
					PerformanceLogMessage plm = hashTable.get(action);
					// Also stores the cache header and response code; writeXml outputs both only
					// when xCache is non-empty.
					plm.end(xCache, responseCode);
					DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s end %s", action, desc, plm.getEndTime());
					DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s total %s", action, desc, plm.getTotalTime());
				}
			}
		}
	}
   //Adds logged data to network log list
	public static void addNetworkLog(String data){		
		// Unlike the timestamp methods, this does not check isPerformanceLogEnabled, so network
		// lines are collected even when performance logging is off.
		networkLog.add(new String(data));
	}		
    //Deletes the performance log file and clears collected timestamps
	public static void deletePerformanceMetricFile(){
		try{ 
			// getExternalFilesDir returns null when external storage is unavailable; the resulting
			// exception is caught here and the timestamps are then not cleared.
			File f = new File(context.getExternalFilesDir(null).getAbsolutePath(), "performance_log.xml");
			if(f.exists()){
				 f.delete();
			}
			// Only the timestamps are cleared here; networkLog entries are kept.
			_hashTable.clear();
		}catch(Exception e){ 
			Log.e("PerformanceLogger", "Exception:", e);
		}
	} 
	//Writes collected timestamps as XML to the performance log file
	public static void writePerformanceMetricToFile(){ 
	 
		try{
			File file = new File(context.getExternalFilesDir(null).getAbsolutePath(), "performance_log.xml");
			// FileOutputStream truncates the file, so each write replaces the previous XML output.
			file.createNewFile();
			// writeXml wraps its failures in a RuntimeException, which the generic catch below
			// logs.
			byte [] data = writeXml(_hashTable).getBytes();			
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(data);
				fos.flush();
			} finally {
				fos.close();
			}
		}catch (FileNotFoundException fnfe) {
			Log.e("PerformanceLogger", "Exception:", fnfe);
		}catch (IOException ioe) {
			Log.e("PerformanceLogger", "Exception:", ioe);
		} catch (Exception e) {
			Log.e("PerformanceLogger", "Exception:", e);
		}
		// The table is cleared even if writing failed, so a failed write loses the collected
		// records.
		_hashTable.clear();
	} 
	//Writes network log file with logged data 
	public static void writeNetworkLog(){ 
		 
		try{
			File file = new File(context.getExternalFilesDir(null).getAbsolutePath(), "network_log.txt");
			file.createNewFile();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
            // Each entry is encoded as UTF-8 and followed by a newline.
            for(String element : networkLog) { 
                out.write((element + "\n").getBytes("UTF-8"));
            }   
			byte [] data = baos.toByteArray();			
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(data);
				fos.flush();
			} finally {
				fos.close();
			}
		}catch (FileNotFoundException fnfe) {
			Log.e("PerformanceLogger", "Exception:", fnfe);
		}catch (IOException ioe) {
			Log.e("PerformanceLogger", "Exception:", ioe);
		} catch (Exception e) {
			Log.e("PerformanceLogger", "Exception:", e);
		}  
		// The list is cleared whether or not the file was written.
		networkLog.clear();
	} 
	
	private static String writeXml(Hashtable<String, Hashtable<String, PerformanceLogMessage>> table) { 
		XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "performance");
            // Hashtable iteration order is unspecified, so the order of the log elements in the
            // file does not follow the order of the calls.
            Set<Map.Entry<String, Hashtable<String, PerformanceLogMessage>>> entries = table.entrySet();
            for(Map.Entry<String, Hashtable<String, PerformanceLogMessage>> entry : entries){            	
            	Hashtable<String, PerformanceLogMessage> hashTable = entry.getValue();
        		Set<Map.Entry<String, PerformanceLogMessage>> subEntries = hashTable.entrySet(); 
        		for(Map.Entry<String, PerformanceLogMessage> subEntry : subEntries){
        			PerformanceLogMessage plm = subEntry.getValue();
        			// a started timestamp that was never ended gets its start time as end time
        			if(plm.getEndTime().equals("Empty")){
        				// This modifies the stored message, so its total time becomes "0 ms" in
        				// the file.
        				plm._endTime = plm._startTime; 
        			}
        			serializer.startTag("", "logs");
        			serializer.startTag("", "action");
                    serializer.text(plm.getAction());
                    serializer.endTag("", "action"); 
                    String description = plm.getDescription();
                    // ENTITY_ID is tested before URL, so a description containing both is split on
                    // the entity marker.
                    if(description.contains(ENTITY_ID)){
                    	serializer.startTag("", "description");
                        // With limit -1, index 0 is the text before the first marker and index 1
                        // is the text up to any second marker; for example, "open entityID=42"
                        // gives description "open " and entity_id "42".
                        serializer.text(description.split(ENTITY_ID, -1)[0]);
                        serializer.endTag("", "description");
                    	serializer.startTag("", "entity_id");
                        serializer.text(description.split(ENTITY_ID, -1)[1]);
                        serializer.endTag("", "entity_id"); 
                    }else if(description.contains(URL)){
                    	serializer.startTag("", "description");
                        serializer.text(description.split(URL, -1)[0]);
                        serializer.endTag("", "description");
                        serializer.startTag("", "url");
                        serializer.text(description.split(URL, -1)[1]);
                        serializer.endTag("", "url");
                    }else{ 
                    	serializer.startTag("", "description");
	                    serializer.text(description);
	                    serializer.endTag("", "description");
                    } 
                    
                    String xCache = plm.getXCache();
                    if( xCache != null && (! xCache.isEmpty())){
                    	serializer.startTag("", "x_cache");
 	                    serializer.text(xCache);
 	                    serializer.endTag("", "x_cache");
                    }
                    
           
                    String responseCode = Integer.toString(plm.getResponseCode());
                    // Gated on xCache rather than the code, so a response code is written only
                    // when a cache value was recorded.
                    if( xCache != null && (! xCache.isEmpty())){
                    	serializer.startTag("", "response_code");
  	                    serializer.text(responseCode);
  	                    serializer.endTag("", "response_code");
                    }
                    
                    serializer.startTag("", "time_stamp_start");
                    serializer.text(plm.getStartTime());
                    serializer.endTag("", "time_stamp_start");
                    
                    serializer.startTag("", "time_stamp_end");
                    serializer.text(plm.getEndTime());
                    serializer.endTag("", "time_stamp_end");
                    
                    serializer.startTag("", "total_time");
                    serializer.text(plm.getTotalTime());
                    serializer.endTag("", "total_time");  
                    
                    serializer.endTag("", "logs");               
        		}        		        		
            }            
            serializer.endTag("", "performance");
            serializer.endDocument();
            
            return writer.toString();
        } catch (Exception e) {
        	Log.e("PerformanceLogger", "Exception:", e);
            // The exception is rethrown unchecked so that the caller's catch block handles it.
            throw new RuntimeException(e);
        }
    }

	static class PerformanceLogMessage {
		String _action;
		String _description;
		String _xCache; 
		String _startTime;
		String _endTime;
		int _responseCode;
		 
		 PerformanceLogMessage(String action, String description){			
			_action = action;
			_description = description;
			// "Empty" marks a message that has not ended; writeXml and getTotalTime test for this
			// exact string.
			_endTime = "Empty";			
		}
		
		void start(){
			// Timestamps are stored as millisecond-precision local-time strings and are parsed
			// back to compute durations.
			_startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis()));
		}
		
		void end(){
			_endTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis()));
		}
		
		void end(String xCache, int responseCode){
			_endTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis()));
			_xCache = xCache;
			_responseCode = responseCode;
		}
		
		String getAction() {
			return _action;
		}
		
		String getStartTime() {
			return _startTime;
		}
		 
		String getEndTime() {
			return _endTime;
		}
		
		/**
		 * Returns the absolute gap as "N ms", "0" if the message never ended, or "" if a timestamp
		 * fails to parse; for example, starts at 12:00:00.100 and ends at 12:00:01.350 give "1250
		 * ms".
		 */
		String getTotalTime(){ 
			String strTime = "";
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");		
			try{
				Date d1 = formatter.parse(_startTime);
				if(_endTime.equals("Empty")){				
					strTime = "0"; 
				}else{
					Date d2 = formatter.parse(_endTime);				
					long diff = Math.abs(d1.getTime() - d2.getTime());
					strTime = diff+" ms";
				} 
			}catch(ParseException e){
				e.printStackTrace();
			}			
			return strTime;		
		}
		
		String getDescription() {
			return _description;
		} 
		
		String getXCache() {
			return _xCache;
		}
		
		int getResponseCode() {
			return _responseCode;
		}
				
	}
}
