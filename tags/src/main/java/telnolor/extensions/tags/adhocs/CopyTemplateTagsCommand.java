/*
 * Copies template tags onto a given bare JID. The first call, without a jid field, returns a
 * one-field form and keeps the session executing. The resubmitted form leads to a check that the
 * sender may manage tags of that JID's domain, then to TagsLogic.copyTemplates. Any
 * ComponentException becomes an AdHocCommandException with the same error condition.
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

@Bean(name = "copy-tag-templates", parent = TagsComponent.class, active = true)
public class CopyTemplateTagsCommand
		implements AdHocCommand {

	private static final String NODE = "telnolor:tags:copy-templates:0";

	@Inject
	private TagsLogic logic;

	@Override
	public void execute(AdhHocRequest request, AdHocResponse response) throws AdHocCommandException {
		if (request.isAction("cancel")) {
			response.cancelSession();
			return;
		}

		BareJID senderJid = request.getSender().getBareJID();
		// The JID string is parsed into a bare JID only when present; an absent field leaves the
		// Optional empty and selects the form branch.
		Optional<BareJID> jid = Optional.ofNullable(DataForm.getFieldValue(request.getCommand(), "jid"))
				.map(BareJID::bareJIDInstanceNS);

		if (!jid.isPresent()) {
			response.getElements()
					.add(new DataForm.Builder(Command.DataType.form).addTitle("Edit a tag")
							.addInstructions("Please enter tag name and details")
							.withField(DataForm.FieldType.Hidden, "FORM_TYPE",
									builder -> builder.setValue(NODE))
							.withField(DataForm.FieldType.JidSingle, "jid", builder -> builder.setLabel("JID to copy templates to")
									.setRequired(true))
							.build());
			// The executing state keeps the session open for the submission that carries the jid.
			response.setNewState(AdHocResponse.State.executing);
			return;
		}

		try {
			// Permission is checked against the target JID's own domain, because this command
			// never reads the domain of the recipient component.
			logic.checkCanManageDomainTags(jid.get().getDomain(), senderJid);

			// copyTemplates runs only after the domain check has passed, so a refused sender
			// changes nothing.
			logic.copyTemplates(jid.get());

			response.completeSession();
		} catch (ComponentException ex) {
			throw new AdHocCommandException(ex.getErrorCondition(), ex.getMessage());
		}
	}

	@Override
	public String getName() {
		return "Edit tag";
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
