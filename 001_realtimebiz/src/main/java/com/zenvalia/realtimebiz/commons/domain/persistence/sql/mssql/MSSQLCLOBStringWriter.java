/*
 * Writer that stores text into one clob_event_property row on SQL Server through UPDATETEXT at a
 * running character position. Each write call executes immediately. The prepared statement is
 * bound to the connection passed in, so that connection must stay open until close().
 */
package com.zenvalia.realtimebiz.commons.domain.persistence.sql.mssql;

import com.zenvalia.logging.VLogger;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MSSQLCLOBStringWriter extends Writer {
	
	static VLogger logger = VLogger.getVLogger(MSSQLCLOBStringWriter.class);
	PreparedStatement statement;
	/**
	 * offset starts at 0 and counts the characters written so far; it is the insert position for
	 * the next chunk.
	 */
	int id, offset;
	
	public MSSQLCLOBStringWriter(Connection connection, int id) {
		try {
			// A NULL delete length removes everything from the insert offset to the end, so the
			// first write replaces any placeholder text; writing "abc" then "de" yields "abcde".
			statement = connection.prepareStatement("DECLARE @ptrval binary(16)\n" +
													"SELECT @ptrval=TEXTPTR(content) from clob_event_property where id = ?\n" +
													"UPDATETEXT clob_event_property.content @ptrval ? NULL ?");
			this.id = id;
		} catch (SQLException e) {
			logger.error(e);		
		}
	}
	
	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		try {
			statement.setInt(1, id);
			// Position in the stored text, independent of the offset in the buffer
			statement.setInt(2, offset);
			statement.setString(3, new String(cbuf, off, len));
			statement.execute();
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
