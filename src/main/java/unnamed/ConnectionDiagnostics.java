/*
 * Builds diagnostics for a JDBC connection by taking the base logger from DiagnosticBase and
 * refilling its context with the current thread's tag strings, followed by the connection name
 * when getConnectionName returns one.
 */
package unnamed;

import java.sql.Connection;
import java.util.List;

/**
 * Customized diagnostics for java.sql.Connection objects
 *
 */
public final class ConnectionDiagnostics extends DiagnosticBase {

  private CustomConnector connector;

  public ConnectionDiagnostics(CustomConnector connector, Connection connection) {
    super(connection);
  }

  @Override
  public final AppLogger collectDiagnostics() {
    AppLogger dg = super.collectDiagnostics();
    dg.resetContext();
    for (String s : (List<String>) ThreadStringList.getStrings()) {
      dg.addContext(s);
    }

    if (getConnectionName() != null)
      dg.addContext(getConnectionName());

    return dg;
  }
}
