/*
 * Serves the example at every path with streaming push, and shows a click panel above a type
 * panel. A JSSigSlot is set up for the page before the content, so the browser can call bc_signal.
 */
package name.oam.bc.example;

import com.vaadin.annotations.Push;
import com.vaadin.annotations.Theme;
import com.vaadin.annotations.VaadinServletConfiguration;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.shared.ui.ui.Transport;
import com.vaadin.ui.VerticalLayout;

import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebServlet;

import name.oam.bc.vaadin.JSSigSlot;
import name.oam.bc.vaadin.UIBC;

/**
 * The example's UI: a click panel, a type panel, and bc_signal for the browser.
 */
@Theme("bcexample")
@Push(transport = Transport.STREAMING)
public class ExampleUI extends UIBC {

	/**
	 * Async support and Atmosphere's Servlet 3.0 comet support let the streaming push transport
	 * hold responses open.
	 */
	@WebServlet(value = "/*", asyncSupported = true, initParams = @WebInitParam(
			name = "org.atmosphere.cpr.asyncSupport", value = "org.atmosphere.container.Servlet30CometSupport"))
	@VaadinServletConfiguration(ui = ExampleUI.class, productionMode = false)
	public static class Servlet extends VaadinServlet {
	}

	@Override
	protected void init(VaadinRequest request) {
		// The instance isn't kept, because construction stores it in the session and hooks
		// bc_signal into the current page.
		new JSSigSlot();
		VerticalLayout layout = new VerticalLayout(new ClickPanel(), new TypePanel());
		layout.setMargin(true);
		layout.setSpacing(true);
		setContent(layout);
	}
}
