/*
 * Stand-in for the outside library's interface, written small from its callers in this project.
 */
package at.gv.egiz.eaaf.core.api.storage;

import at.gv.egiz.eaaf.core.exceptions.EAAFException;

/**
 * Keeps objects under a key for the duration of a transaction.
 */
public interface ITransactionStorage {

	/**
	 * Stores or replaces the value under the key.
	 * 
	 * @param timeout milliseconds until the entry expires, any value up to 0 keeps it until removed
	 */
	void put(String key, Object value, int timeout) throws EAAFException;

	/**
	 * @return the value stored under the key, or null if there is none or it has expired
	 */
	Object get(String key) throws EAAFException;

	/**
	 * Moves the entry from oldKey to newKey and replaces its value.
	 */
	void changeKey(String oldKey, String newKey, Object value) throws EAAFException;

	void remove(String key) throws EAAFException;

}
