/*
 * Lets a client attach a tag to a bare JID in the domain this component serves, as a multi-step
 * ad-hoc command. On each call execute reads the submitted form. If the tag id, JID or entity type
 * is missing, it returns a form prefilled with whatever was already sent and keeps the session
 * executing, so the client resubmits and execute runs again. Once all three are present, it checks
 * that the sender may manage the tag and then asks TagsLogic to assign it. A ComponentException
 * from either step becomes an AdHocCommandException with the same error condition.
 */
package telnolor.extensions.tags.adhocs;

import java.util.Optional;

import telnolor.component.adhoc.AdHocCommand;
import telnolor.component.adhoc.AdHocCommandException;
import telnolor.component.adhoc.AdHocResponse;
import telnolor.component.adhoc.AdhHocRequest;
import telnolor.component.exceptions.ComponentException;
import telnolor.extensions.tags.EntityType;
import telnolor.extensions.tags.TagsComponent;
import telnolor.extensions.tags.TagsLogic;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.server.Command;
import telnolor.server.DataForm;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

@Bean(name = "assign-tag", parent = TagsComponent.class, active = true)
public class AssignTagCommand
		implements AdHocCommand {

	/**
	 * Command node, also sent back as the hidden FORM_TYPE value in the form this command returns.
	 */
	private static final String NODE = "telnolor:tags:assign:0";

	@Inject
	private TagsLogic logic;

	@Override
	public void execute(AdhHocRequest request, AdHocResponse response) throws AdHocCommandException {
		// Cancel ends the session before any form field is read.
		if (request.isAction("cancel")) {
			response.cancelSession();
			return;
		}

		BareJID senderJid = request.getSender().getBareJID();
		// The domain comes from the recipient, the component JID the command was sent to, not from
		// the sender.
		String domain = logic.getDomainFromComponentJID(request.getRecipient());
		Optional<String> tagId = Optional.ofNullable(DataForm.getFieldValue(request.getCommand(), "tag-id"));
		Optional<BareJID> jid = Optional.ofNullable(DataForm.getFieldValue(request.getCommand(), "jid"))
				.map(BareJID::bareJIDInstanceNS);
		// EntityType.valueof's result is wrapped in an Optional, so a null from it leaves type
		// empty and the form is shown again.
		Optional<EntityType> type = Optional.ofNullable(EntityType.valueof(DataForm.getFieldValue(request.getCommand(), "type")));
		// join-required is not part of the completeness test below; it is echoed into the form and
		// passed to assignTag as read.
		boolean joinRequired = DataForm.getFieldBoolValue(request.getCommand(), "join-required");

		// Missing any one of the three required values re-sends the form with the supplied values
		// kept, so the user only fills the gaps; for example, tag-id and jid sent without type
		// returns a form with both already filled.
		if (tagId.isEmpty() || jid.isEmpty() || type.isEmpty()) {
			response.getElements()
					.add(new DataForm.Builder(Command.DataType.form).addTitle("Tag a JID")
							.addInstructions("Please fill the form")
							.withField(DataForm.FieldType.Hidden, "FORM_TYPE",
									builder -> builder.setValue(NODE))
							.withField(DataForm.FieldType.TextSingle, "tag-id", builder -> builder.setLabel("Identifier of a tag")
									.setRequired(true)
									.setValue(tagId.orElse(null)))
							.withField(DataForm.FieldType.JidSingle, "jid",
									builder -> builder.setLabel("JID to tag")
											.setValue(jid.map(BareJID::toString).orElse(null)))
							.withField(DataForm.FieldType.ListSingle, "type",
									builder -> builder.setLabel("Type of a JID")
											.setRequired(true)
											.setOptions(EntityType.getOptionValues(), EntityType.getOptionNames())
											.setValue(type.map(v -> v.name().toLowerCase()).orElse(null)))
							.withField(DataForm.FieldType.Boolean, "join-required",
									builder -> builder.setLabel("Enforce joining channel").setValue(joinRequired))
							.build());
			// The executing state keeps the session open, so the filled form comes back to this
			// method.
			response.setNewState(AdHocResponse.State.executing);
			return;
		}

		try {
			// The permission check runs before assignTag, so a sender who fails it leaves nothing
			// assigned.
			logic.checkCanManageTag(domain, tagId.get(), senderJid);

			logic.assignTag(domain, tagId.get(), type.get(), jid.get(), joinRequired);

			response.completeSession();
		} catch (ComponentException ex) {
			// Rethrowing keeps the component's error condition and message for the ad-hoc reply.
			throw new AdHocCommandException(ex.getErrorCondition(), ex.getMessage());
		}
	}

	@Override
	public String getName() {
		return "Assign tag";
	}

	@Override
	public String getNode() {
		return NODE;
	}

	@Override
	public boolean isAllowedFor(JID jid) {
		// Listing is not restricted here; the per-tag check inside execute decides what the sender
		// may do.
		return true;
	}

}
