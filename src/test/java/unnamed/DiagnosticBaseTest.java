/*
 * Tests the connections that CustomConnector hands out on an in-memory H2 database: named and
 * wrapped in ConnectionDiagnostics with its auto-commit, the skipped rollback and the query timeout.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import org.eclipse.persistence.sessions.DefaultConnector;
import org.junit.jupiter.api.Test;

class DiagnosticBaseTest {

	@Test
	void rollbackDoesNothingWhenNoStatementRanSinceTheLastCommit() throws Exception {
		CustomConnector connector = connector("diagnostics;DB_CLOSE_DELAY=-1");
		connector.setConnectionName("orders");
		connector.setAutoCommit(true);
		DiagnosticBase connection = (DiagnosticBase) connector.connect(new Properties(), null);
		assertTrue(connection.getConnectionName().matches("orders#\\d+"), connection.getConnectionName());
		assertTrue(connection.getAutoCommit());
		connection.setAutoCommit(false);
		connection.createStatement().execute("create table t(id int)");
		connection.commit();
		// run past the wrapper, so the wrapper saw no statement
		Connection raw = connection.getDelegate();
		raw.createStatement().execute("insert into t values (1)");
		connection.rollback();
		assertEquals(1, count(raw));
		connection.prepareStatement("insert into t values (2)").executeUpdate();
		connection.rollback();
		assertEquals(0, count(raw));
		connection.close();
	}

	@Test
	void statementsGetTheQueryTimeoutOnlyWithDoTimeout() throws Exception {
		// H2 keeps the query timeout per session, hence a new connection for each case
		CustomConnector connector = connector("");
		connector.setTimeout(7);
		Connection connection = connector.connect(new Properties(), null);
		assertEquals(7, connection.prepareStatement("select 1").getQueryTimeout());
		connection.close();
		connector.setDoTimeout(false);
		connection = connector.connect(new Properties(), null);
		assertEquals(0, connection.createStatement().getQueryTimeout());
		connection.close();
	}

	private static CustomConnector connector(String database) {
		CustomConnector connector = new CustomConnector(new DefaultConnector("org.h2.Driver", "jdbc:h2:mem:", database));
		connector.setOptimizeRollback(true);
		return connector;
	}

	private static int count(Connection connection) throws Exception {
		ResultSet rs = connection.createStatement().executeQuery("select count(*) from t");
		rs.next();
		return rs.getInt(1);
	}
}
