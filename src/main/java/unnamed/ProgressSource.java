/*
 * A task whose progress can be polled: how much work there is in all and how much is done.
 */
package unnamed;

public interface ProgressSource {

	long getTotal();

	long getCurrent();
}
