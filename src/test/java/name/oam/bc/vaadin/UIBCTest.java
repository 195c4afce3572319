/*
 * Checks that a UIBC subclass gets its @Signal button and @Resource fields filled when it is
 * constructed, and that a local signal calls its slot. The test also shows that a
 * Deployment-scoped slot receives broadcasts once the UI itself is registered with BroadCaster for
 * that queue, and that it does so even with no current UI.
 */
package name.oam.bc.vaadin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.annotation.Resource;

import name.oam.bc.BroadCaster;
import name.oam.bc.Signal;
import name.oam.bc.SignalScope;
import name.oam.bc.Slot;
import name.oam.bc.VaadinTestSession;

import org.junit.Test;

public class UIBCTest {

	public static class Screen extends UIBC {
		@Signal("press")
		public Button press;
		@Resource
		public Logger logger;
		@Resource
		private StringBuilder note;

		public final List<String> got = Collections.synchronizedList(new ArrayList<String>());

		@Override
		protected void init(VaadinRequest request) {
		}

		@Slot("press")
		public void onPress(Object data) {
			got.add("press:" + data);
		}

		@Slot(value = "news", scope = SignalScope.Deployment)
		public void onNews(String news) {
			got.add("news:" + news);
		}
	}

	@Test
	public void localAndRegisteredGlobalSlots() throws Exception {
		VaadinTestSession.serial();
		VaadinTestSession session = new VaadinTestSession();
		session.session.setAttribute("StringBuilder", new StringBuilder());
		Screen screen = session.use(new Screen());
		try {
			assertEquals(Screen.class.getCanonicalName(), screen.logger.getName());
			assertSame(session.session.getAttribute("StringBuilder"), screen.note);
			screen.press.setData("p");
			screen.press.click();
			screen.signal("press", "s");
			// Registers the screen itself as the listener on "news"; its receiveBroadcast then
			// dispatches to onNews.
			BroadCaster.register(screen, "news", screen);
			// Here the argument order is queue, scope, data. An Application signal still reaches
			// this Deployment slot.
			screen.signal("news", SignalScope.Application, "n");
			session.leave();
			VaadinTestSession.drain();
			assertEquals(Arrays.asList("press:p", "press:s", "news:n"), screen.got);
			// delivered on a thread that has no current UI
			UI.setCurrent(null);
			// Called directly, so no drain is needed before reading got.get(3).
			screen.receiveBroadcast("news", "r");
			assertEquals("news:r", screen.got.get(3));
		} finally {
			BroadCaster.unregister(screen);
			VaadinTestSession.pooled();
		}
	}
}
