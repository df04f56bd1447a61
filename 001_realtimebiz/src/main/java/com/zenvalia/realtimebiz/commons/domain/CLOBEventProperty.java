/*
 * Wraps a writer and reader over a CLOB, together with the database connection that owns them, as
 * a leased remote object. The constructor registers it with the lease manager for a lease of twice
 * Constants.SECONDMILIS; readLine and append renew that lease, but flush does not. close closes
 * the writer, commits, releases the connection and reader once, and removes the object from the
 * lease manager; disposed and finalize both fall back to close.
 */
package com.zenvalia.realtimebiz.commons.domain;

import com.zenvalia.kiron.rmi.RemoteObject;
import com.zenvalia.leasing.LeasedResource;
import com.zenvalia.leasing.SingletonLeaseManager;
import com.zenvalia.logging.VLogger;
import com.zenvalia.realtimebiz.commons.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;

public class CLOBEventProperty extends LeasedResource implements RemoteObject {
	static VLogger logger = VLogger.getVLogger(CLOBEventProperty.class);
	
	private String id;
	private Connection connection;
	private boolean closed = false;

	Writer writer;
	BufferedReader reader;

	
	public CLOBEventProperty(String id, Writer writer, BufferedReader reader, Connection connection) {
		SingletonLeaseManager.getInstance().register(this);
		setDuration(2 * Constants.SECONDMILIS);
		this.id = id;
		this.connection = connection;
		this.writer = writer;
		this.reader = reader;
	}
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	public String readLine() {
		renewLease();
		String line = null;
		try {
			// Returns null at end of stream and also when reading fails, after logging the error.
			line = reader.readLine();
		} catch (IOException e) {
			logger.error("Reading CLOB",e);
		}
		return line;
	}

	public void append(String data){
		renewLease();
		try {
			writer.write(data);
		} catch (IOException e) {
			logger.error("Writing data to CLOB",e);
		}

	}

	public void flush(){
		try {
			writer.flush();
		} catch (IOException e) {
			logger.error("Flushing data to CLOB",e);
		}
	}
	
	public void close(){
		try {
			// If any step throws, closed stays false and the remaining steps are skipped; the
			// writer is closed before the commit so its buffered text reaches the CLOB first.
			if (!closed) {
				writer.close();
				connection.commit();
				connection.close();
				reader.close();
				closed  = true;
				SingletonLeaseManager.getInstance().dispose(this);
			}
		} catch (IOException e) {
			logger.error("Closing CLOB stream",e);
		} catch (SQLException e) {
			logger.error("Closing CLOB stream",e);
		}
	}
	
	
	protected void finalize() {
		try {
			super.finalize();
		} catch (Throwable throwable) {
			logger.error(throwable);
		}
		close();
	}
	
	public void disposed() {
		if (!closed) {
			close();
		}
	}

	public String toString() {
		return getId();
	}


}
