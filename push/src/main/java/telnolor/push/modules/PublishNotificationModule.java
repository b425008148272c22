package telnolor.push.modules;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import telnolor.component.exceptions.ComponentException;
import telnolor.component.exceptions.RepositoryException;
import telnolor.component.modules.AbstractModule;
import telnolor.criteria.Criteria;
import telnolor.criteria.ElementCriteria;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.push.EncryptedNotification;
import telnolor.push.PlainNotification;
import telnolor.push.PushNotificationsComponent;
import telnolor.push.api.INotification;
import telnolor.push.api.IPushProvider;
import telnolor.push.api.IPushRepository;
import telnolor.push.api.IPushSettings;
import telnolor.push.utils.ExceptionHelper;
import telnolor.server.DataForm;
import telnolor.server.Packet;
import telnolor.util.stringprep.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.jid.JID;

/**
 * Takes a notification published to a node (XEP-0357): the summary form, or an encrypted payload,
 * is handed to the provider of each device of the node, and the IQ is answered once all are done.
 */
@Bean(name = "publishNotificationModule", parent = PushNotificationsComponent.class, active = true)
public class PublishNotificationModule
		extends AbstractModule {

	public static final String PUBSUB_XMLNS = "http://jabber.org/protocol/pubsub";
	public static final String PUSH_XMLNS = "urn:xmpp:push:0";
	public static final String ENCRYPTED_XMLNS = "telnolor:push:encrypt:0";
	private static final Criteria CRITERIA = ElementCriteria.name("iq")
			.add(ElementCriteria.name("pubsub", PUBSUB_XMLNS));

	@Inject
	private IPushRepository repository;
	@Inject(nullAllowed = true)
	private List<IPushProvider> providers;

	@Override
	public Criteria getModuleCriteria() {
		return CRITERIA;
	}

	@Override
	public void process(Packet packet) throws ComponentException, TelnolorStringprepException {
		Element publish = packet.getElemChild("pubsub", PUBSUB_XMLNS).getChild("publish", null);
		Element notificationElem = Optional.ofNullable(publish)
				.map(elem -> elem.getChild("item", null))
				.map(item -> item.getChild("notification", PUSH_XMLNS))
				.orElseThrow(() -> new ComponentException(Authorization.BAD_REQUEST, "Missing notification"));
		IPushSettings settings;
		try {
			settings = repository.getNodeSettings(packet.getStanzaTo().getBareJID(), publish.getAttributeStaticStr("node"));
		} catch (RepositoryException e) {
			throw new ComponentException(Authorization.INTERNAL_SERVER_ERROR, e.getMessage(), e);
		}
		if (settings == null) {
			throw new ComponentException(Authorization.ITEM_NOT_FOUND, "Unknown node");
		}
		INotification notification = parseNotification(settings, notificationElem);

		List<CompletableFuture<String>> futures = new ArrayList<>();
		for (IPushSettings.IDevice device : settings.getDevices()) {
			IPushProvider provider = providers.stream()
					.filter(p -> p.getName().equals(device.getProviderName()))
					.findFirst()
					.orElseThrow(() -> new ComponentException(Authorization.SERVICE_UNAVAILABLE,
															  "Provider " + device.getProviderName() + " is not available"));
			futures.add(provider.pushNotification(device, notification));
		}
		CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).whenComplete((result, ex) -> {
			if (ex == null) {
				writer.write(packet.okResult((Element) null, 0));
			} else {
				ComponentException ce = ExceptionHelper.findThrowable(ex, ComponentException.class);
				Authorization condition = ce != null ? ce.getErrorCondition() : Authorization.INTERNAL_SERVER_ERROR;
				writer.write(condition.getResponseMessage(packet, ExceptionHelper.findLoggableException(ex).getMessage(), false));
			}
		});
	}

	private INotification parseNotification(IPushSettings settings, Element notificationElem)
			throws ComponentException, TelnolorStringprepException {
		Element form = Optional.ofNullable(notificationElem.getChild("x", DataForm.XMLNS)).orElse(new Element("x"));
		INotification.Priority priority = INotification.Priority.valueOf(
				Optional.ofNullable(DataForm.getFieldValue(form, "last-message-priority")).orElse("high"));
		INotification.Type type = INotification.Type.valueOf(
				Optional.ofNullable(DataForm.getFieldValue(form, "last-message-type")).orElse("normal"));
		Element encrypted = notificationElem.getChild("encrypted", ENCRYPTED_XMLNS);
		if (encrypted != null) {
			return new EncryptedNotification(settings.getOwnerJid(), type, priority, encrypted.getCData(),
											 encrypted.getAttributeStaticStr("iv"));
		}
		String count = DataForm.getFieldValue(form, "message-count");
		String sender = DataForm.getFieldValue(form, "last-message-sender");
		try {
			return new PlainNotification(settings.getOwnerJid(), type, priority, count == null ? null : Integer.valueOf(count),
										 sender == null ? null : JID.jidInstance(sender),
										 DataForm.getFieldValue(form, "last-message-nickname"),
										 DataForm.getFieldValue(form, "last-message-body"));
		} catch (NumberFormatException e) {
			throw new ComponentException(Authorization.BAD_REQUEST, "Invalid message count");
		}
	}
}
