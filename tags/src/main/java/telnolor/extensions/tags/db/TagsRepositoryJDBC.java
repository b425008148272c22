/*
 * Stores and queries tags and their links to JIDs by calling database stored procedures over JDBC.
 * setDataSource must run first: it registers every procedure call string as a prepared statement
 * with the DataRepository and fills a blocking pool with one PooledDao token per pool slot. Each
 * public method passes a lambda to one of the execute overloads. execute takes a token, fetches
 * the prepared statement keyed by that token's index and the call string, binds and runs it while
 * holding the statement's lock, then returns the token. Query results are copied into lists before
 * the token goes back, and fromResultSet turns tag rows into Tag objects.
 */
package telnolor.extensions.tags.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.exceptions.RepositoryException;
import telnolor.db.DataRepository;
import telnolor.db.DataSourceAware;
import telnolor.db.Repository;
import telnolor.db.util.RepositoryVersionAware;
import telnolor.extensions.tags.EntityType;
import telnolor.extensions.tags.Tag;
import telnolor.extensions.tags.TagScope;
import telnolor.extensions.tags.TagsRepository;
import telnolor.xmpp.jid.BareJID;

/**
 * The supportedUris pattern matches any data source URI that starts with jdbc:.
 */
@Repository.Meta(supportedUris = {"jdbc:.*"})
@Repository.SchemaId(id = "tags", name = "Telnolor extensions - Tags")
public class TagsRepositoryJDBC
		implements DataSourceAware<DataRepository>, RepositoryVersionAware, TagsRepository<DataRepository> {
	private static final Logger log = Logger.getLogger(TagsRepositoryJDBC.class.getCanonicalName());
	// The repository whose prepared statements are used; it is also what PooledDao.isCurrent
	// compares against, so replacing it retires all older tokens.
	private DataRepository dataRepository;
	// Holds the free tokens; its size caps concurrent database calls at the repository's pool
	// size, and callers block in takeDao when it is empty.
	private LinkedBlockingDeque<PooledDao> daoPool = new LinkedBlockingDeque<PooledDao>();

	// Each call string serves both as the SQL text and as the lookup key for its prepared
	// statement, so initPreparedStatement and getPreparedStatement must receive the identical
	// string.
	private static final String GET_TAG_QUERY = "{ call Tig_Tags_TagGet(?) }";
	private static final String CREATE_TAG_QUERY = "{ call Tig_Tags_TagCreate(?,?,?,?,?,?,?) }";
	private static final String UPDATE_TAG_QUERY = "{ call Tig_Tags_TagUpdate(?,?,?,?,?,?,?) }";
	private static final String DELETE_TAG_QUERY = "{ call Tig_Tags_TagDelete(?) }";
	private static final String ASSIGN_TAG_QUERY = "{ call Tig_Tags_TagAssign(?,?,?,?) }";
	private static final String DISSOCIATE_TAG_QUERY = "{ call Tig_Tags_TagDissociate(?,?) }";
	private static final String QUERY_TAGS_QUERY = "{ call Tig_Tags_TagsQuery(?,?,?) }";
	private static final String QUERY_ASSOCIATED_TAGS_QUERY = "{ call Tig_Tags_TagsQueryAssociated(?,?,?) }";
	private static final String QUERY_JIDS_WITH_TAG_QUERY = "{ call Tig_Tags_TagsQueryJidsWithTag(?,?,?) }";
	private static final String GET_ASSOCIATION_TYPE_QUERY = "{ call Tig_Tags_TagGetAssociationType(?,?) }";

	// Body of a call that returns nothing; it receives the statement already chosen for the
	// caller's token and runs under that statement's lock.
	@FunctionalInterface
	protected interface SQLExecuteFunction<T> {

		void apply(PreparedStatement statement) throws SQLException;
	}

	// Body of a call that yields a value, which execute hands back to the caller.
	@FunctionalInterface
	protected interface SQLQueryFunction<T> {

		T apply(PreparedStatement statement) throws SQLException;
	}

	@Override
	public void setDataSource(DataRepository dataSource) throws telnolor.component.exceptions.RepositoryException {
		// Statements are registered before the pool is cleared and the repository swapped, so a
		// failure here leaves the previous repository and tokens in use.
		try {
			initPreparedStatements(dataSource);
		} catch (SQLException e) {
			throw new RepositoryException("Failed to initialize access to SQL database for PubSubDAOJDBC", e);
		}
		daoPool.clear();
		this.dataRepository = dataSource;
		int poolSize = dataSource.getPoolSize();
		// Token i gets hash i, so with a pool size of 4 the tokens are 0 to 3 and a fifth
		// concurrent caller waits in takeDao.
		for (int i = 0; i < poolSize; i++) {
			daoPool.offer(new PooledDao(dataSource, i));
		}
	}

	protected void initPreparedStatements(DataRepository dataSource) throws SQLException {
		dataSource.initPreparedStatement(GET_TAG_QUERY, GET_TAG_QUERY);
		dataSource.initPreparedStatement(CREATE_TAG_QUERY, CREATE_TAG_QUERY);
		dataSource.initPreparedStatement(UPDATE_TAG_QUERY, UPDATE_TAG_QUERY);
		dataSource.initPreparedStatement(DELETE_TAG_QUERY, DELETE_TAG_QUERY);
		dataSource.initPreparedStatement(ASSIGN_TAG_QUERY, ASSIGN_TAG_QUERY);
		dataSource.initPreparedStatement(DISSOCIATE_TAG_QUERY, DISSOCIATE_TAG_QUERY);
		dataSource.initPreparedStatement(QUERY_TAGS_QUERY, QUERY_TAGS_QUERY);
		dataSource.initPreparedStatement(QUERY_ASSOCIATED_TAGS_QUERY, QUERY_ASSOCIATED_TAGS_QUERY);
		dataSource.initPreparedStatement(QUERY_JIDS_WITH_TAG_QUERY, QUERY_JIDS_WITH_TAG_QUERY);
		dataSource.initPreparedStatement(GET_ASSOCIATION_TYPE_QUERY, GET_ASSOCIATION_TYPE_QUERY);
	}

	@Override
	public Tag getTag(String domain, String tagId) throws telnolor.component.exceptions.RepositoryException {
		return execute(GET_TAG_QUERY, statement -> {
			// Only the tag id is bound; the domain argument is not passed to the procedure. No row
			// yields null.
			statement.setString(1, tagId);
			try (ResultSet set = statement.executeQuery()) {
				if (!set.next()) {
					return null;
				}
				return fromResultSet(set);
			}
		});
	}

	@Override
	public String createTag(String domain, TagScope scope, BareJID owner, String name, String description, String color,
							 String icon) throws telnolor.component.exceptions.RepositoryException {
		// The id is generated here rather than by the database, so it can be returned once
		// executeUpdate succeeds.
		String tagId = UUID.randomUUID().toString();
		return execute(CREATE_TAG_QUERY, statement -> {
			statement.setString(1, tagId);
			// Bind order is id, scope, owner, name, description, color, icon; fromResultSet reads
			// columns in a different order.
			statement.setShort(2, scope.getValue());
			statement.setString(3, owner.toString());
			statement.setString(4, name);
			statement.setString(5, description);
			statement.setString(6, color);
			statement.setString(7, icon);

			statement.executeUpdate();
			return tagId;
		});
	}

	@Override
	public void updateTag(String domain, String tagId, TagScope scope, BareJID owner, String name, String description,
						  String color, String icon) throws telnolor.component.exceptions.RepositoryException {
		execute(UPDATE_TAG_QUERY, statement -> {
			statement.setString(1, tagId);
			statement.setShort(2, scope.getValue());
			statement.setString(3, owner.toString());
			statement.setString(4, name);
			statement.setString(5, description);
			statement.setString(6, color);
			statement.setString(7, icon);

			statement.executeUpdate();
		});
	}

	@Override
	public void deleteTag(String domain, String tagId) throws telnolor.component.exceptions.RepositoryException {
		execute(DELETE_TAG_QUERY, statement -> {
			statement.setString(1, tagId);
			statement.executeUpdate();
		});
	}

	@Override
	public void assignTag(String domain, String tagId, EntityType type, BareJID jid, boolean required)
			throws telnolor.component.exceptions.RepositoryException {
		execute(ASSIGN_TAG_QUERY, statement -> {
			statement.setString(1, tagId);
			statement.setString(2, jid.toString());
			statement.setShort(3, type.getValue());
			// The boolean is stored as a short, 1 for true and 0 for false.
			statement.setShort(4, (short) (required ? 1 : 0));

			statement.executeUpdate();
		});
	}

	@Override
	public void dissociateTag(String domain, String tagId, BareJID jid)
			throws telnolor.component.exceptions.RepositoryException {
		execute(DISSOCIATE_TAG_QUERY, statement -> {
			statement.setString(1, tagId);
			statement.setString(2, jid.toString());

			statement.executeUpdate();
		});
	}

	@Override
	public java.util.stream.Stream<Tag> queryTags(String domain, TagScope scope, BareJID requestor)
			throws telnolor.component.exceptions.RepositoryException {
		return execute(QUERY_TAGS_QUERY, statement -> {
			statement.setString(1, domain);
			// A missing scope or requestor is sent as a typed SQL NULL, SMALLINT and VARCHAR,
			// matching the types used for the non-null bindings.
			if (scope != null) {
				statement.setShort(2, scope.getValue());
			} else {
				statement.setNull(2, Types.SMALLINT);
			}
			if (requestor != null) {
				statement.setString(3, requestor.toString());
			} else {
				statement.setNull(3, Types.VARCHAR);
			}
			try (ResultSet set = statement.executeQuery()) {
				// All rows are read into a list inside the lambda because the result set is closed
				// and the token released when execute returns; the stream runs over this list.
				ArrayList<Tag> list = new ArrayList<>();
				while (set.next()) {
					list.add(fromResultSet(set));
				}
				return list;
			}
		}).stream();
	}

	@Override
	public java.util.stream.Stream<Tag> queryAssociatedTags(String domain, BareJID jid, BareJID requestor)
			throws telnolor.component.exceptions.RepositoryException {
		return execute(QUERY_ASSOCIATED_TAGS_QUERY, statement -> {
			statement.setString(1, domain);
			statement.setString(2, jid.toString());
			if (requestor != null) {
				statement.setString(3, requestor.toString());
			} else {
				statement.setNull(3, Types.VARCHAR);
			}
			try (ResultSet set = statement.executeQuery()) {
				ArrayList<Tag> list = new ArrayList<>();
				while (set.next()) {
					list.add(fromResultSet(set));
				}
				return list;
			}
		}).stream();
	}

	@Override
	public java.util.stream.Stream<BareJID> queryJidsWithTag(String domain, String tagId, EntityType type, Boolean required)
			throws telnolor.component.exceptions.RepositoryException {
		return execute(QUERY_JIDS_WITH_TAG_QUERY, statement -> {
			statement.setString(1, tagId);
			statement.setShort(2, type.getValue());
			// A null filter is no filter: every JID of the type.
			statement.setShort(3, (short) (Boolean.TRUE.equals(required) ? 1 : 0));

			try (ResultSet set = statement.executeQuery()) {
				ArrayList<BareJID> list = new ArrayList<>();
				while (set.next()) {
					// Column 1 of each row holds the JID string.
					list.add(BareJID.bareJIDInstanceNS(set.getString(1)));
				}
				return list;
			}

		}).stream();
	}

	@Override
	public EntityType getTagAssociationType(String domain, String tagId, BareJID jid)
			throws telnolor.component.exceptions.RepositoryException {
		return execute(GET_ASSOCIATION_TYPE_QUERY, statement -> {
			statement.setString(1, tagId);
			statement.setString(2, jid.toString());

			try (ResultSet set = statement.executeQuery()) {
				// Only the first row is read; its short is mapped through EntityType.fromValue,
				// and no row yields null.
				if (set.next()) {
					return EntityType.fromValue(set.getShort(1));
				}
				return null;
			}
		});
	}

	// Takes a token and runs the function on that token's statement while holding its monitor, so
	// no other thread binds parameters on it at the same time; the token is returned in finally.
	// SQLException is wrapped together with the query text. A RepositoryException from takeDao
	// propagates unchanged, and since dao is then still null, offerDao does nothing.
	protected void execute(String query, TagsRepositoryJDBC.SQLExecuteFunction function) throws RepositoryException {
		PooledDao dao = null;
		try {
			dao = takeDao();
			PreparedStatement preparedStatement = dataRepository.getPreparedStatement(dao.hashCode(), query);
			synchronized (preparedStatement) {
				function.apply(preparedStatement);
			}
		} catch (SQLException e) {
			throw new RepositoryException("Exception executing '" + query + "'", e);
		} finally {
			offerDao(dao);
		}
	}

	// Same flow as the void overload but returns the function's result; the lock and the token are
	// released only after the value has been computed.
	protected <T> T execute(String query, TagsRepositoryJDBC.SQLQueryFunction<T> function)
			throws RepositoryException {
		PooledDao dao = null;
		try {
			dao = takeDao();
			PreparedStatement preparedStatement = dataRepository.getPreparedStatement(dao.hashCode(), query);
			synchronized (preparedStatement) {
				return function.apply(preparedStatement);
			}
		} catch (SQLException e) {
			throw new RepositoryException("Exception executing '" + query + "'", e);
		} finally {
			offerDao(dao);
		}
	}

	// Expects columns in the order id, owner JID, name, scope, description, color, icon, and
	// passes them to Tag in its own order with scope second.
	protected Tag fromResultSet(ResultSet rs) throws SQLException {
		String id = rs.getString(1);
		BareJID jid = BareJID.bareJIDInstanceNS(rs.getString(2));
		String name = rs.getString(3);
		TagScope scope = TagScope.valueof(rs.getShort(4));
		String description = rs.getString(5);
		String color = rs.getString(6);
		String icon = rs.getString(7);

		return new Tag(id, scope, jid, name, description, color, icon);
	}

	// Blocks until a token is free. On interrupt it logs, keeps the interrupt flag and throws.
	protected PooledDao takeDao() throws RepositoryException {
		try {
			return daoPool.take();
		} catch (InterruptedException e) {
			log.log(Level.WARNING, "Couldn't obtain Tags DAO from the pool", e);
			Thread.currentThread().interrupt();
			throw new RepositoryException("Couldn't obtain Tags DAO from the pool", e);
		}
	}

	protected void offerDao(PooledDao dao) {
		// A null token comes from a failed take. A token from a replaced repository is dropped,
		// because the refilled pool already holds its own tokens.
		if (dao != null && dao.isCurrent()) {
			daoPool.offer(dao);
		}
	}

	// Closes the result set before the statement and swallows any SQLException from either.
	private void closeQuietly(Statement statement, ResultSet set) {
		if (set != null) {
			try {
				set.close();
			} catch (SQLException ignored) {}
		}
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException ignored) {}
		}
	}

	// Pool token: its id becomes the prepared statement key through hashCode, and it remembers
	// which repository created it.
	private class PooledDao {
		private final int id;
		/**
		 * Hash of the repository at creation time, compared in isCurrent.
		 */
		private final int repositoryHash;

		public PooledDao(DataRepository repository, int id) {
			this.id = id;
			this.repositoryHash = repository.hashCode();
		}

		@Override
		public int hashCode() {
			// This slot index is what execute passes to getPreparedStatement as the statement key.
			return id;
		}

		// false once the data source has been replaced, so stale entries are not returned to the pool
		public boolean isCurrent() {
			return dataRepository.hashCode() == repositoryHash;
		}

	}
}
