/*
 * Deletes a tag by its identifier in the component's domain. Without an id field it returns a form
 * asking for one and keeps the session executing. With an id it checks that the sender may manage
 * that tag, deletes it through TagsLogic and completes the session. A ComponentException is
 * rethrown as AdHocCommandException with the same error condition.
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

@Bean(name = "delete-tag", parent = TagsComponent.class, active = true)
public class DeleteTagCommand
		implements AdHocCommand {

	private static final String NODE = "telnolor:tags:delete:0";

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
		// Only the presence of id is tested; an empty string still goes on to the permission
		// check.
		Optional<String> id = Optional.ofNullable(DataForm.getFieldValue(request.getCommand(), "id"));

		if (!id.isPresent()) {
			response.getElements()
					.add(new DataForm.Builder(Command.DataType.form).addTitle("Edit a tag")
							.addInstructions("Please enter tag name and details")
							.withField(DataForm.FieldType.Hidden, "FORM_TYPE",
									builder -> builder.setValue(NODE))
							.withField(DataForm.FieldType.TextSingle, "id", builder -> builder.setLabel("Identifier").setRequired(true))
							.build());
			// The executing state keeps the session open so the submitted id returns to this
			// method.
			response.setNewState(AdHocResponse.State.executing);
			return;
		}

		try {
			// The check comes before deleteTag, so a sender without rights gets an error and the
			// tag stays.
			logic.checkCanManageTag(domain, id.get(), senderJid);

			logic.deleteTag(domain, id.get());

			response.completeSession();
		} catch (ComponentException ex) {
			// The component's error condition and message carry over to the ad-hoc error reply.
			throw new AdHocCommandException(ex.getErrorCondition(), ex.getMessage());
		}
	}

	@Override
	public String getName() {
		return "Delete tag";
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
