/*
 * Ad-hoc command, open only to component admins, that stores a service account JSON on one chosen
 * FCM HTTP v1 provider. prepareForm lists every injected provider as a single-choice field plus a
 * multi-line text field; submitForm joins the submitted lines, checks them, finds the provider by
 * name, hands it the content and completes the session. A missing provider list is treated as
 * empty, so the form offers no choices and a submission that passes the checks ends in Unsupported
 * push provider.
 */
package telnolor.push.adhoc;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import telnolor.push.fcm.Credentials;
import telnolor.push.fcm.FcmHttpV1Provider;
import telnolor.xml.XMLUtils;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.jid.JID;

@Bean(name = "set-fcm-service-account", parent = PushNotificationsComponent.class, active = true)
public class SetFCMServiceAccount
		extends AbstractAdHocCommand {

	private static final Logger log = Logger.getLogger(SetAPNSEncryptionKey.class.getCanonicalName());

	@Inject
	PushNotificationsComponent component;
	@Inject(nullAllowed = true)
	private List<FcmHttpV1Provider> pushProviders;

	@Override
	public String getName() {
		return "Set FCM service account";
	}

	@Override
	public String getNode() {
		return "set-fcm-service-account";
	}

	@Override
	public boolean isAllowedFor(JID jid) {
		return component.isAdmin(jid);
	}

	@Override
	protected Form prepareForm(AdhHocRequest request, AdHocResponse response) throws AdHocCommandException {
		List<FcmHttpV1Provider> pushProviders = Optional.ofNullable(this.pushProviders).orElse(List.of());
		Form form = new Form("form", "Select FCM provider to set FCM service account",
							 "Use this form to set FCM service account for push provider");

		// The arrays are parallel: entry i shows "description: name" to the user and submits the
		// bare name, which submitForm matches against getName.
		String[] description = new String[pushProviders.size()];
		String[] name = new String[pushProviders.size()];

		for (int i = 0; i < pushProviders.size(); i++) {
			IPushProvider provider = pushProviders.get(i);

			description[i] = provider.getDescription() + ": " + provider.getName();
			name[i] = provider.getName();
		}

		form.addField(Field.fieldListSingle("provider", "", "Provider", description, name));
		form.addField(Field.fieldTextMulti("service-account", "", "Service account JSON file content"));

		return form;
	}

	@Override
	protected Form submitForm(AdhHocRequest request, AdHocResponse response, Form form)
			throws AdHocCommandException {
		List<FcmHttpV1Provider> pushProviders = Optional.ofNullable(this.pushProviders).orElse(List.of());
		String providerName = form.getAsString("provider");
		// Lines are joined with newlines and XML-unescaped; an absent field becomes an empty
		// string, which then fails the blank check below.
		String serviceAccount = XMLUtils.unescape(
				Optional.ofNullable(form.getAsStrings("service-account")).map(lines -> String.join("\n", lines)).orElse(
						""));

		if (providerName == null || serviceAccount.isBlank()) {
			throw new AdHocCommandException(Authorization.BAD_REQUEST,
											"Provider and service account must not be empty and service account must be a valid JSON service account file content.");
		}

		// The parsed result is dropped; any exception becomes a bad request before any provider is
		// looked up.
		try {
			// we are making sure that, service account is a valid JSON
			Credentials.fromString(serviceAccount);
		} catch (Exception e) {
			log.log(Level.FINEST, "Invalid ad-hoc payload", e);
			throw new AdHocCommandException(Authorization.BAD_REQUEST,
											"Service account is not a valid JSON service account file content!");
		}

		// Names are compared exactly; if several providers share a name, findAny may return any
		// one of them.
		FcmHttpV1Provider provider = pushProviders.stream().filter(p -> p.getName().equals(providerName))
				.findAny()
				.orElseThrow(
						() -> new AdHocCommandException(Authorization.BAD_REQUEST, "Unsupported push provider"));

		try {
			provider.setServiceAccountContent(serviceAccount);

			Form resultForm = new Form("result", "FCM service account updated", "FCM service account updated");
			resultForm.addField(Field.fieldFixed("FCM service account updated"));
			response.completeSession();

			return resultForm;
		} catch (RepositoryException e) {
			throw new RuntimeException(e);
		}
	}
}
