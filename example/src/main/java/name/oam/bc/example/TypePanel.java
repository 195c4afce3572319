package name.oam.bc.example;

import com.vaadin.data.Property;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

import name.oam.bc.Signal;
import name.oam.bc.SignalScope;
import name.oam.bc.Slot;
import name.oam.bc.vaadin.SigSlotComponent;

/**
 * A text field whose changes go to every panel of the deployment, as do the browser's
 * bc_signal('Deployment', 'typed', {...}) calls.
 */
public class TypePanel extends SigSlotComponent {

	@Signal(value = "typed", scope = SignalScope.Deployment)
	public TextField text = new TextField("Type, then press Enter");

	public Label arrived = new Label("Typed: nothing yet");

	public TypePanel() {
		text.setImmediate(true);
		mainlayout.addComponent(text, "text");
		mainlayout.addComponent(arrived, "arrived");
	}

	@Slot(value = "typed", scope = SignalScope.Deployment)
	public void typed(Object message) {
		if (message instanceof Property.ValueChangeEvent) {
			message = ((Property.ValueChangeEvent) message).getProperty().getValue();
		}
		arrived.setValue("Typed: " + message);
	}
}
