/*
 * Tests DiagnosticBase on an in-memory H2 database: the skipped rollback and the query timeout.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class DiagnosticBaseTest {

	@Test
	void rollbackDoesNothingWhenNoStatementRanSinceTheLastCommit() throws Exception {
		Connection raw = DriverManager.getConnection("jdbc:h2:mem:diagnostics");
		DiagnosticBase connection = new DiagnosticBase(raw);
		connection.setAutoCommit(false);
		connection.setOptimizeRollback(true);
		connection.createStatement().execute("create table t(id int)");
		connection.commit();
		// run past the wrapper, so the wrapper saw no statement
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
		DiagnosticBase connection = new DiagnosticBase(DriverManager.getConnection("jdbc:h2:mem:"));
		connection.setTimeout(7);
		connection.setDoTimeout(true);
		assertEquals(7, connection.prepareStatement("select 1").getQueryTimeout());
		connection.close();
		connection = new DiagnosticBase(DriverManager.getConnection("jdbc:h2:mem:"));
		connection.setTimeout(7);
		connection.setDoTimeout(false);
		assertEquals(0, connection.createStatement().getQueryTimeout());
		connection.close();
	}

	private static int count(Connection connection) throws Exception {
		ResultSet rs = connection.createStatement().executeQuery("select count(*) from t");
		rs.next();
		return rs.getInt(1);
	}
}
