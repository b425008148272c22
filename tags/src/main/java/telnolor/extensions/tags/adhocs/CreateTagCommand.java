/*
 * Creates a tag in the component's domain and reports its generated identifier. execute collects
 * tag name, description, scope, color and icon from the form. Until the form carries this
 * command's FORM_TYPE, a non-blank tag, a resolved domain and a scope, it returns a form that
 * offers only the scopes the sender may manage, and it keeps the session executing. On a complete
 * submission it checks creation rights for the chosen scope, calls TagsLogic.createTag and returns
 * a result form with the new id. A ComponentException raised inside the try is rethrown as
 * AdHocCommandException.
 */
package telnolor.extensions.tags.adhocs;

import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.adhoc.AdHocCommand;
import telnolor.component.adhoc.AdHocCommandException;
import telnolor.component.adhoc.AdHocResponse;
import telnolor.component.adhoc.AdhHocRequest;
import telnolor.component.exceptions.ComponentException;
import telnolor.extensions.tags.TagScope;
import telnolor.extensions.tags.TagsComponent;
import telnolor.extensions.tags.TagsLogic;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.server.Command;
import telnolor.server.DataForm;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

@Bean(name = "create-tag", parent = TagsComponent.class, active = true)
public class CreateTagCommand implements AdHocCommand {

	private static final String NODE = "telnolor:tags:create:0";
	private static final Logger LOG = Logger.getLogger(CreateTagCommand.class.getName());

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
		// The tag name is trimmed and a blank one becomes null, so a value of only spaces counts
		// as missing and keeps the form open.
		String tag = Optional.ofNullable(DataForm.getFieldValue(request.getCommand(), "tag"))
				.map(v -> v.trim())
				.filter(v -> !v.isEmpty())
				.orElse(null);
		String description = DataForm.getFieldValue(request.getCommand(), "description");
		TagScope scope = TagScope.valueof(DataForm.getFieldValue(request.getCommand(), "scope"));
		String color = DataForm.getFieldValue(request.getCommand(), "color");
		String icon = DataForm.getFieldValue(request.getCommand(), "icon");
		// Requiring FORM_TYPE to equal NODE means a request that carries field values but not this
		// command's form type still gets the form first.
		boolean isFormComplete =
				NODE.equals(DataForm.getFieldValue(request.getCommand(), "FORM_TYPE")) && tag != null &&
						domain != null && scope != null;

		// Logs the parsed values at FINEST, before any permission check has run.
		LOG.log(Level.FINEST, "Processing create tag command: tag: {0}, description: {1}, scope: {2}, color: {3}, icon: {4}",
				new Object[]{tag, description, scope, color, icon});

		try {
			if (!isFormComplete) {
				// The set of manageable scopes drives both the branch below and the options
				// offered in the scope field.
				Set<TagScope> scopesAllowedToManage = logic.getScopesAllowedToManage(domain, senderJid);
				// When the sender may manage no scope, the Private-scope creation check runs
				// first; a ComponentException from it ends the command with that error instead of
				// returning a form. If it passes, the scope list is built from the empty set.
				if (scopesAllowedToManage.isEmpty()) {
					logic.checkCanCreateTag(domain, TagScope.Private, senderJid);
				}

				response.getElements()
						.add(new DataForm.Builder(Command.DataType.form).addTitle("Create a tag")
								.addInstructions("Please enter tag name and details")
								.withField(DataForm.FieldType.Hidden, "FORM_TYPE",
										builder -> builder.setValue(NODE))
								.withField(DataForm.FieldType.TextSingle, "tag", builder -> builder.setLabel("Tag")
										.setRequired(true)
										.setValue(tag))
								.withField(DataForm.FieldType.TextSingle, "description",
										builder -> builder.setLabel("Description").setValue(description))
								.withField(DataForm.FieldType.ListSingle, "scope", builder -> {
									// Options are limited to scopesAllowedToManage; whatever comes
									// back is still checked again on submission.
									builder.setLabel("Scope")
											.setRequired(true)
											.setOptions(TagScope.getOptionValues(scopesAllowedToManage),
													TagScope.getOptionNames(scopesAllowedToManage));
									// A scope submitted earlier is preselected as its lower-cased
									// enum name.
									if (scope != null) {
										builder.setValue(scope.name().toLowerCase());
									}
								})
								.withField(DataForm.FieldType.TextSingle, "color", builder -> builder.setLabel("Color").setValue(color))
								.withField(DataForm.FieldType.TextSingle, "icon", builder -> builder.setLabel("Icon").setValue(icon))
								.build());
				response.setNewState(AdHocResponse.State.executing);
				return;
			}

			// The submitted scope is checked again here, since the value received need not match
			// one of the offered options.
			logic.checkCanCreateTag(domain, scope, senderJid);

			// createTag returns the identifier, which the result form shows as a fixed field.
			String createdId = logic.createTag(domain, scope, senderJid, tag, description, color, icon);

			response.getElements()
					.add(new DataForm.Builder(Command.DataType.result).withField(DataForm.FieldType.Hidden, "FORM_TYPE",
							builder -> builder.setValue(NODE))
							.withField(DataForm.FieldType.Fixed, "id", builder -> builder.setLabel("Identifier").setValue(createdId))
							.build());

			// Completing the session after adding the result form sends the identifier back with
			// the final reply.
			response.completeSession();
		} catch (ComponentException ex) {
			throw new AdHocCommandException(ex.getErrorCondition(), ex.getMessage());
		}
	}

	@Override
	public String getName() {
		return "Create tag";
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
