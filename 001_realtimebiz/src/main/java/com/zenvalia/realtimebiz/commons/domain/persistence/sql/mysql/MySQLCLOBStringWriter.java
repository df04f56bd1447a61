package com.zenvalia.realtimebiz.commons.domain.persistence.sql.mysql;

import com.zenvalia.logging.VLogger;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Writer that puts text into the content column of one clob_event_property row, with one UPDATE
 * per write call.
 */
public class MySQLCLOBStringWriter extends Writer {
	
	static VLogger logger = VLogger.getVLogger(MySQLCLOBStringWriter.class);
	PreparedStatement statement;
	/**
	 * offset counts the characters this writer has stored. It starts at 0, so the first write
	 * replaces whatever content the row held.
	 */
	int id, offset;
	
	public MySQLCLOBStringWriter(Connection connection, int id) {
		try {
			// Keeps the stored text up to the offset and writes the data from there, as UPDATETEXT does
			statement = connection.prepareStatement("UPDATE clob_event_property SET content = CONCAT(LEFT(content, ?), ?) WHERE id = ?");
			this.id = id;
		} catch (SQLException e) {
			logger.error(e);		
		}
	}
	
	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		try {
			// Position in the stored text, independent of the offset in the buffer
			statement.setInt(1, offset);
			statement.setString(2, new String(cbuf, off, len));
			statement.setInt(3, id);
			statement.execute();
			// Moves only after the update succeeds, so a failed write leaves the position where it
			// was.
			offset += len;
		} catch (SQLException e) {
			logger.error(e);		
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public void flush() throws IOException {
	}

	@Override
	public void close() throws IOException {
		try {
			statement.close();
		} catch (SQLException e) {
			logger.error(e);
		}
	}

}
