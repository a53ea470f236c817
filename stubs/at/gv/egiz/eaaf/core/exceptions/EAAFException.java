/*
 * Stand-in for the outside library's exception, written small from its callers in this project.
 */
package at.gv.egiz.eaaf.core.exceptions;

public class EAAFException extends Exception {

	private static final long serialVersionUID = 1L;

	public EAAFException(String message, Throwable cause) {
		super(message, cause);
	}

}
