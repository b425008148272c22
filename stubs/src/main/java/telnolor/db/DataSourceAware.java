// Stand-in for the XMPP server's API.
package telnolor.db;

import telnolor.component.exceptions.RepositoryException;

public interface DataSourceAware<DS extends DataSource> {

	void setDataSource(DS dataSource) throws RepositoryException;
}
