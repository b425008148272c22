// Stand-in for the XMPP server's API.
package telnolor.component.adhoc;

import telnolor.xmpp.Authorization;

public class AdHocCommandException extends Exception {

	private final Authorization errorCondition;

	public AdHocCommandException(Authorization errorCondition, String message) {
		super(message);
		this.errorCondition = errorCondition;
	}

	public Authorization getErrorCondition() {
		return errorCondition;
	}
}
