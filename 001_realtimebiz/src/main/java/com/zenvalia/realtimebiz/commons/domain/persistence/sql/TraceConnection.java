/*
 * Keeps a static registry of connections that have been added and not yet removed. For each it
 * records a stack trace and the time it was added, and it can print the entries oldest first
 * together with their callers.
 */
package com.zenvalia.realtimebiz.commons.domain.persistence.sql;

import com.zenvalia.kiron.rmi.RemoteObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

public class TraceConnection implements RemoteObject {

	private static Hashtable connectionMap = new Hashtable();

	
	public static synchronized void addConnection(Connection connection) {
		// Adding a connection that is already present keeps its first trace and time.
		if (!connectionMap.containsKey(connection)) {
			// The Throwable captures the stack at this point, so frame 0 is addConnection itself
			// and the callers start at frame 1.
			connectionMap.put(connection, new Object[] { new Throwable(), new Date()});
		}
	}
	
	public static synchronized void removeConnection(Connection connection) {
		connectionMap.remove(connection);
	}
	
	public static synchronized String printOpenConnections() {
		int i = 1;
		StringBuffer result =  new StringBuffer();
		result.append("THE FOLLOWING CONNECTIONS ARE CURRENTLY OPEN: \n");
		
		ArrayList values = new ArrayList(connectionMap.values());
		Collections.sort(values,new Comparator() {
		
			public int compare(Object o1, Object o2) {
				Object[] array1=(Object[])o1;
				Object[] array2=(Object[])o2;
				Date date1=(Date)array1[1];
				Date date2=(Date)array2[1];
				if(date1.after(date2))
					{
					return 1;
				}else{
					return -1;
				}
			}
		});

		for (Iterator iter = values.iterator(); iter.hasNext();) {
			Object[] entry = (Object[]) iter.next();
			result.append("[").append(i++).append("]:");
			printCallers(entry,result);
			result.append("\n");
		}
		return result.toString();
	}

	private static void printCallers(Object[] entry, StringBuffer stringBuffer) {
		Date date=(Date)entry[1];
		StackTraceElement[] stackElements = ((Throwable) entry[0]).getStackTrace();
		
		// Starts at 1 to skip addConnection and stops before 4, so at most three callers are
		// printed, each prefixed by the registration time.
		for (int i = 1; i < Math.min(4, stackElements.length); i++) { //max 3 callers
			stringBuffer.append("(").append(date.toString()).append(")").append(stackElements[i].getLineNumber()).append(" in ").append(stackElements[i].getClassName()).append(".").append(stackElements[i].getMethodName()).append("()\n");
		}
		
	}
	
}
