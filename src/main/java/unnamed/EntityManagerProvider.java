/*
 * Keeps a static map from persistence-unit name to EntityManagerFactory, built lazily on first use
 * and guarded by the class lock through synchronized static methods. openEntityManager returns a
 * new DelegatingEntityManager over a fresh manager from the cached factory. This map is separate
 * from the one in DelegatingEntityManager, so evicting or closing here affects only factories
 * opened through this class.
 */
package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public final class EntityManagerProvider{

	public static synchronized void evictAllCaches(){
		if (factories != null) {
			for (Iterator it = factories.values().iterator(); it.hasNext();) {
				EntityManagerFactory openFactory;
				if ((openFactory = (EntityManagerFactory) it.next()).isOpen())
					openFactory.getCache().evictAll();
			}

		}
	}

	private static synchronized void closeFactories(){
		if (factories != null) {
			for (Iterator it = factories.values().iterator(); it.hasNext();) {
				EntityManagerFactory openFactory;
				if ((openFactory = (EntityManagerFactory) it.next()).isOpen())
					openFactory.close();
			}

		}
		factories = new HashMap<String, EntityManagerFactory>();
	}

	private static synchronized EntityManager openEntityManagerByUnit(String persistenceUnit){
		return openEntityManager(persistenceUnit, new HashMap<String, String>());
	}

	public static synchronized EntityManager openEntityManager(String persistenceUnit, Map properties){
		if (factories == null)
			factories = new HashMap<String, EntityManagerFactory>();
		// Properties count only when the unit's factory is first built; later calls for that unit
		// reuse it.
		if (!factories.containsKey(persistenceUnit))
			factories.put(persistenceUnit, Persistence.createEntityManagerFactory(persistenceUnit, properties));
		return new DelegatingEntityManager(((EntityManagerFactory) factories.get(persistenceUnit)).createEntityManager());
	}

	private static Map factories;
}
