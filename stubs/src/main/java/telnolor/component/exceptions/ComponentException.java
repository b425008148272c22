// Stand-in for the XMPP server's API.
package telnolor.component.exceptions;

import telnolor.xmpp.Authorization;

public class ComponentException extends Exception {

	private final Authorization errorCondition;

	public ComponentException(Authorization errorCondition) {
		this(errorCondition, null, null);
	}

	public ComponentException(Authorization errorCondition, String message) {
		this(errorCondition, message, null);
	}

	public ComponentException(Authorization errorCondition, String message, Throwable cause) {
		super(message, cause);
		this.errorCondition = errorCondition;
	}

	public Authorization getErrorCondition() {
		return errorCondition;
	}
}
