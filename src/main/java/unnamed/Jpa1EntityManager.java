/*
 * Wraps another EntityManager and forwards each JPA 1.0 method to it under the same name, and adds
 * commitAndClear and rollbackTransaction. The wrapper keeps no state except the delegate field.
 * Opening, transactions, flushing and closing therefore all act on the wrapped manager, and
 * callers follow that manager's rules, for instance having an active transaction before
 * commitAndClear or flush. The JPA 2.0 methods at the end take no part in delegation: each only
 * throws.
 */
package unnamed;

import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.metamodel.Metamodel;

/**
 * Delega os methods da especificação JPA-1.0 de javax.persistence.EntityManager para o objecto guardado na variável membro "delegate".
 * Os methods JPA-2.0, que apenas lançam excepção, existem para compatibilidade e não devem ser usados.
 */
public final class Jpa1EntityManager implements EntityManager {
	/**
	 * The wrapped manager that receives every call; no method checks it for null, so a null
	 * delegate makes every forwarding method throw NullPointerException.
	 */
	EntityManager delegate;
	/**
	 * The given manager reference is stored as is.
	 */
	public Jpa1EntityManager(EntityManager delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Commits the delegate's current transaction and then clears its persistence context, so every
	 * managed entity is detached after its changes were written; under JPA, commit throws
	 * IllegalStateException when no transaction is active.
	 */
	public final void commitAndClear() { delegate.getTransaction().commit(); delegate.clear(); }
	/**
	 * There is no isActive check here, so calling this without an active transaction lets the
	 * provider's IllegalStateException reach the caller.
	 */
	public final void rollbackTransaction() { delegate.getTransaction().rollback(); }
	public final void clear() { delegate.clear(); }
	public final void close() { delegate.close(); }
	public final boolean contains(Object entity) { return delegate.contains(entity); }
	/**
	 * The query methods below forward to the matching createNamedQuery, createNativeQuery and
	 * createQuery overloads; createNativeQuery with a class maps rows to that entity class, and with
	 * a mapping name uses a result-set mapping declared in the persistence metadata.
	 */
	public final Query createNamedQuery(String queryName){ return delegate.createNamedQuery(queryName); }
	public final Query createNativeQuery(String sqlString){ return delegate.createNativeQuery(sqlString); }
	public final Query createNativeQuery(String sqlString, Class resultClass){ return delegate.createNativeQuery(sqlString, resultClass); }
	public final Query createNativeQuery(String sqlString, String resultSetMapping){ return delegate.createNativeQuery(sqlString, resultSetMapping); }
	public final Query createQuery(String jpqlString){ return delegate.createQuery(jpqlString); }
	/**
	 * Under JPA, find returns null when no entity with that key exists.
	 */
	public final Object find(Class entityClass, Object primaryKey){ return delegate.find(entityClass, primaryKey); }
	public final void flush(){ delegate.flush(); }
	/**
	 * Returns the delegate's own underlying provider object, not the EntityManager held in the
	 * delegate field.
	 */
	public final Object getDelegate(){ return delegate.getDelegate(); }
	public final FlushModeType getFlushMode(){ return delegate.getFlushMode(); }
	/**
	 * Under JPA, getReference may return a lazily loaded proxy and report a missing entity only
	 * when its state is first accessed.
	 */
	public final Object getReference(Class entityClass, Object primaryKey){ return delegate.getReference(entityClass, primaryKey); }
	public final EntityTransaction getTransaction(){ return delegate.getTransaction(); }
	public final boolean isOpen(){ return delegate.isOpen(); }
	public final void joinTransaction(){ delegate.joinTransaction(); }
	/**
	 * Under JPA the entity must be managed by the delegate's persistence context, and a
	 * transaction must be active.
	 */
	public final void lock(Object entity, LockModeType lockMode){ delegate.lock(entity, lockMode); }
	/**
	 * Returns the managed instance from the delegate; the argument itself stays detached, so
	 * callers should keep using the returned object.
	 */
	public final Object merge(Object entity){ return delegate.merge(entity); }
	public final void persist(Object entity){ delegate.persist(entity); }
	public final void refresh(Object entity){ delegate.refresh(entity); }
	public final void remove(Object entity){ delegate.remove(entity); }
	public final void setFlushMode(FlushModeType flushMode){ delegate.setFlushMode(flushMode); }
	// Stubs para os methods JPA-2.0: lançam sempre excepção
	public final Object find(Class entityClass, Object primaryKey, Map properties) { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	/**
	 * None of these stubs reads the delegate or any argument; each throws at once.
	 */
	public final Object find(Class entityClass, Object primaryKey, LockModeType lockMode) { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	public final Object find(Class entityClass, Object primaryKey, LockModeType lockMode, Map properties) { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	public final void lock(Object entity, LockModeType lockMode, Map properties) { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	public final void refresh(Object entity, Map properties) { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	public final void refresh(Object entity, LockModeType lockMode) { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	public final void refresh(Object entity, LockModeType lockMode, Map properties) { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	public final void detach(Object entity) { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	public final LockModeType getLockMode(Object entity) { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	public final void setProperty(String propertyName, Object value) { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	public final Map getProperties() { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	public final TypedQuery createQuery(CriteriaQuery criteriaQuery) { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	public final TypedQuery createQuery(String jpqlString, Class resultClass) { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	public final TypedQuery createNamedQuery(String queryName, Class resultClass) { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	public final Object unwrap(Class cls) { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	public final EntityManagerFactory getEntityManagerFactory() { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	public final CriteriaBuilder getCriteriaBuilder() { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	public final Metamodel getMetamodel() { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
}
