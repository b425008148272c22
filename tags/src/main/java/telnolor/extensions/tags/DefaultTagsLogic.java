/*
 * Exposes tag management for a tags component: permission checks, tag create, update and delete,
 * and linking tags to users and channels, with storage going through the injected TagsRepository.
 * Linking a tag to a channel or user also sends MIX join IQs. Unlinking sends leave IQs, so users
 * sharing a tag with a channel follow that channel's membership. Repository failures are rethrown
 * as ComponentException with INTERNAL_SERVER_ERROR. The check methods are separate from the
 * mutating methods, which perform no permission checks of their own.
 */
package telnolor.extensions.tags;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import telnolor.component.PacketWriter;
import telnolor.component.exceptions.ComponentException;
import telnolor.component.exceptions.RepositoryException;
import telnolor.db.DataSource;
import telnolor.db.UserRepository;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.server.Iq;
import telnolor.vhosts.VHostManagerIfc;
import telnolor.xml.DomBuilderHandler;
import telnolor.xml.Element;
import telnolor.xml.SimpleParser;
import telnolor.xml.SingletonFactory;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.XMPPProcessorException;
import telnolor.xmpp.impl.MIXProcessor;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

@Bean(name = "logic", parent = TagsComponent.class, active = true)
public class DefaultTagsLogic
		implements TagsLogic {

	private static final SimpleParser parser = SingletonFactory.getParserInstance();
	/**
	 * Shared by join and leave requests to derive the id recorded in the user's PAM data.
	 */
	private static final MixIdGenerator idGenerator = new MixIdGenerator();
	private static final Logger log = Logger.getLogger(DefaultTagsLogic.class.getName());

	@Inject
	private TagsComponent component;
	@Inject
	private VHostManagerIfc vHostManager;
	@Inject
	private TagsRepository<DataSource> repository;
	@Inject
	private UserRepository userRepository;
	@Inject
	private PacketWriter writer;

	/**
	 * Strips the component name and the following dot from the JID domain, e.g. component "tags"
	 * and domain "tags.example.com" give "example.com"; a domain not starting that way yields a
	 * wrong slice or an exception.
	 */
	@Override
	public String getDomainFromComponentJID(JID jid) {
		return jid.getDomain().substring(component.getName().length() + 1);
	}

	/**
	 * A requestor is a manager when the vhost item for the domain exists and they are a component
	 * admin, or the item lists them as owner or admin; with no vhost item the result is false even
	 * for a component admin.
	 */
	public boolean isManager(String domain, BareJID requestor) {
		boolean admin = component.isAdmin(JID.jidInstance(requestor));
		return Optional.ofNullable(vHostManager.getVHostItem(domain))
				.filter(item -> admin || item.isOwner(requestor.toString()) || item.isAdmin(requestor.toString()))
				.isPresent();
	}

	@Override
	public Set<TagScope> getScopesAllowedToManage(String domain, BareJID requestor) {
		boolean manager = isManager(domain, requestor);
		EnumSet<TagScope> set;
		// Managers get every scope whether or not they belong to the domain. A non-manager from
		// the same domain gets only Private. An outsider who is not a manager gets an empty set,
		// so checkCanCreateTag rejects every scope for them.
		if (requestor.getDomain().equals(domain)) {
			if (manager) {
				set = EnumSet.allOf(TagScope.class);
			} else {
				set = EnumSet.of(TagScope.Private);
			}
		} else {
			if (manager) {
				set = EnumSet.allOf(TagScope.class);
			} else {
				set = EnumSet.noneOf(TagScope.class);
			}
		}
		log.log(Level.FINEST, "Checking allowed scopes for, domain: {0}, requestor: {1}, result: {2}",
				new Object[]{domain, requestor, set});
		return set;
	}

	@Override
	public void checkCanCreateTag(String domain, TagScope scope, BareJID requestor) throws ComponentException {
		Set<TagScope> scopesAllowedToManage = getScopesAllowedToManage(domain, requestor);
		if (!scopesAllowedToManage.contains(scope)) {
			throw new ComponentException(Authorization.FORBIDDEN,
										 "You don't have enough permissions to create tag, you can only create tags " +
												 "with scope: " + scopesAllowedToManage);
		}
	}

	@Override
	public void checkCanManageDomainTags(String domain, BareJID requestor) throws ComponentException {
		if (!isManager(domain, requestor)) {
			throw new ComponentException(Authorization.FORBIDDEN,
										 "You don't have enough permissions to create domain tag, only manager can " +
												 "create domain tags");
		}
	}

	/**
	 * Looks up the tag first, so an unknown id fails with ITEM_NOT_FOUND before any permission
	 * reasoning.
	 */
	@Override
	public void checkCanManageTag(String domain, String tagId, BareJID requestor) throws ComponentException {
		try {
			Tag tag = repository.getTag(domain, tagId);
			if (tag == null) {
				throw new ComponentException(Authorization.ITEM_NOT_FOUND);
			}
			switch (tag.getScope()) {
				case Automatic:
					throw new ComponentException(Authorization.FORBIDDEN,
												 "You don't have enough permissions to manage tag");
				case Public:
				case Template:
					// Passes only when the tag's owner string equals the domain and the requestor
					// is also a manager of that domain; failing either test throws FORBIDDEN.
					if (!domain.equals(tag.getOwner().toString()) || !isManager(domain, requestor)) {
						throw new ComponentException(Authorization.FORBIDDEN,
													 "You don't have enough permissions to manage tag, you are " +
															 "neither owner or manager");
					}
					break;
				case Private:
					if (!requestor.equals(tag.getOwner())) {
						throw new ComponentException(Authorization.FORBIDDEN,
													 "You don't have enough permissions to manage tag, you are not " +
															 "an owner");
					}
					break;
			}
		} catch (RepositoryException e) {
			throw new ComponentException(Authorization.INTERNAL_SERVER_ERROR, e.getMessage(), e);
		}
	}

	@Override
	public String createTag(String domain, TagScope scope, BareJID requestor, String name, String description,
							String color, String icon) throws ComponentException {
		try {
			// Private tags are owned by the requestor, while every other scope is owned by the
			// bare JID built from the domain itself.
			return repository.createTag(domain, scope, scope == TagScope.Private?requestor:BareJID.bareJIDInstanceNS(domain), name,
										description, color, icon);
		} catch (RepositoryException e) {
			// When the insert fails, checks whether a tag with exactly this name is visible to the
			// requestor, reporting CONFLICT if so and otherwise passing on the original failure;
			// queryTags matches substrings, so the equals filter narrows to exact names.
			if (queryTags(domain, requestor, name).filter(tag -> name.equals(tag.getName()))
					.findAny().isPresent()) {
				throw new ComponentException(Authorization.CONFLICT, "Tag named '" + name + "' already exists!");
			} else {
				throw new ComponentException(Authorization.INTERNAL_SERVER_ERROR, e.getMessage(), e);
			}
		}
	}

	@Override
	public void updateTag(String domain, String tagId, TagScope scope, BareJID requestor, String name,
						  String description, String color, String icon) throws ComponentException {
		try {
			repository.updateTag(domain, tagId, scope, scope == TagScope.Private?requestor:BareJID.bareJIDInstanceNS(domain), name,
								 description, color, icon);
		} catch (RepositoryException e) {
			throw new ComponentException(Authorization.INTERNAL_SERVER_ERROR, e.getMessage(), e);
		}
	}

	@Override
	public void deleteTag(String domain, String tagId) throws ComponentException {
		try {
			repository.deleteTag(domain, tagId);
		} catch (RepositoryException e) {
			throw new ComponentException(Authorization.INTERNAL_SERVER_ERROR, e.getMessage(), e);
		}
	}

	@Override
	public void copyTemplates(BareJID jid) throws ComponentException {
		try {
			// Collects all Template tags of the user's domain into a list first, so the query
			// stream is fully read before any createTag call. Each template then becomes a Private
			// copy owned by the user.
			for (Tag tag : repository.queryTags(jid.getDomain(), TagScope.Template, null)
					.collect(Collectors.toList())) {
				repository.createTag(jid.getDomain(), TagScope.Private, jid, tag.getName(), tag.getDescription(),
									 tag.getColor(), tag.getIcon());
			}
		} catch (RepositoryException e) {
			throw new ComponentException(Authorization.INTERNAL_SERVER_ERROR, e.getMessage(), e);
		}
	}

	@Override
	public void assignTag(String domain, String tagId, EntityType type, BareJID jid, boolean required)
			throws ComponentException {
		try {
			repository.assignTag(domain, tagId, type, jid, required);
			// The assignment is stored before any join IQs are sent. A failure while joining still
			// leaves the assignment stored.
			switch (type) {
				case Channel:
					if (required) {
						// The final true is the ascending-order flag, not a filter. Only tagged
						// users on local domains with a vCard nickname are joined; others are
						// silently skipped.
						repository.queryJidsWithTag(domain, tagId, EntityType.User, true)
								.forEach(user -> {
									if (vHostManager.isLocalDomain(user.getDomain())) {
										try {
											Optional<String> nickname = getNickname(user);
											if (nickname.isPresent()) {
												joinChannel(jid, user, nickname.get());
											}
										} catch (RepositoryException ex) {
											// Checked exceptions cannot leave the forEach lambda,
											// so they are wrapped and turned back into
											// ComponentException by the outer RuntimeException
											// catch.
											throw new RuntimeException(ex);
										}
									}
								});
					}
					break;
				case User:
					// Mirrors the Channel case: a local user with a nickname joins every channel
					// carrying the tag, with no check of the channel's own required flag.
					if (vHostManager.isLocalDomain(jid.getDomain())) {
						Optional<String> nickname = getNickname(jid);
						if (nickname.isPresent()) {
							repository.queryJidsWithTag(domain, tagId, EntityType.Channel, true)
									.forEach(channel -> joinChannel(channel, jid, nickname.get()));
						}
					}
					break;
			}
		} catch (RuntimeException e) {
			throw new ComponentException(Authorization.INTERNAL_SERVER_ERROR, e.getMessage(), e);
		} catch (RepositoryException e) {
			throw new ComponentException(Authorization.INTERNAL_SERVER_ERROR, e.getMessage(), e);
		}
	}

	@Override
	public void dissociateTag(String domain, String tagId, BareJID jid, boolean kickout) throws ComponentException {
		try {
			// A null association type means the JID carries no such tag, reported as
			// ITEM_NOT_FOUND.
			EntityType type = Optional.ofNullable(repository.getTagAssociationType(domain, tagId, jid))
					.orElseThrow(() -> new ComponentException(Authorization.ITEM_NOT_FOUND));

			// A user leaves every channel with the tag. A channel removes its tagged users only
			// when kickout is set, and unlike joining this path does not check whether users are
			// local.
			switch (type) {
				case User:
					repository.queryJidsWithTag(domain, tagId, EntityType.Channel, true)
							.forEach(channel -> leaveChannel(channel, jid));
					break;
				case Channel:
					if (kickout) {
						repository.queryJidsWithTag(domain, tagId, EntityType.User, true)
								.forEach(user -> leaveChannel(jid, user));
					}
					break;
			}

			// The association is removed only after the leave IQs are sent; if any leave fails,
			// the exception skips this line and the tag stays linked.
			repository.dissociateTag(domain, tagId, jid);
		} catch (RuntimeException e) {
			throw new ComponentException(Authorization.INTERNAL_SERVER_ERROR, e.getMessage(), e);
		} catch (RepositoryException e) {
			throw new ComponentException(Authorization.INTERNAL_SERVER_ERROR, e.getMessage(), e);
		}
	}

	@Override
	public Stream<Tag> queryTags(String domain, BareJID requestor, String contains) throws ComponentException {
		try {
			// The scope is passed as null and the requestor is forwarded, so visibility rules are
			// left to the repository.
			Stream<Tag> stream = repository.queryTags(domain, null, requestor);
			if (contains != null) {
				// Case-sensitive substring match on the name; a null contains returns the
				// repository stream unfiltered.
				stream = stream.filter(tag -> tag.getName().contains(contains));
			}
			return stream;
		} catch (RepositoryException e) {
			throw new ComponentException(Authorization.INTERNAL_SERVER_ERROR, e.getMessage(), e);
		}
	}

	@Override
	public Stream<Tag> queryAssociatedTags(String domain, BareJID jid, BareJID requestor) throws ComponentException {
		try {
			return repository.queryAssociatedTags(domain, jid, requestor);
		} catch (RepositoryException e) {
			throw new ComponentException(Authorization.INTERNAL_SERVER_ERROR, e.getMessage(), e);
		}
	}

	/**
	 * Each entry becomes one subscribe child of the MIX join request.
	 */
	private static final String[] MIX_NODES = new String[]{"urn:xmpp:mix:nodes:messages", "urn:xmpp:mix:nodes:participants", "urn:xmpp:mix:nodes:info",  "urn:xmpp:avatar:metadata"};

	/**
	 * Builds a MIX join set-IQ with a random request id, the four node subscriptions and the nick.
	 * Before writing the IQ, it derives an id from the channel and request id and stores it in the
	 * user's "urn:xmpp:mix:pam:2" data with value "tags-component".
	 */
	private void joinChannel(BareJID channel, BareJID user, String nickname) {
		try {
			String requestId = UUID.randomUUID().toString();
			Element iq = new Element("iq");
			iq.setAttribute("id", requestId);
			iq.setAttribute("type", "set");
			Element join = new Element("join");
			join.setXMLNS("urn:xmpp:mix:core:1");
			for (String node : MIX_NODES) {
				join.addChild(new Element("subscribe", new String[]{"node"}, new String[]{node}));
			}
			join.addChild(new Element("nick", nickname));
			iq.addChild(join);
			String id = idGenerator.generateId(channel, requestId);
			userRepository.setData(user, "urn:xmpp:mix:pam:2", id, "tags-component");
			writer.write(new Iq(iq, JID.jidInstance(user),JID.jidInstance(channel)));
		} catch (RepositoryException | XMPPProcessorException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Like the method above, but the user leaves the channel: the IQ carries a MIX leave.
	 */
	private void leaveChannel(BareJID channel, BareJID user) {
		// Unlike the join request, the leave element carries no subscriptions or nick.
		try {
			String requestId = UUID.randomUUID().toString();
			Element iq = new Element("iq");
			iq.setAttribute("id", requestId);
			iq.setAttribute("type", "set");
			Element leave = new Element("leave");
			leave.setXMLNS("urn:xmpp:mix:core:1");
			iq.addChild(leave);
			String id = idGenerator.generateId(channel, requestId);
			userRepository.setData(user, "urn:xmpp:mix:pam:2", id, "tags-component");
			writer.write(new Iq(iq, JID.jidInstance(user),JID.jidInstance(channel)));
		} catch (RepositoryException | XMPPProcessorException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the stored XEP-0292 vCard string and parses it, then takes the nickname text. It
	 * returns empty when any of these steps yields null.
	 */
	protected Optional<String> getNickname(BareJID userJID) throws RepositoryException {
		return Optional.ofNullable(userRepository.getData(userJID, "vcard-xep-0292", "vcard-xep-0292", null))
				.flatMap(this::parseVCard)
				.flatMap(this::extractNickname);
	}

	private Optional<Element> parseVCard(String xml) {
		DomBuilderHandler handler = new DomBuilderHandler();
		parser.parse(handler, xml.toCharArray(), 0, xml.length());
		// Only the first parsed element is used; unparsable input leaves the queue empty and
		// yields an empty Optional.
		return Optional.ofNullable(handler.getParsedElements().peek());
	}

	/**
	 * Path from the vcard root through nickname to its text child, read as CData.
	 */
	private static final String[] VCARD_NICKNAME_PATH = new String[]{"vcard", "nickname", "text"};

	private Optional<String> extractNickname(Element element) {
		return Optional.ofNullable(element.getCDataStaticStr(VCARD_NICKNAME_PATH));
	}

	/**
	 * Delegates straight to MIXProcessor's id generation; held in a static field and shared by all
	 * instances.
	 */
	private static class MixIdGenerator extends MIXProcessor {
		@Override
		public String generateId(BareJID channel, String packetID) throws XMPPProcessorException {
			return super.generateId(channel, packetID);
		}
	}
}
