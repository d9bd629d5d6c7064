/*
 * A package-private class with no members and no behaviour.
 */
package unnamed;

final class EmptyHolder {
}
