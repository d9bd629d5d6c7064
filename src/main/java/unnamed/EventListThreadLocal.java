/*
 * A ThreadLocal whose first value in each thread is a new empty ArrayList, so get never returns
 * null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

final class EventListThreadLocal extends ThreadLocal {
  private static List newList() {
    return new ArrayList();
  }

  @Override
  protected final Object initialValue() {
    return new ArrayList();
  }
}
