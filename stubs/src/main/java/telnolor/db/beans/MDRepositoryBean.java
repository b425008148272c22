// Stand-in for the XMPP server's API: gives each domain the repository made for the data source.
package telnolor.db.beans;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telnolor.db.DBInitException;
import telnolor.db.DataSource;
import telnolor.db.DataSourceAware;
import telnolor.kernel.beans.Inject;

public abstract class MDRepositoryBean<A extends DataSourceAware> {

	@Inject
	private DataSource repositoryDataSource;
	private final Map<DataSource, A> repositories = new ConcurrentHashMap<>();

	protected MDRepositoryBean(Class<?>... repositoryClasses) {
	}

	public abstract Class<?> getDefaultBeanClass();

	protected abstract Class findClassForDataSource(DataSource dataSource) throws DBInitException;

	/** Every domain shares the one data source of this server. */
	public A getRepository(String domain) {
		return repositories.computeIfAbsent(repositoryDataSource, dataSource -> {
			try {
				A repository = (A) findClassForDataSource(dataSource).getDeclaredConstructor().newInstance();
				repository.setDataSource(dataSource);
				return repository;
			} catch (Exception e) {
				throw new RuntimeException("Could not create repository for " + domain, e);
			}
		});
	}

	public static class MDRepositoryConfigBean<A extends DataSourceAware> {
	}
}
