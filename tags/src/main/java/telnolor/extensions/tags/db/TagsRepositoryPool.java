/*
 * Routes every tags operation to the repository chosen for the request's domain. Each method calls
 * getRepository(domain) from the multi-domain base bean, forwards its arguments unchanged and
 * returns the delegate's result. findClassForDataSource supplies the implementation class for each
 * data source.
 */
package telnolor.extensions.tags.db;

import java.util.stream.Stream;

import telnolor.component.exceptions.RepositoryException;
import telnolor.db.DBInitException;
import telnolor.db.DataSource;
import telnolor.db.DataSourceHelper;
import telnolor.db.beans.MDRepositoryBean;
import telnolor.db.beans.MDRepositoryBeanWithStatistics;
import telnolor.extensions.tags.EntityType;
import telnolor.extensions.tags.Tag;
import telnolor.extensions.tags.TagScope;
import telnolor.extensions.tags.TagsComponent;
import telnolor.extensions.tags.TagsRepository;
import telnolor.kernel.beans.Bean;
import telnolor.xmpp.jid.BareJID;

@Bean(name = "repository", parent = TagsComponent.class, active=true)
public class TagsRepositoryPool<R extends TagsRepository<DataSource>> extends MDRepositoryBeanWithStatistics<R>
		implements TagsRepository<DataSource> {

	/**
	 * Empty config bean that fixes the repository type to TagsRepository<DataSource>;
	 * getDefaultBeanClass returns it.
	 */
	public static class TagsRepositoryConfigBean
			extends MDRepositoryBean.MDRepositoryConfigBean<TagsRepository<DataSource>> {

	}

	public TagsRepositoryPool() {
		super(TagsRepository.class);
	}

	@Override
	public Class<?> getDefaultBeanClass() {
		return TagsRepositoryConfigBean.class;
	}

	@Override
	public Tag getTag(String domain, String tagId) throws RepositoryException {
		// The domain both selects the delegate and is passed on to it, so delegates receive the
		// same domain value they were chosen for.
		return getRepository(domain).getTag(domain, tagId);
	}

	@Override
	public String createTag(String domain, TagScope scope, BareJID owner, String name, String description, String color,
							String icon) throws RepositoryException {
		return getRepository(domain).createTag(domain, scope, owner, name, description, color, icon);
	}

	@Override
	public void updateTag(String domain, String tagId, TagScope scope, BareJID owner, String name, String description,
						  String color, String icon) throws RepositoryException {
		getRepository(domain).updateTag(domain, tagId, scope,owner, name, description, color, icon);
	}

	@Override
	public void deleteTag(String domain, String tagId) throws RepositoryException {
		getRepository(domain).deleteTag(domain, tagId);
	}

	@Override
	public void assignTag(String domain, String tagId, EntityType type, BareJID jid, boolean required) throws RepositoryException {
		getRepository(domain).assignTag(domain, tagId, type, jid, required);
	}

	@Override
	public void dissociateTag(String domain, String tagId, BareJID jid) throws RepositoryException {
		getRepository(domain).dissociateTag(domain, tagId, jid);
	}

	@Override
	public EntityType getTagAssociationType(String domain, String tagId, BareJID jid) throws RepositoryException {
		return getRepository(domain).getTagAssociationType(domain, tagId, jid);
	}

	@Override
	public Stream<Tag> queryTags(String domain, TagScope scope, BareJID requestor) throws RepositoryException {
		return getRepository(domain).queryTags(domain, scope, requestor);
	}

	@Override
	public Stream<Tag> queryAssociatedTags(String domain, BareJID jid, BareJID requestor) throws RepositoryException {
		return getRepository(domain).queryAssociatedTags(domain, jid, requestor);
	}

	@Override
	public Stream<BareJID> queryJidsWithTag(String domain, String tagId, EntityType type, Boolean required)
			throws telnolor.component.exceptions.RepositoryException {
		return getRepository(domain).queryJidsWithTag(domain, tagId, type, required);
	}

	@Override
	public void setDataSource(DataSource dataSource) throws RepositoryException {
	}

	@Override
	protected Class findClassForDataSource(DataSource dataSource) throws DBInitException {
		// Looks up the default TagsRepository class for the data source's resource URI;
		// TagsRepositoryJDBC, for instance, declares supportedUris jdbc:.* in its Repository.Meta.
		return DataSourceHelper.getDefaultClass(TagsRepository.class, dataSource.getResourceUri());
	}
	
}
