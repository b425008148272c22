/*
 * Updates an existing tag's name, description, scope, color and icon in up to three rounds. With
 * no id it asks for one. With an id but an incomplete edit form, it checks that the sender may
 * manage that tag and returns the edit form, which carries the id in a hidden field and offers
 * only the scopes the sender may manage. Once FORM_TYPE, a non-blank tag and a scope are present,
 * it checks rights for the chosen scope and calls TagsLogic.updateTag. A ComponentException raised
 * inside the try is rethrown as AdHocCommandException with the same error condition.
 */
package telnolor.extensions.tags.adhocs;

import java.util.Optional;
import java.util.Set;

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

@Bean(name = "edit-tag", parent = TagsComponent.class, active = true)
public class EditTagCommand
		implements AdHocCommand {

	private static final String NODE = "telnolor:tags:edit:0";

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
		Optional<String> id = Optional.ofNullable(DataForm.getFieldValue(request.getCommand(), "id"));

		// The first round has no id, so only the identifier is requested and no permission check
		// is made yet.
		if (!id.isPresent()) {
			response.getElements()
					.add(new DataForm.Builder(Command.DataType.form).addTitle("Edit a tag")
							.addInstructions("Please enter tag name and details")
							.withField(DataForm.FieldType.Hidden, "FORM_TYPE",
									builder -> builder.setValue(NODE))
							.withField(DataForm.FieldType.TextSingle, "id", builder -> builder.setLabel("Identifier").setRequired(true))
							.build());
			response.setNewState(AdHocResponse.State.executing);
			return;
		}

		try {
			// Tag rights are checked before any other field is read, so even fetching the edit
			// form requires them.
			logic.checkCanManageTag(domain, id.get(), senderJid);

			// A blank tag name becomes null and keeps the form open.
			String tag = Optional.ofNullable(DataForm.getFieldValue(request.getCommand(), "tag"))
					.map(v -> v.trim())
					.filter(v -> !v.isEmpty())
					.orElse(null);
			String description = DataForm.getFieldValue(request.getCommand(), "description");
			TagScope scope = TagScope.valueof(DataForm.getFieldValue(request.getCommand(), "scope"));
			String color = DataForm.getFieldValue(request.getCommand(), "color");
			String icon = DataForm.getFieldValue(request.getCommand(), "icon");
			// The id-only form also sends FORM_TYPE equal to NODE but lacks tag and scope, so this
			// becomes true only after the edit form itself has been submitted.
			boolean isFormComplete = NODE.equals(DataForm.getFieldValue(request.getCommand(), "FORM_TYPE")) && tag != null &&
					scope != null;

			if (!isFormComplete) {
				// With no manageable scopes, the Private-scope creation check runs, and a
				// ComponentException from it ends the command instead of returning a form.
				Set<TagScope> scopesAllowedToManage = logic.getScopesAllowedToManage(domain, senderJid);
				if (scopesAllowedToManage.isEmpty()) {
					logic.checkCanCreateTag(domain, TagScope.Private, senderJid);
				}

				// The fields start empty on the second round; the stored tag's values are not
				// loaded, and only values already submitted are echoed back.
				response.getElements()
						.add(new DataForm.Builder(Command.DataType.form).addTitle("Create a tag")
								.addInstructions("Please enter tag name and details")
								.withField(DataForm.FieldType.Hidden, "FORM_TYPE",
										builder -> builder.setValue(NODE))
								.withField(DataForm.FieldType.Hidden, "id",
										builder -> builder.setValue(id.get()))
								.withField(DataForm.FieldType.TextSingle, "tag", builder -> builder.setLabel("Tag")
										.setRequired(true)
										.setValue(tag))
								.withField(DataForm.FieldType.TextSingle, "description",
										builder -> builder.setLabel("Description").setValue(description))
								.withField(DataForm.FieldType.ListSingle, "scope", builder -> {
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
			// The submitted scope goes through the creation check after the earlier tag check, so
			// both must pass before updateTag runs.
			logic.checkCanCreateTag(domain, scope, senderJid);

			// The domain and id identify the tag, and the sender and the submitted fields go along
			// with them.
			logic.updateTag(domain, id.get(), scope, senderJid, tag, description, color, icon);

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
