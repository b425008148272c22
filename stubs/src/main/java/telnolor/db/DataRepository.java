// Stand-in for the XMPP server's API: a JDBC data source with a pool of connections, each with its
// own prepared statements.
package telnolor.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataRepository implements DataSource {

	private final String uri;
	private final Connection[] connections;
	private final Map<String, String> queries = new ConcurrentHashMap<>();
	private final Map<Integer, Map<String, PreparedStatement>> statements = new ConcurrentHashMap<>();

	public DataRepository(String uri, int poolSize) throws SQLException {
		this.uri = uri;
		this.connections = new Connection[poolSize];
		for (int i = 0; i < poolSize; i++) {
			connections[i] = DriverManager.getConnection(uri);
		}
	}

	@Override
	public String getResourceUri() {
		return uri;
	}

	public int getPoolSize() {
		return connections.length;
	}

	public void initPreparedStatement(String key, String query) throws SQLException {
		queries.put(key, query);
	}

	public PreparedStatement getPreparedStatement(int hashCode, String key) throws SQLException {
		int index = Math.floorMod(hashCode, connections.length);
		Map<String, PreparedStatement> map = statements.computeIfAbsent(index, i -> new HashMap<>());
		synchronized (map) {
			PreparedStatement statement = map.get(key);
			if (statement == null) {
				String query = queries.get(key);
				statement = query.startsWith("{") ? connections[index].prepareCall(query) :
							connections[index].prepareStatement(query);
				map.put(key, statement);
			}
			return statement;
		}
	}

	public void close() throws SQLException {
		for (Connection connection : connections) {
			connection.close();
		}
	}
}
