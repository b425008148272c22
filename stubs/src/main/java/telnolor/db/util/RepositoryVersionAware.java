// Stand-in for the XMPP server's API.
package telnolor.db.util;

public interface RepositoryVersionAware {
}
