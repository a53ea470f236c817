package at.gv.egovernment.moa.id.storage;

import at.gv.egovernment.moa.id.commons.db.ex.MOADatabaseException;

import org.springframework.util.SerializationUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.params.SetParams;
import redis.clients.jedis.util.SafeEncoder;

/**
 * Transaction storage on Redis. Each entry is one Redis key holding the value as Java-serialized
 * bytes. Every call takes its own connection from the pool, so many threads can use it at once.
 */
public class RedisTransactionStorage {

	private final JedisPool jedisPool;

	public RedisTransactionStorage(JedisPool jedisPool) {
		this.jedisPool = jedisPool;
	}

	/**
	 * Stores or replaces the value under the key.
	 * 
	 * @param timeout milliseconds until the entry expires, any value up to 0 keeps it until removed
	 */
	public void put(String key, Object value, int timeout) throws MOADatabaseException {
		try (Jedis jedis = jedisPool.getResource()) {
			jedis.set(SafeEncoder.encode(key), SerializationUtils.serialize(value),
					timeout > 0 ? SetParams.setParams().px(timeout) : SetParams.setParams());
		} catch (RuntimeException e) {
			throw new MOADatabaseException("Can not store entry " + key, e);
		}
	}

	/**
	 * Moves the entry from oldKey to newKey and replaces its value. The entry keeps its expiry.
	 */
	public void changeKey(String oldKey, String newKey, Object value) throws MOADatabaseException {
		try (Jedis jedis = jedisPool.getResource()) {
			byte[] content = SerializationUtils.serialize(value);
			// RENAME fails if oldKey holds nothing.
			jedis.rename(oldKey, newKey);
			jedis.set(SafeEncoder.encode(newKey), content, SetParams.setParams().keepTtl());
		} catch (RuntimeException e) {
			throw new MOADatabaseException("Can not move entry " + oldKey + " to " + newKey, e);
		}
	}

}
