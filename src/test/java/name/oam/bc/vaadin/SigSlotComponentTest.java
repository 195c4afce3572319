/*
 * Checks SigSlotComponent's wiring. @Insert fills a field from the session when the form is built,
 * while signals and slots take effect on attach and stop on detach. While the form is attached, a
 * button click sends the button's data and a text field change sends its ValueChangeEvent. Local
 * signals reach their slot directly, and Application or Deployment ones travel through
 * BroadCaster. The INFO log records the mapping as XML-like lines, which the test inspects.
 */
package name.oam.bc.vaadin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vaadin.data.Property;
import com.vaadin.ui.Button;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import name.oam.bc.BroadCaster;
import name.oam.bc.Insert;
import name.oam.bc.Signal;
import name.oam.bc.SignalScope;
import name.oam.bc.Slot;
import name.oam.bc.VaadinTestSession;

import org.junit.Test;

public class SigSlotComponentTest {

	public static class Form extends SigSlotComponent {
		/**
		 * Filled from the session attribute "StringBuilder" at construction, before the form is
		 * attached.
		 */
		@Insert
		private StringBuilder note;
		@Signal("press")
		private Button press;
		@Signal("typed")
		public TextField typed;
		@Signal(value = "app", scope = SignalScope.Application)
		public Button app;
		@Signal(value = "dep", scope = SignalScope.Deployment)
		public TextField dep;

		public final List<String> got = Collections.synchronizedList(new ArrayList<String>());

		@Slot("press")
		public void onPress(Object data) {
			got.add("press:" + data);
		}

		@Slot("typed")
		public void onTyped(Property.ValueChangeEvent event) {
			got.add("typed:" + event.getProperty().getValue());
		}

		/**
		 * One method listens on both queues. A Deployment slot receives both the Application and
		 * the Deployment signals, as the expected "global:a" and "global:x" show.
		 */
		@Slot(value = { "app", "dep" }, scope = SignalScope.Deployment)
		public void onGlobal(Object message) {
			if (message instanceof Property.ValueChangeEvent) {
				message = ((Property.ValueChangeEvent) message).getProperty().getValue();
			}
			got.add("global:" + message);
		}
	}

	@Test
	public void attachWiresSignalsAndSlotsDetachUnregisters() throws Exception {
		final StringBuilder log = new StringBuilder();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				log.append(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// The handler captures the mapping lines; setLevel(INFO) lets them through, and the
		// finally block restores FINEST.
		Logger.getLogger("BroadCast").addHandler(handler);
		BroadCaster.setLevel(Level.INFO);
		VaadinTestSession.serial();
		VaadinTestSession session = new VaadinTestSession();
		try {
			session.session.setAttribute("StringBuilder", new StringBuilder());
			Form form = new Form();
			assertSame(session.session.getAttribute("StringBuilder"), form.note);
			// Setting the form as the UI's content attaches it, and that is when the mapping is
			// logged.
			session.ui.setContent(form);
			assertTrue(log.toString(), log.toString().contains(
					"<map component='" + Form.class.getCanonicalName() + "'>"));
			assertTrue(log.toString().contains("<slot scope='Deployment' queue='dep' method='onGlobal'/>"));
			assertTrue(log.toString().contains("<signal scope='Local' name='typed' field='typed' type='TextField'/>"));

			form.press.setData("p");
			form.press.click();
			// setValue fires a value change, which is sent as the "typed" signal.
			form.typed.setValue("t");
			form.signal("press", "s");
			form.app.setData("a");
			form.app.click();
			form.dep.setValue("d");
			form.signal(SignalScope.Application, "app", "x");
			form.signal(SignalScope.Deployment, "dep", "y");
			session.leave();
			VaadinTestSession.drain();
			// The local deliveries came first and synchronously. The global ones arrive after
			// leave() and drain(), in send order on the single thread.
			assertEquals(Arrays.asList("press:p", "typed:t", "press:s", "global:a", "global:d",
					"global:x", "global:y"), form.got);

			session.enter();
			// Removing the content detaches the form and unregisters its slots, so the later
			// "late" broadcast leaves the count at 7.
			session.ui.setContent(null);
			session.leave();
			BroadCaster.broadcast(null, "dep", "late");
			VaadinTestSession.drain();
			assertEquals(7, form.got.size());

			// attached again: one click still calls the slot once
			session.enter();
			session.ui.setContent(form);
			// This is a local signal, so it is counted without leave() or drain().
			form.press.click();
			assertEquals(8, form.got.size());
		} finally {
			Logger.getLogger("BroadCast").removeHandler(handler);
			BroadCaster.setLevel(Level.FINEST);
			BroadCaster.unregister(session.ui);
			VaadinTestSession.pooled();
		}
	}
}
