/*
 * An ad-hoc command that replaces the token-signing key of one APNs provider. The first step lists
 * the injected APNsBinaryApiProvider beans and asks for key ID, .p8 content and team ID. The
 * submitted form is then checked, the provider with the chosen name receives setAPNSEncryptionKey,
 * and the session completes with a confirmation form.
 */
package telnolor.push.adhoc;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.adhoc.AdHocCommandException;
import telnolor.component.adhoc.AdHocResponse;
import telnolor.component.adhoc.AdhHocRequest;
import telnolor.db.TelnolorDBException;
import telnolor.form.Field;
import telnolor.form.Form;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.push.PushNotificationsComponent;
import telnolor.push.apns.APNsBinaryApiProvider;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.jid.JID;

@Bean(name = "set-apns-encryption-key", parent = PushNotificationsComponent.class, active = true)
public class SetAPNSEncryptionKey
		extends AbstractAdHocCommand {

	private static final Logger log = Logger.getLogger(SetAPNSEncryptionKey.class.getCanonicalName());

	@Inject
	PushNotificationsComponent component;
	@Inject(nullAllowed = true)
	private List<APNsBinaryApiProvider> pushProviders;

	@Override
	public String getName() {
		return "Set APNS encryption key";
	}

	@Override
	public String getNode() {
		return "set-apns-encryption-key";
	}

	/**
	 * Only component admins can run this command.
	 */
	@Override
	public boolean isAllowedFor(JID jid) {
		return component.isAdmin(jid);
	}

	@Override
	protected Form prepareForm(AdhHocRequest request, AdHocResponse response) {
		Form form = new Form("form", "Select APNs provider to set encryption key",
							 "Use this form to set the APNs encryption key (.p8) for push provider");
		form.addField(providerField(pushProviders));
		form.addField(Field.fieldTextSingle("key-id", "", "Key ID"));
		form.addField(Field.fieldTextMulti("key", "", "Encryption key file content"));
		form.addField(Field.fieldTextSingle("team-id", "", "Team ID"));
		return form;
	}

	@Override
	protected Form submitForm(AdhHocRequest request, AdHocResponse response, Form form) throws AdHocCommandException {
		String providerName = form.getAsString("provider");
		String keyId = form.getAsString("key-id");
		// The multi-line field arrives as one string per line, and joining them with newlines
		// rebuilds the file text. A missing field becomes an empty string, so the blank check
		// below rejects it.
		String key = Optional.ofNullable(form.getAsStrings("key")).map(lines -> String.join("\n", lines)).orElse("");
		String teamId = form.getAsString("team-id");
		// All four values are required; whitespace-only input counts as empty.
		if (providerName == null || keyId == null || keyId.isBlank() || key.isBlank() || teamId == null || teamId.isBlank()) {
			throw new AdHocCommandException(Authorization.BAD_REQUEST, "Provider, key ID, key and team ID must not be empty");
		}
		// The name must belong to an APNs provider. A name known only to other provider types is
		// refused as a bad request.
		APNsBinaryApiProvider provider = pushProviders.stream().filter(p -> p.getName().equals(providerName))
				.findAny()
				.orElseThrow(() -> new AdHocCommandException(Authorization.BAD_REQUEST, "Unsupported push provider"));
		try {
			provider.setAPNSEncryptionKey(keyId, key, teamId);
		} catch (TelnolorDBException e) {
			// A database failure is not the user's input error, so it is rethrown unchecked. The
			// RuntimeException clause below does not catch it, because the catch clauses of one
			// try do not cover each other.
			throw new RuntimeException(e);
		} catch (RuntimeException e) {
			// Any other runtime failure from the provider is taken as an unparseable key. The
			// cause is logged only at FINEST, and the client gets a bad request.
			log.log(Level.FINEST, "Invalid encryption key", e);
			throw new AdHocCommandException(Authorization.BAD_REQUEST, "Encryption key is not a valid .p8 key");
		}
		Form resultForm = new Form("result", "APNs encryption key updated", "APNs encryption key updated");
		resultForm.addField(Field.fieldFixed("APNs encryption key updated"));
		response.completeSession();
		return resultForm;
	}
}
