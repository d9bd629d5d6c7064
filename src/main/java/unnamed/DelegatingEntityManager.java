/*
 * Wraps a JPA EntityManager and forwards each operation to it unchanged. It also keeps a static
 * registry of EntityManagerFactory objects, built lazily and keyed by persistence-unit name.
 * openEntityManager looks up or creates the factory for a unit and wraps a fresh EntityManager
 * from it, and evictAllCaches and closeFactories walk the same map. The static methods are
 * synchronized on the class, so the map is read and replaced under that lock. Instance methods add
 * no checks, so state and exceptions are those of the wrapped manager.
 */
package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.metamodel.Metamodel;

public class DelegatingEntityManager implements EntityManager {

	/**
	 * Set by the one-argument constructor; the no-argument constructor leaves it null.
	 */
	private EntityManager delegate;

	public DelegatingEntityManager(EntityManager delegate) {
		this.delegate = delegate;
	}

	private EntityManager getWrapped() {
		return delegate;
	}

	/**
	 * Detaches every managed entity; changes not yet flushed are not written.
	 */
	public void clear() {
		delegate.clear();
	}

	public void close() {
		delegate.close();
	}

	public boolean contains(Object entity) {
		return delegate.contains(entity);
	}

	public Query createNamedQuery(String queryName) {
		return delegate.createNamedQuery(queryName);
	}

	public TypedQuery createNamedQuery(String name, Class resultClass) {
		return delegate.createNamedQuery(name, resultClass);
	}

	public Query createNativeQuery(String queryString) {
		return delegate.createNativeQuery(queryString);
	}

	public Query createNativeQuery(String queryString, Class resultClass) {
		return delegate.createNativeQuery(queryString, resultClass);
	}

	public Query createNativeQuery(String queryString, String resultSetMapping) {
		return delegate.createNativeQuery(queryString, resultSetMapping);
	}

	public Query createQuery(String qlString) {
		return delegate.createQuery(qlString);
	}

	public TypedQuery createQuery(CriteriaQuery criteriaQuery) {
		return delegate.createQuery(criteriaQuery);
	}

	public TypedQuery createQuery(String qlString, Class resultClass) {
		return delegate.createQuery(qlString, resultClass);
	}

	/**
	 * Removes only this entity from the persistence context, and its later edits are not tracked.
	 */
	public void detach(Object entity) {
		delegate.detach(entity);
	}

	public Object find(Class entityClass, Object primaryKey) {
		return delegate.find(entityClass, primaryKey);
	}

	public Object find(Class entityClass, Object primaryKey, Map properties) {
		return delegate.find(entityClass, primaryKey, properties);
	}

	public Object find(Class entityClass, Object primaryKey, LockModeType lockMode) {
		return delegate.find(entityClass, primaryKey, lockMode);
	}

	public Object find(Class entityClass, Object primaryKey, LockModeType lockMode, Map properties) {
		return delegate.find(entityClass, primaryKey, lockMode, properties);
	}

	public void flush() {
		delegate.flush();
	}

	public CriteriaBuilder getCriteriaBuilder() {
		return delegate.getCriteriaBuilder();
	}

	public Object getDelegate() {
		return delegate.getDelegate();
	}

	public EntityManagerFactory getEntityManagerFactory() {
		return delegate.getEntityManagerFactory();
	}

	public FlushModeType getFlushMode() {
		return delegate.getFlushMode();
	}

	public LockModeType getLockMode(Object entity) {
		return delegate.getLockMode(entity);
	}

	public Metamodel getMetamodel() {
		return delegate.getMetamodel();
	}

	public Map getProperties() {
		return delegate.getProperties();
	}

	/**
	 * getReference may return a lazy proxy without reading the row, so a missing row can surface
	 * only on first access.
	 */
	public Object getReference(Class entityClass, Object primaryKey) {
		return delegate.getReference(entityClass, primaryKey);
	}

	public EntityTransaction getTransaction() {
		return delegate.getTransaction();
	}

	public boolean isOpen() {
		return delegate.isOpen();
	}

	public void joinTransaction() {
		delegate.joinTransaction();
	}

	public void lock(Object entity, LockModeType lockMode) {
		delegate.lock(entity, lockMode);
	}

	public void lock(Object entity, LockModeType lockMode, Map properties) {
		delegate.lock(entity, lockMode, properties);
	}

	/**
	 * The returned object is the managed copy; the argument stays detached.
	 */
	public Object merge(Object entity) {
		return delegate.merge(entity);
	}

	public void persist(Object entity) {
		delegate.persist(entity);
	}

	public void refresh(Object entity) {
		delegate.refresh(entity);
	}

	public void refresh(Object entity, Map properties) {
		delegate.refresh(entity, properties);
	}

	public void refresh(Object entity, LockModeType lockMode) {
		delegate.refresh(entity, lockMode);
	}

	public void refresh(Object entity, LockModeType lockMode, Map properties) {
		delegate.refresh(entity, lockMode, properties);
	}

	public void remove(Object entity) {
		delegate.remove(entity);
	}

	public void setFlushMode(FlushModeType flushMode) {
		delegate.setFlushMode(flushMode);
	}

	public void setProperty(String propertyName, Object value) {
		delegate.setProperty(propertyName, value);
	}

	public Object unwrap(Class cls) {
		return delegate.unwrap(cls);
	}

	public static synchronized void evictAllCaches() {
		// Does nothing before the first openEntityManager, while the map is still null; closed
		// factories are skipped.
		if (factories != null) {
			for (Iterator it = factories.values().iterator(); it.hasNext();) {
				EntityManagerFactory openFactory;
				if ((openFactory = (EntityManagerFactory) it.next()).isOpen())
					openFactory.getCache().evictAll();
			}

		}
	}

	private static synchronized void closeFactories() {
		if (factories != null) {
			for (Iterator it = factories.values().iterator(); it.hasNext();) {
				EntityManagerFactory openFactory;
				if ((openFactory = (EntityManagerFactory) it.next()).isOpen())
					openFactory.close();
			}

		}
		// Replacing the map rather than clearing it means the next openEntityManager builds a new
		// factory for every unit.
		factories = new HashMap<String, EntityManagerFactory>();
	}

	private static synchronized EntityManager openEntityManagerByUnit(String persistenceUnit) {
		// Passes an empty property map, so only the unit's own configuration applies.
		return openEntityManager(persistenceUnit, new HashMap<String, String>());
	}

	public static synchronized EntityManager openEntityManager(String persistenceUnit, Map properties) {
		if (factories == null)
			factories = new HashMap<String, EntityManagerFactory>();
		// Properties take effect only when the unit's factory is created. Example: opening unit A
		// with {x=1} and then with {x=2} gives two managers from the one factory built with x=1.
		if (!factories.containsKey(persistenceUnit))
			factories.put(persistenceUnit, Persistence.createEntityManagerFactory(persistenceUnit, properties));
		// Each call yields a new EntityManager for the caller, while the factory stays cached.
		return new DelegatingEntityManager(((EntityManagerFactory) factories.get(persistenceUnit)).createEntityManager());
	}

	public DelegatingEntityManager() {
	}

	private static Map factories;
}
