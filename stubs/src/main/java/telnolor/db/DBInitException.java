// Stand-in for the XMPP server's API.
package telnolor.db;

public class DBInitException extends Exception {

	public DBInitException(String message) {
		super(message);
	}
}
