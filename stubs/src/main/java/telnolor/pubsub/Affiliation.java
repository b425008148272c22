// Stand-in for the XMPP server's API.
package telnolor.pubsub;

public enum Affiliation {
	none, outcast, member, publisher, owner
}
