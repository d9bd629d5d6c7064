/*
 * Wraps another EntityManager and forwards each public method to it, mostly under new names such
 * as namedQuery, jpqlQuery and lockEntity, which map to createNamedQuery, createQuery and lock.
 * The wrapper keeps no state except the delegate field. Opening, transactions, flushing and
 * closing therefore all act on the wrapped manager, and callers follow that manager's rules, for
 * instance having an active transaction before commitAndClear or flush. The private static methods
 * at the end take no part in delegation.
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
import javax.persistence.metamodel.Metamodel;

/**
 * Delega os methods da especificação JPA-1.0 de javax.persistence.EntityManager para o objecto guardado na variável membro "delegate".
 * Os methods privados que apenas lançam excepção existem para compatibilidade com JPA-2.0 e não devem ser usados.
 */
public final class Jpa1EntityManager implements EntityManager {
	/**
	 * The wrapped manager that receives every call; no method checks it for null, so a null
	 * delegate makes every forwarding method throw NullPointerException.
	 */
	EntityManager delegate;
	/**
	 * Private, so instances can only be made from inside this class; the given manager reference
	 * is stored as is.
	 */
	private Jpa1EntityManager(EntityManager delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Clears the delegate's persistence context first and then commits its current transaction, so
	 * every managed entity is already detached when the commit runs; under JPA, commit throws
	 * IllegalStateException when no transaction is active.
	 */
	public final void commitAndClear() { delegate.clear(); delegate.getTransaction().commit(); }
	/**
	 * There is no isActive check here, so calling this without an active transaction lets the
	 * provider's IllegalStateException reach the caller.
	 */
	public final void rollbackTransaction() { delegate.getTransaction().rollback(); }
	public final void clearEntities() { delegate.clear(); }
	public final void close() { delegate.close(); }
	public final boolean contains(Object entity) { return delegate.contains(entity); }
	/**
	 * The query methods below forward to the matching createNamedQuery, createNativeQuery and
	 * createQuery overloads; nativeQueryTyped maps rows to the given entity class, and
	 * nativeQueryMapped uses a result-set mapping declared in the persistence metadata.
	 */
	public final Query namedQuery(String queryName){ return delegate.createNamedQuery(queryName); }
	public final Query nativeQuery(String sqlString){ return delegate.createNativeQuery(sqlString); }
	public final Query nativeQueryTyped(String sqlString, Class resultClass){ return delegate.createNativeQuery(sqlString, resultClass); }
	public final Query nativeQueryMapped(String sqlString, String resultSetMapping){ return delegate.createNativeQuery(sqlString, resultSetMapping); }
	public final Query jpqlQuery(String jpqlString){ return delegate.createQuery(jpqlString); }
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
	public final void lockEntity(Object entity, LockModeType lockMode){ delegate.lock(entity, lockMode); }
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
	private static Object unsupportedObjectA() { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	/**
	 * None of these stubs reads the delegate or any argument; being private and static, they can
	 * only be reached from inside this class.
	 */
	private static Object unsupportedObjectB() { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	private static Object unsupportedObjectC() { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	private static void unsupportedVoidA() { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	private static void unsupportedVoidB() { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	private static void unsupportedVoidC() { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	private static void unsupportedVoidD() { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	private static void unsupportedVoidE() { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	private static LockModeType unsupportedLockMode() { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	private static void unsupportedVoidF() { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	private static Map unsupportedMap() { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	private static TypedQuery unsupportedTypedQueryA() { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	private static TypedQuery unsupportedTypedQueryB() { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	private static TypedQuery unsupportedTypedQueryC() { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	private static Object unsupportedObjectD() { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	private static EntityManagerFactory unsupportedEntityManagerFactory() { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	private static CriteriaBuilder unsupportedCriteriaBuilder() { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
	private static Metamodel unsupportedMetamodel() { throw new RuntimeException("ESTE MÉTODO EXISTE APENAS PARA QUE ESTA CLASSE SEJA COMPATÍVEL COM JPA 2.0 E NÃO DEVE SER USADO POIS ESTA CLASSE É PARA SER USADA APENAS NUM CONTEXTO DE JPA 1.0");}
}
