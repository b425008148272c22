// Stand-in for the XMPP server's API.
package telnolor.db.beans;

import telnolor.db.DataSourceAware;

public abstract class MDRepositoryBeanWithStatistics<A extends DataSourceAware> extends MDRepositoryBean<A> {

	protected MDRepositoryBeanWithStatistics(Class<?>... repositoryClasses) {
		super(repositoryClasses);
	}
}
