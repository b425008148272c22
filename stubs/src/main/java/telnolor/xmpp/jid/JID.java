// Stand-in for the XMPP server's API: a full or bare JID.
package telnolor.xmpp.jid;

import java.util.regex.Pattern;

import telnolor.util.stringprep.TelnolorStringprepException;

public class JID implements Comparable<JID> {

	private static final Pattern LOCALPART = Pattern.compile("[^\\s\"&'/:<>@]+");
	private static final Pattern DOMAIN = Pattern.compile("[\\p{L}\\p{N}\\-_]+(\\.[\\p{L}\\p{N}\\-_]+)*");

	private final BareJID bareJID;
	private final String resource;

	private JID(BareJID bareJID, String resource) {
		this.bareJID = bareJID;
		this.resource = resource;
	}

	/** Gives localpart (or null), domain and resource (or null) of a JID, or throws for an invalid one. */
	static String[] split(String jid) throws TelnolorStringprepException {
		if (jid == null) {
			throw new TelnolorStringprepException("JID is null");
		}
		int slash = jid.indexOf('/');
		String bare = slash < 0 ? jid : jid.substring(0, slash);
		String resource = slash < 0 ? null : jid.substring(slash + 1);
		int at = bare.indexOf('@');
		String localpart = at < 0 ? null : bare.substring(0, at);
		String domain = bare.substring(at + 1).toLowerCase();
		if ((localpart != null && !LOCALPART.matcher(localpart).matches()) || !DOMAIN.matcher(domain).matches() ||
				(resource != null && resource.isEmpty())) {
			throw new TelnolorStringprepException("Invalid JID: " + jid);
		}
		return new String[]{localpart == null ? null : localpart.toLowerCase(), domain, resource};
	}

	public static JID jidInstance(String jid) throws TelnolorStringprepException {
		String[] parts = split(jid);
		return new JID(new BareJID(parts[0], parts[1]), parts[2]);
	}

	public static JID jidInstanceNS(String jid) {
		try {
			return jidInstance(jid);
		} catch (TelnolorStringprepException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public static JID jidInstance(BareJID bareJID) {
		return new JID(bareJID, null);
	}

	public BareJID getBareJID() {
		return bareJID;
	}

	public String getDomain() {
		return bareJID.getDomain();
	}

	public String getLocalpart() {
		return bareJID.getLocalpart();
	}

	public String getResource() {
		return resource;
	}

	@Override
	public String toString() {
		return resource == null ? bareJID.toString() : bareJID + "/" + resource;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof JID && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public int compareTo(JID o) {
		return toString().compareTo(o.toString());
	}
}
