// Stand-in for the XMPP server's API.
package telnolor.db;

public interface DataSource {

	String getResourceUri();
}
