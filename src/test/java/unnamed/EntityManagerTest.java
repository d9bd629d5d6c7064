/*
 * Tests the JPA helpers on the example persistence unit: EntityManagerHolder, the factories kept by
 * EntityManagerProvider and EntityManagerRegistry, the forwarding of DelegatingEntityManager and
 * Jpa1EntityManager, and AbstractEntityDao.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.LibraryExample.ExampleHolder;
import example.LibraryExample.NoteDao;
import example.Note;

class EntityManagerTest {

	/**
	 * Without this folder the unit's first session log line fails to write.
	 */
	@BeforeAll
	static void makeLogFolder() {
		// the unit's session log writes to the default logger's daily file under logs/
		new File("logs").mkdirs();
	}

	@Test
	void holderOpensOnceBeginsRollsBackAndCloses() {
		ExampleHolder holder = new ExampleHolder();
		holder.open();
		EntityManager manager = holder.getEntityManager();
		// A second open keeps the manager already held rather than creating another.
		holder.open();
		assertSame(manager, holder.getEntityManager());
		holder.beginTransaction();
		manager.persist(new Note(20, "rolled back"));
		manager.flush();
		holder.rollbackTransaction();
		holder.close();
		// close closes the held manager, and the next open creates a different one.
		assertFalse(manager.isOpen());
		holder.open();
		assertNotSame(manager, holder.getEntityManager());
		assertNull(holder.getEntityManager().find(Note.class, 20L));
		holder.close();
	}

	@Test
	void providerAndRegistryReuseOneFactoryPerUnit() {
		// Each call gives a new manager, but both share the factory kept for the unit.
		EntityManager first = EntityManagerProvider.openEntityManager("example", new HashMap());
		EntityManager second = EntityManagerProvider.openEntityManager("example", new HashMap());
		assertNotSame(first, second);
		assertSame(first.getEntityManagerFactory(), second.getEntityManagerFactory());
		first.close();
		second.close();
		first = EntityManagerRegistry.createEntityManager2("example");
		second = EntityManagerRegistry.createEntityManager2("example");
		assertSame(first.getEntityManagerFactory(), second.getEntityManagerFactory());
		first.close();
		second.close();
	}

	@Test
	void registryGivesThreadsThatAskForANewUnitTogetherOneFactory() throws Exception {
		// The latch releases both threads together, so they ask for the not-yet-created unit
		// "registry" at the same moment.
		final CountDownLatch start = new CountDownLatch(1);
		final EntityManager[] managers = new EntityManager[2];
		Thread[] threads = new Thread[2];
		for (int i = 0; i < threads.length; i++) {
			final int index = i;
			threads[i] = new Thread() {
				public void run() {
					try {
						start.await();
					} catch (InterruptedException e) {
						return;
					}
					managers[index] = EntityManagerRegistry.createEntityManager2("registry");
				}
			};
			threads[i].start();
		}
		start.countDown();
		// join waits for both threads and makes their writes to managers visible here.
		for (Thread thread : threads) {
			thread.join();
		}
		assertSame(managers[0].getEntityManagerFactory(), managers[1].getEntityManagerFactory());
		managers[0].close();
		managers[1].close();
	}

	@Test
	void delegatingEntityManagerForwardsEveryMethodUnderItsOwnName() throws Exception {
		List<Method> forwarded = new ArrayList<Method>();
		// Each EntityManager method is called with null arguments, and the recorder must see
		// exactly that Method and no other.
		EntityManager manager = new DelegatingEntityManager(recorder(forwarded));
		for (Method method : EntityManager.class.getMethods()) {
			forwarded.clear();
			method.invoke(manager, arguments(method));
			assertEquals(Arrays.asList(method), forwarded);
		}
	}

	@Test
	void jpa1EntityManagerForwardsJpa1MethodsAndRefusesTheJpa2Ones() throws Exception {
		List<Method> forwarded = new ArrayList<Method>();
		EntityManager manager = new Jpa1EntityManager(recorder(forwarded));
		int refused = 0;
		for (Method method : EntityManager.class.getMethods()) {
			forwarded.clear();
			try {
				method.invoke(manager, arguments(method));
				assertEquals(Arrays.asList(method), forwarded);
			} catch (InvocationTargetException e) {
				assertTrue(forwarded.isEmpty());
				refused++;
			}
		}
		// Methods that throw must forward nothing; 18 of EntityManager's methods take that path
		// and all others forward.
		assertEquals(18, refused);

		EntityManager real = EntityManagerProvider.openEntityManager("example", new HashMap());
		Jpa1EntityManager jpa1 = new Jpa1EntityManager(real);
		jpa1.getTransaction().begin();
		Note note = new Note(30, "committed");
		jpa1.persist(note);
		// commitAndClear commits the persisted note without a flush, then detaches it, so contains
		// is false while find still loads row 30.
		jpa1.commitAndClear();
		assertFalse(jpa1.contains(note));
		jpa1.getTransaction().begin();
		assertNotNull(jpa1.find(Note.class, 30L), "the unflushed note was committed");
		// Removing and committing note 30 leaves the table as other tests expect.
		jpa1.remove(jpa1.find(Note.class, 30L));
		jpa1.getTransaction().commit();
		jpa1.close();
	}

	@Test
	void daoPersistsFindsMergesAndRemoves() {
		ExampleHolder holder = new ExampleHolder();
		holder.open();
		NoteDao dao = new NoteDao(holder.getEntityManager());
		holder.beginTransaction();
		dao.persist(new Note(40, "new"));
		// 3 is the two notes the import put in NOTE plus note 40; after the remove, 2 remain.
		assertEquals(3, dao.findAll().size());
		dao.merge(new Note(40, "merged"));
		assertEquals("merged", ((Note) dao.findById(40L)).getTitle());
		dao.remove(dao.findById(40L));
		assertNull(dao.findById(40L));
		assertEquals(2, dao.findAll().size());
		// The rollback discards the whole persist, merge and remove sequence.
		holder.rollbackTransaction();
		holder.close();
	}

	private static EntityManager recorder(final List<Method> calls) {
		return (EntityManager) Proxy.newProxyInstance(EntityManager.class.getClassLoader(), new Class[] { EntityManager.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						calls.add(method);
						// Methods returning a primitive boolean get FALSE because null cannot be
						// unboxed into one; every other method gets null.
						return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
	}

	private static Object[] arguments(Method method) {
		// One null per parameter, enough for the forwarding tests, which only check which method
		// was called.
		return new Object[method.getParameterTypes().length];
	}
}
