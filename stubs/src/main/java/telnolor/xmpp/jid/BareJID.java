// Stand-in for the XMPP server's API: a bare JID, checked for the characters a JID may not hold.
package telnolor.xmpp.jid;

import telnolor.util.stringprep.TelnolorStringprepException;

public class BareJID implements Comparable<BareJID> {

	private final String localpart;
	private final String domain;

	protected BareJID(String localpart, String domain) {
		this.localpart = localpart;
		this.domain = domain;
	}

	public static BareJID bareJIDInstance(String jid) throws TelnolorStringprepException {
		String[] parts = JID.split(jid);
		return new BareJID(parts[0], parts[1]);
	}

	public static BareJID bareJIDInstanceNS(String jid) {
		try {
			return bareJIDInstance(jid);
		} catch (TelnolorStringprepException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public String getLocalpart() {
		return localpart;
	}

	public String getDomain() {
		return domain;
	}

	@Override
	public String toString() {
		return localpart == null ? domain : localpart + "@" + domain;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BareJID && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public int compareTo(BareJID o) {
		return toString().compareTo(o.toString());
	}
}
