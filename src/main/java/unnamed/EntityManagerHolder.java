/*
 * Owns a single EntityManager for the persistence unit a subclass names, obtaining it from
 * EntityManagerProvider with properties taken from system settings. Callers must call open before the
 * transaction and close methods, because each of those silently does nothing while the manager is
 * null or closed.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

/**
 * <p>
 * Mantém um EntityManager para a unidade de persistência indicada pela subclasse.
 * </p>
 */
public abstract class EntityManagerHolder {
	private EntityManager entityManager;
	
	public final void open() {
		// Reopens only when there is no manager yet or the previous one was closed, so repeated
		// calls keep the same open manager.
		if(entityManager == null || !entityManager.isOpen()) {
			String persistenceUnitName = this.getPersistenceUnitName();
			Map properties = EntityManagerHolder.createProperties();
			entityManager = EntityManagerProvider.openEntityManager(persistenceUnitName, properties);
		}
	}
	public final void beginTransaction() {
		if(entityManager != null && entityManager.isOpen()) {
			entityManager.getTransaction().begin();
		}
	}
	public final void rollbackTransaction() {
		// Checking isActive avoids the IllegalStateException that JPA raises on rollback without
		// an active transaction.
		if(entityManager!=null && entityManager.isOpen() && entityManager.getTransaction().isActive()) {
			entityManager.getTransaction().rollback();
		}
	}
	public final void close() {
		if(entityManager != null && entityManager.isOpen()) {
			entityManager.close();
		}
	}
	public final EntityManager getEntityManager() {
		return entityManager;
	}
	
	// Passa a propriedade de sistema eclipselink.persistencexml, quando definida, para a unidade de persistência
	private static Map createProperties() {
		Map properties = new HashMap();
		// When the system property is unset the map stays empty and no override is passed on.
		if(System.getProperty("eclipselink.persistencexml") != null)
			properties.put("eclipselink.persistencexml", System.getProperty("eclipselink.persistencexml"));
		
		return properties;
	}
	
	protected abstract String getPersistenceUnitName();
}
