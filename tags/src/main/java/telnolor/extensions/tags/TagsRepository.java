/*
 * Storage contract for tags and their links to users and channels, bound to a DataSource and
 * reporting failures as RepositoryException. DefaultTagsLogic calls it for every read and write.
 * It maps a null association type to ITEM_NOT_FOUND and copies templates through createTag.
 */
package telnolor.extensions.tags;

import java.util.stream.Stream;

import telnolor.component.exceptions.RepositoryException;
import telnolor.db.DataSource;
import telnolor.db.DataSourceAware;
import telnolor.xmpp.jid.BareJID;

public interface TagsRepository<DS extends DataSource>
		extends DataSourceAware<DS> {

	Tag getTag(String domain, String tagId) throws RepositoryException;

	String createTag(String domain, TagScope scope, BareJID requestor, String name, String description, String color, String icon)
			throws RepositoryException;

	void updateTag(String domain, String tagId, TagScope scope, BareJID requestor, String name, String description,
				   String color, String icon) throws RepositoryException;

	void deleteTag(String domain, String tagId) throws RepositoryException;

	void assignTag(String domain, String tagId, EntityType type, BareJID jid, boolean required)
			throws RepositoryException;

	void dissociateTag(String domain, String tagId, BareJID jid) throws RepositoryException;

	EntityType getTagAssociationType(String domain, String tagId, BareJID jid) throws RepositoryException;

	/**
	 * DefaultTagsLogic passes a null scope to query all tags visible to a requestor, and a null
	 * requestor when listing a domain's Template tags.
	 */
	Stream<Tag> queryTags(String domain, TagScope scope, BareJID requestor) throws RepositoryException;

	Stream<Tag> queryAssociatedTags(String domain, BareJID jid, BareJID requestor) throws RepositoryException;

	/**
	 * The last argument sets result ordering; DefaultTagsLogic always passes true.
	 */
	Stream<BareJID> queryJidsWithTag(String domain, String tagId, EntityType type, Boolean orderAsc)
			throws RepositoryException;

}
