/*
 * Drives JSSigSlot as a browser would, by applying the JavaScript extension's callback RPC for
 * bc_signal to the current page. bc_signal(scope, queue, object) broadcasts the object's JSON text
 * for the Application and Deployment scopes only. Other scopes, or a wrong argument count, produce
 * no delivery.
 */
package name.oam.bc.vaadin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.vaadin.server.ServerRpcManager;
import com.vaadin.server.ServerRpcMethodInvocation;
import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.UI;

import java.util.Arrays;

import name.oam.bc.BroadCaster;
import name.oam.bc.VaadinTestSession;
import name.oam.bc.VaadinTestSession.Recorder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class JSSigSlotTest {

	/**
	 * Calls bc_signal as the browser does, through the JavaScript extension's RPC.
	 */
	private static void callFromBrowser(Object... arguments) throws Exception {
		// JavaScriptCallbackRpc.call takes a function name and a JSON array of its arguments,
		// hence the parameter count of 2.
		ServerRpcMethodInvocation invocation = new ServerRpcMethodInvocation(
				JavaScript.getCurrent().getConnectorId(), JavaScript.JavaScriptCallbackRpc.class, "call", 2);
		invocation.setParameters(new Object[] { "bc_signal", new JSONArray(Arrays.asList(arguments)) });
		ServerRpcManager.applyInvocation(JavaScript.getCurrent(), invocation);
	}

	@Test
	public void bcSignalBroadcastsJsonForApplicationAndDeploymentOnly() throws Exception {
		VaadinTestSession.serial();
		VaadinTestSession two = new VaadinTestSession();
		two.leave();
		VaadinTestSession one = new VaadinTestSession();
		Recorder mine = new Recorder(), theirs = new Recorder();
		BroadCaster.register(one.ui, "q", mine);
		BroadCaster.register(two.ui, "q", theirs);
		try {
			JSSigSlot slot = new JSSigSlot();
			// A second construction in the same session leaves the first instance in the
			// "JSSigSlot" attribute.
			new JSSigSlot();
			assertSame(slot, one.session.getAttribute("JSSigSlot"));
			callFromBrowser("Application", "q", new JSONObject("{\"a\":1}"));
			callFromBrowser("Deployment", "q", new JSONObject("{\"b\":2}"));
			// Local, Server and Session produce nothing: neither recorder ends up with a "c"
			// message.
			for (String scope : new String[] { "Local", "Server", "Session" }) {
				callFromBrowser(scope, "q", new JSONObject("{\"c\":3}"));
			}
			// Both one argument too few and one too many are dropped, so "d" never arrives.
			callFromBrowser("Deployment", "q");
			callFromBrowser("Deployment", "q", new JSONObject("{\"d\":4}"), 5);
			// a second tab of the same session
			one.use(new UI() {
				@Override
				protected void init(VaadinRequest request) {
				}
			});
			new JSSigSlot();
			callFromBrowser("Deployment", "q", new JSONObject("{\"e\":5}"));
			one.leave();
			VaadinTestSession.drain();
			// Application reached only this session's UI, while Deployment reached both. The
			// recorded message is the JSON text, for example {"a":1}.
			assertEquals(Arrays.asList("q:{\"a\":1}", "q:{\"b\":2}", "q:{\"e\":5}"), mine.got);
			assertEquals(Arrays.asList("q:{\"b\":2}", "q:{\"e\":5}"), theirs.got);
		} finally {
			BroadCaster.unregister(one.ui);
			BroadCaster.unregister(two.ui);
			VaadinTestSession.pooled();
		}
	}
}
