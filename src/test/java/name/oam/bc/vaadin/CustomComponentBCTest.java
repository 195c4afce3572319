/*
 * Checks that a CustomComponentBC subclass built inside a locked Vaadin session gets its @Signal
 * buttons created and wired to matching @Slot methods, and its @Resource fields filled. Local
 * signals run their slot synchronously. Application and Deployment signals go through BroadCaster,
 * and Server ones go out to the JMS topic. Each panel() call opens a fresh session that stays
 * current and locked, so a test must leave() the earlier sessions and the last one before draining
 * broadcasts.
 */
package name.oam.bc.vaadin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.vaadin.ui.Button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.jms.MessageConsumer;
import javax.jms.TextMessage;
import javax.jms.Topic;

import name.oam.bc.BroadCaster;
import name.oam.bc.Signal;
import name.oam.bc.SignalScope;
import name.oam.bc.Slot;
import name.oam.bc.VaadinTestSession;

import org.junit.After;
import org.junit.Test;

public class CustomComponentBCTest {

	public static class Panel extends CustomComponentBC {
		@Signal("local")
		private Button local;
		@Signal(value = "app", scope = SignalScope.Application)
		public Button app;
		@Signal(value = "dep", scope = SignalScope.Deployment)
		public Button dep;
		/**
		 * No slot listens on "server"; its signal goes only to the JMS topic.
		 */
		@Signal(value = "server", scope = SignalScope.Server)
		public Button server;
		/**
		 * This field is expected to hold a Logger named after the panel's canonical class name.
		 */
		@Resource
		public Logger logger;
		/**
		 * Filled from the session attribute named after the field's type, "StringBuilder", which
		 * panel() sets before construction.
		 */
		@Resource
		private StringBuilder note;
		/**
		 * The lookup attribute makes this field come from JNDI under that name.
		 */
		@Resource(lookup = "java:jboss/Topic/BCBUS")
		public Topic topic;

		public final List<String> got = Collections.synchronizedList(new ArrayList<String>());

		@Slot("local")
		public void onLocal(String data) {
			got.add("local:" + data);
		}

		@Slot(value = "app", scope = SignalScope.Application)
		public void onApp(String data) {
			got.add("app:" + data);
		}

		@Slot(value = "dep", scope = SignalScope.Deployment)
		public void onDep(String data) {
			got.add("dep:" + data);
		}
	}

	private final List<VaadinTestSession> sessions = new ArrayList<VaadinTestSession>();

	private Panel panel(String note) throws Exception {
		VaadinTestSession session = new VaadinTestSession();
		sessions.add(session);
		// This must be set before new Panel(), because resources are injected during construction.
		session.session.setAttribute("StringBuilder", new StringBuilder(note));
		return new Panel();
	}

	@After
	public void tearDown() {
		for (VaadinTestSession session : sessions) {
			BroadCaster.unregister(session.ui);
		}
		VaadinTestSession.pooled();
	}

	@Test
	public void localSignalsAndResources() throws Exception {
		Panel panel = panel("note");
		panel.local.setData("clicked");
		panel.local.click();
		// Calling signal directly delivers data through the same slot a click does.
		panel.signal("local", "sent");
		assertEquals(Arrays.asList("local:clicked", "local:sent"), panel.got);
		assertEquals(Panel.class.getCanonicalName(), panel.logger.getName());
		assertSame(sessions.get(0).session.getAttribute("StringBuilder"), panel.note);
		assertEquals("BCBUS", panel.topic.getTopicName());
	}

	@Test
	public void applicationAndDeploymentReachGlobalSlots() throws Exception {
		VaadinTestSession.serial();
		Panel other = panel("");
		// Unlocks the first session so its queued deliveries can run; the next panel() then locks
		// its own session and makes it current.
		sessions.get(0).leave();
		Panel panel = panel("");
		panel.app.setData("a");
		panel.app.click();
		panel.dep.setData("d");
		panel.dep.click();
		// Application scope reaches only this panel's session, so other never gets "app:a" or
		// "app:s", while Deployment reaches both panels.
		panel.signal("app", SignalScope.Application, "s");
		panel.signal("dep", SignalScope.Deployment, "t");
		// Deliveries to a session run once it is unlocked, so leave() comes before drain().
		sessions.get(1).leave();
		VaadinTestSession.drain();
		assertEquals(Arrays.asList("app:a", "dep:d", "app:s", "dep:t"), panel.got);
		assertEquals(Arrays.asList("dep:d", "dep:t"), other.got);
	}

	@Test
	public void serverButtonSendsOnJmsTopic() throws Exception {
		MessageConsumer consumer = VaadinTestSession.topicConsumer();
		Panel panel = panel("");
		panel.server.setData("s");
		panel.server.click();
		sessions.get(0).leave();
		TextMessage message = (TextMessage) consumer.receive(10000);
		assertEquals("s", message.getText());
		assertEquals("server", message.getStringProperty("BC_queue"));
		consumer.close();
	}
}
