/*
 * Keeps one EntityManagerFactory per persistence-unit name in a static map, creating it on the
 * first request and reusing it afterwards so that later calls only create a new EntityManager.
 * Both creation methods share that map. closeFactories closes every cached factory and starts an
 * empty map, after which the next request builds a fresh factory.
 */
package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * <p>
 * Registo das EntityManagerFactory do Java JPA por unidade de persistência. As fábricas são retidas
 * estaticamente.
 * </p>
 */
public final class EntityManagerRegistry{
	/**
	 * Keys are unit names and values are EntityManagerFactory instances; the raw types are why
	 * entries are cast when read.
	 */
	private static Map entityManagerFactories = new HashMap();
	
	private static synchronized void closeFactories() {
		if (entityManagerFactories != null) {
	        for (EntityManagerFactory emf : (Collection<EntityManagerFactory>)entityManagerFactories.values()) {
	            emf.close();
	        }
	     }		
		// Replacing the map after closing drops the closed factories, so a later request for the
		// same unit builds a new factory instead of getting a closed one.
		entityManagerFactories = new HashMap();
	}
	
    // Cria um novo EntityManager a cada chamada, reutilizando a fábrica da unidade de persistência
    public static synchronized EntityManager createEntityManager2(String persistenceUnit) {
        // Always empty, so the factory is built from the unit's own configuration with no
        // overrides.
        Map properties = new HashMap();
        EntityManagerFactory factory;
        if (!entityManagerFactories.containsKey(persistenceUnit)) {
		    factory = Persistence.createEntityManagerFactory(persistenceUnit, properties);
            entityManagerFactories.put(persistenceUnit, factory);
        }
        return ((EntityManagerFactory)entityManagerFactories.get(persistenceUnit)).createEntityManager();
    }

    /**
     * The properties take effect only when this call creates the unit's factory; if either method
     * already cached that unit, the properties are ignored and the existing factory is reused.
     */
    private static synchronized EntityManager createEntityManagerWithProperties(String persistenceUnit, Map properties) {
         EntityManagerFactory factory;
         if (!entityManagerFactories.containsKey(persistenceUnit)) {
             factory =Persistence.createEntityManagerFactory(persistenceUnit, properties);
             entityManagerFactories.put(persistenceUnit, factory);
         }
         return ((EntityManagerFactory)entityManagerFactories.get(persistenceUnit)).createEntityManager();
    }

}
