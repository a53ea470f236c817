/*
 * Loads the beans from testBeans.xml once and shares the two storages and one raw Redis connection
 * across all tests. Entries are written through the storage beans, then read back through db.get
 * or straight from Redis with the raw connection, since RedisTransactionStorage has no read
 * method. Values are small SAML Request elements built by request, and requestID reads their
 * RequestID back after a round trip through serialization.
 */
package at.gv.egovernment.moa.id.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.gv.egiz.eaaf.core.api.storage.ITransactionStorage;
import at.gv.egovernment.moa.id.commons.db.ex.MOADatabaseException;
import at.gv.egovernment.moa.id.storage.test.DBTransactionStorageTest;
import at.gv.egovernment.moa.id.storage.test.RedisTransactionMultiThreadTest;
import at.gv.util.DOMUtils;

import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.util.SerializationUtils;
import org.w3c.dom.Element;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Runs both programs and checks the storage rules they rest on, on the servers and beans that
 * the programs use.
 */
class TransactionStorageTest {

	private static ConfigurableApplicationContext context;
	private static ITransactionStorage db;
	private static RedisTransactionStorage redis;
	private static Jedis jedis;

	@BeforeAll
	static void loadBeans() {
		context = new FileSystemXmlApplicationContext("src/test/java/testBeans.xml");
		db = (ITransactionStorage) context.getBean("DBTransactionStorage");
		redis = (RedisTransactionStorage) context.getBean("RedisTransactionStorage");
		// The connection is borrowed for the whole class and handed back in close.
		jedis = context.getBean(JedisPool.class).getResource();
	}

	@AfterAll
	static void close() {
		jedis.close();
		context.close();
	}

	/**
	 * Parsed without validation, so only well-formedness matters; the RequestID is the only part
	 * the tests later compare.
	 */
	private static Element request(String requestID) throws Exception {
		return DOMUtils.parseDocument("<samlp:Request xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\" RequestID=\""
				+ requestID + "\"/>", false, null, null).getDocumentElement();
	}

	private static String requestID(Object request) {
		return ((Element) request).getAttribute("RequestID");
	}

	@Test
	void dbProgramLeavesNoKeysBehind() throws Exception {
		DBTransactionStorageTest.main(new String[0]);
		for (int i = 0; i < 10; i++) {
			assertNull(db.get("test" + i));
			assertNull(db.get("test_new" + i));
		}
	}

	@Test
	void redisProgramRenamesTheKeyOfEveryTask() throws Exception {
		String[] keys = IntStream.range(0, 50).mapToObj(i -> "Task" + i).toArray(String[]::new);
		String[] renamed = IntStream.range(0, 50).mapToObj(i -> "Task" + i + "n").toArray(String[]::new);
		// Deleting both key sets first keeps leftovers of an earlier run from meeting the counts
		// below.
		jedis.del(keys);
		jedis.del(renamed);
		RedisTransactionMultiThreadTest.main(new String[0]);
		// The tasks run on after main returns.
		for (long end = System.currentTimeMillis() + 30000; jedis.exists(renamed) < 50 && System.currentTimeMillis() < end;)
			Thread.sleep(100);
		// Reached once all 50 renamed keys exist or 30 seconds pass; exists returns how many of
		// the given keys are present.
		assertEquals(50, jedis.exists(renamed));
		// No old name may remain, so each task moved its entry rather than copying it.
		assertEquals(0, jedis.exists(keys));
	}

	@Test
	void changeKeyMovesTheEntryAndReplacesItsValue() throws Exception {
		// A timeout of -1 stores no expiry, so the entry stays until removed below.
		db.put("rules", request("first"), -1);
		assertEquals("first", requestID(db.get("rules")));
		db.changeKey("rules", "rules_new", request("second"));
		assertNull(db.get("rules"));
		assertEquals("second", requestID(db.get("rules_new")));
		db.remove("rules_new");

		redis.put("rules", request("first"), -1);
		redis.changeKey("rules", "rules_new", request("second"));
		assertFalse(jedis.exists("rules"));
		assertEquals("second", requestID(SerializationUtils.deserialize(jedis.get("rules_new".getBytes()))));
		jedis.del("rules_new");
	}

	@Test
	void changeKeyOfMissingKeyThrows() {
		// The database storage fails because the UPDATE matches no row, the Redis storage because
		// RENAME finds no source key.
		assertThrows(MOADatabaseException.class, () -> db.changeKey("missing", "missing_new", request("x")));
		assertThrows(MOADatabaseException.class, () -> redis.changeKey("missing", "missing_new", request("x")));
	}

	@Test
	void positiveTimeoutExpires() throws Exception {
		db.put("expiring", request("x"), 200);
		redis.put("expiring", request("x"), 200);
		assertEquals("x", requestID(db.get("expiring")));
		assertTrue(jedis.exists("expiring"));
		// Sleeping twice the 200 ms timeout leaves a margin before both checks.
		Thread.sleep(400);
		// The row may still be in the table; get returns null because its expires now lies in the
		// past.
		assertNull(db.get("expiring"));
		assertFalse(jedis.exists("expiring"));
	}

}
