// Stand-in for the XMPP server's API: users and their data, kept in memory.
package telnolor.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telnolor.xmpp.jid.BareJID;

public class UserRepository {

	private final Map<BareJID, Map<String, String>> users = new ConcurrentHashMap<>();

	public boolean userExists(BareJID user) {
		return users.containsKey(user);
	}

	public void addUser(BareJID user) throws TelnolorDBException {
		if (users.putIfAbsent(user, new ConcurrentHashMap<>()) != null) {
			throw new TelnolorDBException("User " + user + " already exists");
		}
	}

	private Map<String, String> data(BareJID user) throws TelnolorDBException {
		Map<String, String> data = users.get(user);
		if (data == null) {
			throw new TelnolorDBException("User " + user + " does not exist");
		}
		return data;
	}

	public String getData(BareJID user, String subnode, String key, String def) throws TelnolorDBException {
		return data(user).getOrDefault(subnode + "/" + key, def);
	}

	public String getData(BareJID user, String subnode, String key) throws TelnolorDBException {
		return getData(user, subnode, key, null);
	}

	public void setData(BareJID user, String subnode, String key, String value) throws TelnolorDBException {
		data(user).put(subnode + "/" + key, value);
	}

	public void removeData(BareJID user, String subnode, String key) throws TelnolorDBException {
		data(user).remove(subnode + "/" + key);
	}
}
