/*
 * Runs as the second step of the parent's execute. It validates the submitted provider and tokens
 * against the injected providers, hands them to the repository, and returns the node from the
 * settings the repository answers with. The session completes only once the repository call has
 * succeeded.
 */
package telnolor.push.adhoc;

import java.util.List;

import telnolor.component.adhoc.AdHocCommandException;
import telnolor.component.adhoc.AdHocResponse;
import telnolor.component.adhoc.AdhHocRequest;
import telnolor.component.exceptions.RepositoryException;
import telnolor.form.Field;
import telnolor.form.Form;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.push.PushNotificationsComponent;
import telnolor.push.api.IPushProvider;
import telnolor.push.api.IPushRepository;
import telnolor.push.api.IPushSettings;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.jid.JID;

/**
 * Registers the sender's device for a provider and answers the node to publish its notifications to.
 */
@Bean(name = "register-device", parent = PushNotificationsComponent.class, active = true)
public class RegisterDevice
		extends AbstractAdHocCommand {

	@Inject
	private IPushRepository repository;
	@Inject(nullAllowed = true)
	private List<IPushProvider> pushProviders;

	@Override
	public String getName() {
		return "Register device";
	}

	@Override
	public String getNode() {
		return "register-device";
	}

	/**
	 * Any sender may register a device; the key command next to this one is limited to admins.
	 */
	@Override
	public boolean isAllowedFor(JID jid) {
		return true;
	}

	@Override
	protected Form prepareForm(AdhHocRequest request, AdHocResponse response) {
		// The first step's form offers every injected provider, and the second token field is
		// optional.
		Form form = new Form("form", "Register device", "Select the push provider and enter the device token");
		form.addField(providerField(pushProviders));
		form.addField(Field.fieldTextSingle("device-token", "", "Device token"));
		form.addField(Field.fieldTextSingle("device-second-token", "", "VoIP device token"));
		return form;
	}

	@Override
	protected Form submitForm(AdhHocRequest request, AdHocResponse response, Form form) throws AdHocCommandException {
		String providerName = form.getAsString("provider");
		String deviceToken = form.getAsString("device-token");
		String secondToken = form.getAsString("device-second-token");
		// A blank or missing token is refused as a bad request before anything is stored. So is a
		// provider name that matches no injected provider, including a missing name, because
		// equals(null) is false.
		if (deviceToken == null || deviceToken.isBlank() ||
				pushProviders.stream().noneMatch(p -> p.getName().equals(providerName))) {
			throw new AdHocCommandException(Authorization.BAD_REQUEST, "Known provider and device token are required");
		}
		try {
			// The request's recipient becomes the service JID and its sender the owner. A blank
			// VoIP token is stored as null, so an absent second token has only one form.
			IPushSettings settings = repository.registerDevice(request.getRecipient().getBareJID(),
															   request.getSender().getBareJID(), providerName, deviceToken,
															   secondToken == null || secondToken.isBlank() ? null : secondToken);
			Form result = new Form("result", "Device registered", "Publish notifications of the device to this node");
			result.addField(Field.fieldTextSingle("node", settings.getNode(), "Node"));
			// Reached only after the repository succeeded. A RepositoryException goes back to the
			// client as an internal server error and leaves the session uncompleted here.
			response.completeSession();
			return result;
		} catch (RepositoryException e) {
			throw new AdHocCommandException(Authorization.INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
}
