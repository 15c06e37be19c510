/* Stand-in for the data-access framework's checked exception, which is not in this repo: thrown by the database calls. */
package com.zenbetia.exception;

public class EcityException extends Exception {
	private static final long serialVersionUID = 1L;

	public EcityException(Throwable cause) {
		super(cause);
	}
}
