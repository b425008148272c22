/*
 * Contract for tag rules used by the tags component. The check methods throw ComponentException
 * when a requestor is not permitted, and return normally otherwise. In DefaultTagsLogic the
 * create, update and delete methods do not run those checks, so permission checks must be called
 * before the change.
 */
package telnolor.extensions.tags;

import java.util.Set;
import java.util.stream.Stream;

import telnolor.component.exceptions.ComponentException;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public interface TagsLogic {

	String getDomainFromComponentJID(JID jid);

	public Set<TagScope> getScopesAllowedToManage(String domain, BareJID requestor);

	void checkCanCreateTag(String domain, TagScope scope, BareJID requestor) throws ComponentException;

	void checkCanManageTag(String domain, String tagId, BareJID requestor) throws ComponentException;

	void checkCanManageDomainTags(String domain, BareJID requestor) throws ComponentException;

	String createTag(String domain, TagScope scope, BareJID requestor, String name, String description, String color, String icon)
			throws ComponentException;

	void updateTag(String domain, String tagId, TagScope scope, BareJID requestor, String name, String description, String color, String icon)
			throws ComponentException;

	void deleteTag(String domain, String tagId) throws ComponentException;

	void copyTemplates(BareJID jid) throws ComponentException;

	/**
	 * In DefaultTagsLogic, assigning and dissociating may also send MIX join or leave requests for
	 * users and channels sharing the tag.
	 */
	void assignTag(String domain, String tagId, EntityType type, BareJID jid, boolean required)
			throws ComponentException;

	void dissociateTag(String domain, String tagId, BareJID jid, boolean kickout) throws ComponentException;

	Stream<Tag> queryTags(String domain, BareJID requestor, String contains) throws ComponentException;

	Stream<Tag> queryAssociatedTags(String domain, BareJID jid, BareJID requestor) throws ComponentException;

}
