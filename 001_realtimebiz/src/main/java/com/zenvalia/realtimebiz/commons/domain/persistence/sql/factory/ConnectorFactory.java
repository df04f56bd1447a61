/*
 * Supplies JDBC connections to the persistence layer, choosing once at class load between a JNDI
 * DataSource and plain DriverManager connections, depending on whether a pool data source name is
 * configured. The static initializer sets the shared mode flag and caches the DataSource.
 * getConnection retries the lookup when that cache is null. Failures are logged and rethrown as
 * RuntimeException, except for SQLExceptions raised on the status worker's thread. Whatever
 * getConnection returns, including null after such a swallowed SQLException, is first passed to
 * TraceConnection.addConnection.
 */
package com.zenvalia.realtimebiz.commons.domain.persistence.sql.factory;

import com.zenvalia.logging.VLogger;
import com.zenvalia.realtimebiz.RtbStatusWorker;
import com.zenvalia.realtimebiz.commons.ApplicationProperties;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.TraceConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Factory to get a jdbc connection.
 * If a pool data source is configured, connections are taken from a JNDI DataSource.
 * The optional properties java.naming.factory.initial and java.naming.provider.url set
 * the initial context used for the lookup.
 * Otherwise the DB.driver class is loaded and connections are opened through DriverManager.
 */
public class ConnectorFactory {

	private static VLogger logger = VLogger.getVLogger(ConnectorFactory.class);

	/**
	 * Fixed once in the static initializer; true selects DataSource connections, false selects
	 * DriverManager.
	 */
	private static boolean connectionPool;
	/**
	 * Cached lookup result; it stays null if the JNDI lookup failed, and getConnection then
	 * retries the lookup on each call until one succeeds.
	 */
	private static DataSource dataSource;

	/* Static initializer */
	static {
		logger.info("--- Initializing ConnectorFactory ---");

		String poolDataSource = ApplicationProperties.getPoolDataSource();
		// Any non-null pool data source setting selects pool mode; the DB.* connection properties
		// are then never read.
		connectionPool = (poolDataSource != null);

		if(connectionPool) {
			dataSource = getDataSource(poolDataSource);
		} else {
			try {
				// Loading the driver class registers it with DriverManager; a missing class is
				// only logged, so the failure shows up later as an SQLException from
				// getConnection.
				Class.forName(ApplicationProperties.getProperty("DB.driver"));
			} catch (ClassNotFoundException e) {
				logger.error("Getting connection driver", e);
			}
		}
	}

	/**
	 * Only the JNDI properties that are set go into the environment, so unset ones fall back to
	 * the JNDI defaults. Any exception, including a bound object that is not a DataSource, is
	 * logged and yields null.
	 */
	private static DataSource getDataSource(String poolDataSource) {

		try {
			Properties props = new Properties();
			String providerUrl = ApplicationProperties.getProperty("java.naming.provider.url");
			String factoryInitial = ApplicationProperties.getProperty("java.naming.factory.initial");

			if(providerUrl != null) props.setProperty("java.naming.provider.url", providerUrl);
			if(factoryInitial != null) props.setProperty("java.naming.factory.initial", factoryInitial);

			Context ctx = new InitialContext(props);
			logger.debug("Context intialized with properties: " + props.toString());
			return (DataSource) ctx.lookup(poolDataSource);
		} catch (Exception e) {
			logger.error("Error obtaining DataSource for DB connection pool:" + e.getMessage());
		}
		return null;
	}

	public static Connection getConnection() {

		Connection newConnection = null;

		try {
			if(connectionPool) {
				// Lazy retry: a DataSource still unavailable here becomes a RuntimeException
				// instead of a null connection.
				if(dataSource == null) {
					logger.debug("DataSource is null, trying to obtain one...");
					dataSource = getDataSource(ApplicationProperties.getPoolDataSource());
					if(dataSource != null) logger.debug("DataSource successfully retrieved");
                    else {
                        logger.error("Could not obtain DataSource while getting a new connection");
                        throw new RuntimeException("Could not obtain DataSource while getting a new connection");
                    }
				}

				newConnection = dataSource.getConnection();
                if(newConnection == null) {
                    logger.error("Could not retrieve from connection pool");
                    throw new RuntimeException("Could not retrieve from connection pool");
                }
				// Only if we're not trying a jdbc connection using RtbStatusWorker
				if(Thread.currentThread() != RtbStatusWorker.getInstance().getWorkingThread()) {
					logger.debug("New jdbc connection created");
				}
			} else {
				newConnection = DriverManager.getConnection(ApplicationProperties.getDBURL(), ApplicationProperties.getProperty("DB.username"),
						                                                                      ApplicationProperties.getProperty("DB.password"));
			}
		} catch (SQLException e) {
			// Only if we're not trying a jdbc connection using RtbStatusWorker
			if(Thread.currentThread() != RtbStatusWorker.getInstance().getWorkingThread()) {
				logger.error("Creating connection:" + e);
				throw new RuntimeException(e);
			}
		}

		TraceConnection.addConnection(newConnection);
		return newConnection;
	}
}
