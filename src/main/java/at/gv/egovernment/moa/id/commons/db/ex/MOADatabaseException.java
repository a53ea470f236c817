package at.gv.egovernment.moa.id.commons.db.ex;

import at.gv.egiz.eaaf.core.exceptions.EAAFException;

/**
 * Thrown by the transaction storages when the database, Redis or the serialization of a value
 * fails, or when an entry that has to be there is missing.
 */
public class MOADatabaseException extends EAAFException {

	private static final long serialVersionUID = 1L;

	public MOADatabaseException(String message, Throwable cause) {
		super(message, cause);
	}

}
