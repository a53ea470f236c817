/*
 * Maps each storage call onto one SQL statement through a JdbcTemplate built from the given
 * DataSource. Expiry is checked only when reading: get skips rows whose time has passed, and
 * nothing here deletes them. Each method wraps a RuntimeException from JdbcTemplate or
 * serialization in MOADatabaseException.
 */
package at.gv.egovernment.moa.id.storage;

import at.gv.egiz.eaaf.core.api.storage.ITransactionStorage;
import at.gv.egovernment.moa.id.commons.db.ex.MOADatabaseException;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.SerializationUtils;

/**
 * Transaction storage on MariaDB. Each entry is one row of the table "transactionstorage"
 * (transactionstorage.sql): the key, the value as Java-serialized bytes and the time in
 * milliseconds when it expires, or null if it never does.
 */
public class DBTransactionStorage implements ITransactionStorage {

	private final JdbcTemplate jdbcTemplate;

	public DBTransactionStorage(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Override
	public void put(String key, Object value, int timeout) throws MOADatabaseException {
		try {
			// A positive timeout sets expires to now plus that many milliseconds, so 200 at time T
			// gives T+200; zero or negative stores NULL, which get treats as never expiring.
			jdbcTemplate.update("REPLACE INTO transactionstorage (datakey, content, expires) VALUES (?, ?, ?)",
					key, SerializationUtils.serialize(value), timeout > 0 ? System.currentTimeMillis() + timeout : null);
		} catch (RuntimeException e) {
			throw new MOADatabaseException("Can not store entry " + key, e);
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public Object get(String key) throws MOADatabaseException {
		try {
			// The strict comparison makes a row whose expires equals the current time already
			// count as expired, and an empty result is returned as null.
			List<byte[]> content = jdbcTemplate.queryForList(
					"SELECT content FROM transactionstorage WHERE datakey = ? AND (expires IS NULL OR expires > ?)",
					byte[].class, key, System.currentTimeMillis());
			return content.isEmpty() ? null : SerializationUtils.deserialize(content.get(0));
		} catch (RuntimeException e) {
			throw new MOADatabaseException("Can not read entry " + key, e);
		}
	}

	@Override
	public void changeKey(String oldKey, String newKey, Object value) throws MOADatabaseException {
		int changed;
		try {
			// The WHERE clause ignores expires, so a row past its time is still moved and keeps
			// its old expiry.
			changed = jdbcTemplate.update("UPDATE transactionstorage SET datakey = ?, content = ? WHERE datakey = ?",
					newKey, SerializationUtils.serialize(value), oldKey);
		} catch (RuntimeException e) {
			throw new MOADatabaseException("Can not move entry " + oldKey + " to " + newKey, e);
		}
		// Zero updated rows means no row had oldKey.
		if (changed == 0)
			throw new MOADatabaseException("No entry under key " + oldKey, null);
	}

	@Override
	public void remove(String key) throws MOADatabaseException {
		try {
			jdbcTemplate.update("DELETE FROM transactionstorage WHERE datakey = ?", key);
		} catch (RuntimeException e) {
			throw new MOADatabaseException("Can not remove entry " + key, e);
		}
	}

}
