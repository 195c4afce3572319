/*
 * A panel with two buttons whose clicks reach this class's slots through the base class's signal
 * and slot wiring: localClicked gets clicks on this panel only, and everyoneClicked gets them from
 * any panel across the deployment. Each slot shows the button's data in its own label. Both slots
 * share one click counter.
 */
package name.oam.bc.example;

import com.vaadin.ui.Button;
import com.vaadin.ui.Label;

import name.oam.bc.Signal;
import name.oam.bc.SignalScope;
import name.oam.bc.Slot;
import name.oam.bc.vaadin.CustomComponentBC;

/**
 * Two buttons: one signals this panel only, the other every panel of the deployment.
 */
public class ClickPanel extends CustomComponentBC {

	// No initializers: the base constructor creates and wires these before they would run.
	@Signal("local")
	public Button local;

	@Signal(value = "everyone", scope = SignalScope.Deployment)
	public Button everyone;

	public Label localArrived = new Label("Local: nothing yet");

	public Label everyoneArrived = new Label("Deployment: nothing yet");

	private int clicks;

	public ClickPanel() {
		// The identity hash in hex tags the data each button carries, for example "a click in
		// panel 1b6d3586", so a deployment-wide message shows which panel sent it.
		String sender = "panel " + Integer.toHexString(System.identityHashCode(this));
		local.setCaption("Local signal");
		// A slot receives the button's data as its argument when the button is clicked.
		local.setData("a click in " + sender);
		everyone.setCaption("Deployment signal");
		everyone.setData("a click in " + sender);
		mainlayout.addComponent(local, "local");
		mainlayout.addComponent(localArrived, "localArrived");
		mainlayout.addComponent(everyone, "everyone");
		mainlayout.addComponent(everyoneArrived, "everyoneArrived");
	}

	@Slot("local")
	public void localClicked(Object data) {
		// The pre-increment makes the first delivery show 1. Because clicks is shared with
		// everyoneClicked, a local click after one deployment click shows "Local (2)".
		localArrived.setValue("Local (" + (++clicks) + "): " + data);
	}

	@Slot(value = "everyone", scope = SignalScope.Deployment)
	public void everyoneClicked(Object data) {
		everyoneArrived.setValue("Deployment (" + (++clicks) + "): " + data);
	}
}
