/*
 * Removes a tag from a bare JID in the component's domain, passing along a kick-out flag. execute
 * shows a form, prefilled with any values already sent, until both the tag id and the JID are
 * present, and keeps the session executing meanwhile. It then checks that the sender may manage
 * the tag and calls TagsLogic.dissociateTag. A ComponentException is turned into an
 * AdHocCommandException with the same error condition.
 */
package telnolor.extensions.tags.adhocs;

import java.util.Optional;

import telnolor.component.adhoc.AdHocCommand;
import telnolor.component.adhoc.AdHocCommandException;
import telnolor.component.adhoc.AdHocResponse;
import telnolor.component.adhoc.AdhHocRequest;
import telnolor.component.exceptions.ComponentException;
import telnolor.extensions.tags.TagsComponent;
import telnolor.extensions.tags.TagsLogic;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.server.Command;
import telnolor.server.DataForm;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

@Bean(name = "dissociate-tag", parent = TagsComponent.class, active = true)
public class DissociateTagCommand
		implements AdHocCommand {

	private static final String NODE = "telnolor:tags:dissociate:0";

	@Inject
	private TagsLogic logic;

	@Override
	public void execute(AdhHocRequest request, AdHocResponse response) throws AdHocCommandException {
		if (request.isAction("cancel")) {
			response.cancelSession();
			return;
		}

		BareJID senderJid = request.getSender().getBareJID();
		String domain = logic.getDomainFromComponentJID(request.getRecipient());
		Optional<String> tagId = Optional.ofNullable(DataForm.getFieldValue(request.getCommand(), "tag-id"));
		// The JID is parsed into a bare JID only when the field is present; otherwise the Optional
		// stays empty.
		Optional<BareJID> jid = Optional.ofNullable(DataForm.getFieldValue(request.getCommand(), "jid"))
				.map(BareJID::bareJIDInstanceNS);
		// kick-out is read on every request and echoed into the form, so its value survives a
		// resubmission; it does not affect completeness.
		boolean kickOut = DataForm.getFieldBoolValue(request.getCommand(), "kick-out");

		// Both the tag id and the JID are required; for example, a request with only tag-id
		// returns the form with tag-id filled and jid empty.
		if (tagId.isEmpty() || jid.isEmpty()) {
			response.getElements()
					.add(new DataForm.Builder(Command.DataType.form).addTitle("Untag a JID")
							.addInstructions("Please fill the form")
							.withField(DataForm.FieldType.Hidden, "FORM_TYPE",
									builder -> builder.setValue(NODE))
							.withField(DataForm.FieldType.TextSingle, "tag-id", builder -> builder.setLabel("Identifier of a tag")
									.setRequired(true)
									.setValue(tagId.orElse(null)))
							.withField(DataForm.FieldType.JidSingle, "jid",
									builder -> builder.setLabel("JID to untag")
											.setValue(jid.map(BareJID::toString).orElse(null)))
							.withField(DataForm.FieldType.Boolean, "kick-out", builder -> builder.setLabel("Kick out from tagged channels")
									.setValue(kickOut))
							.build());
			// The executing state keeps the session open for the resubmitted form.
			response.setNewState(AdHocResponse.State.executing);
			return;
		}

		try {
			// The check is made against the tag; the JID being untagged plays no part in it.
			logic.checkCanManageTag(domain, tagId.get(), senderJid);

			// dissociateTag runs only after the tag check has passed, with the kick-out flag as
			// read from the form.
			logic.dissociateTag(domain, tagId.get(), jid.get(), kickOut);

			response.completeSession();
		} catch (ComponentException ex) {
			throw new AdHocCommandException(ex.getErrorCondition(), ex.getMessage());
		}
	}

	@Override
	public String getName() {
		return "Dissociate tag";
	}

	@Override
	public String getNode() {
		return NODE;
	}

	@Override
	public boolean isAllowedFor(JID jid) {
		return true;
	}

}
