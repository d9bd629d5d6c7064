/*
 * Generic data-access helper bound to one entity class and one EntityManager; it forwards persist,
 * merge, remove and lookups to that manager.
 */
package unnamed;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;

public abstract class AbstractEntityDao{

	protected AbstractEntityDao(Class entityClass, EntityManager entityManager){
		this.entityClass = entityClass;
		this.entityManager = entityManager;
	}

	public void persist(Object entity){
		entityManager.persist(entity);
	}

	public void merge(Object entity){
		entityManager.merge(entity);
	}

	public void remove(Object entity){
		entityManager.remove(entity);
	}

	public List findAll(){
		// The JPQL is built from the simple class name, so Customer gives "select e from Customer
		// e"; this matches only when the entity name equals that simple name.
		return entityManager.createQuery((new StringBuilder("select e from ")).append(entityClass.getSimpleName()).append(" e").toString(), entityClass).getResultList();
	}

	public Object findById(Object id){
		return entityManager.find(entityClass, id);
	}

	public Object findByIdLocked(Object id){
		return entityManager.find(entityClass, id, LockModeType.PESSIMISTIC_READ);
	}

	private Class entityClass;
	private EntityManager entityManager;
}
