// Stand-in for the XMPP server's API.
package telnolor.server;

public class Command {

	public enum DataType {
		form, submit, result, cancel
	}
}
