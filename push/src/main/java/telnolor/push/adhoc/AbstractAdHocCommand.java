package telnolor.push.adhoc;

import java.util.List;

import telnolor.component.adhoc.AdHocCommand;
import telnolor.component.adhoc.AdHocCommandException;
import telnolor.component.adhoc.AdHocResponse;
import telnolor.component.adhoc.AdhHocRequest;
import telnolor.form.Field;
import telnolor.form.Form;
import telnolor.push.api.IPushProvider;
import telnolor.server.DataForm;
import telnolor.xml.Element;

/**
 * A command of two steps: the form is sent until a submitted form comes back.
 */
public abstract class AbstractAdHocCommand
		implements AdHocCommand {

	@Override
	public void execute(AdhHocRequest request, AdHocResponse response) throws AdHocCommandException {
		if (request.isAction("cancel")) {
			response.cancelSession();
			return;
		}
		Element x = request.getCommand().getChild("x", DataForm.XMLNS);
		if (x == null || !"submit".equals(x.getAttributeStaticStr("type"))) {
			response.getElements().add(prepareForm(request, response).getElement());
			response.setNewState(AdHocResponse.State.executing);
			return;
		}
		Form result = submitForm(request, response, new Form(x));
		if (result != null) {
			response.getElements().add(result.getElement());
		}
	}

	/**
	 * A list of the providers, showing each one's description and submitting its name.
	 */
	protected static Field providerField(List<? extends IPushProvider> providers) {
		String[] description = providers.stream().map(p -> p.getDescription() + ": " + p.getName()).toArray(String[]::new);
		String[] name = providers.stream().map(IPushProvider::getName).toArray(String[]::new);
		return Field.fieldListSingle("provider", "", "Provider", description, name);
	}

	protected abstract Form prepareForm(AdhHocRequest request, AdHocResponse response) throws AdHocCommandException;

	/**
	 * Returns the form to send back, or null.
	 */
	protected abstract Form submitForm(AdhHocRequest request, AdHocResponse response, Form form)
			throws AdHocCommandException;
}
