/*
 * Exercises BroadCaster's in-memory routing and its JMS publishing, using two real Vaadin
 * sessions. Listeners register per UI and queue. A broadcast naming a UI reaches only that UI's
 * listeners, and one with null reaches every UI's listeners. Delivery runs on the executor with
 * the target UI current. Tests that compare exact lists switch to a single-thread executor and
 * drain it before asserting. tearDown unregisters both UIs and restores the pool, so no listener
 * carries into later tests.
 */
package name.oam.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vaadin.ui.UIDetachedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.ObjectMessage;
import javax.jms.MessageConsumer;
import javax.jms.TextMessage;

import name.oam.bc.VaadinTestSession.Recorder;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BroadCasterTest {

	private VaadinTestSession one;

	private VaadinTestSession two;

	@Before
	public void setUp() throws Exception {
		// Each constructor locks its new session and makes it current, so leave() unlocks it at
		// once. one is built last and stays current on this thread.
		two = new VaadinTestSession();
		two.leave();
		one = new VaadinTestSession();
		one.leave();
	}

	@After
	public void tearDown() {
		BroadCaster.unregister(one.ui);
		BroadCaster.unregister(two.ui);
		VaadinTestSession.pooled();
	}

	@Test
	public void deliversOnPooledThreadWithUiCurrent() throws Exception {
		Recorder listener = new Recorder();
		BroadCaster.register(one.ui, "q", listener);
		BroadCaster.broadcast(one.ui, "q", "m");
		// The listener runs on a pool thread, so the latch is what shows it has run before its
		// records are read.
		assertTrue(listener.latch.await(10, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("q:m"), listener.got);
		assertSame(one.ui, listener.current);
		// Delivery is asynchronous even when it targets the broadcasting thread's own UI.
		assertNotSame(Thread.currentThread(), listener.thread);
	}

	@Test
	public void routesByUiAndQueue() throws Exception {
		// Deliveries now run in order on one thread, so drain() waiting on an empty task means
		// every earlier delivery is done.
		VaadinTestSession.serial();
		Recorder first = new Recorder(), second = new Recorder(), other = new Recorder();
		BroadCaster.register(one.ui, "q", first);
		BroadCaster.register(two.ui, "q", second);
		BroadCaster.register(one.ui, "other", other);
		// A null UI fans out to every registered UI, while naming two.ui reaches only its
		// listeners. other hears neither, because its queue name differs.
		BroadCaster.broadcast(null, "q", "all");
		BroadCaster.broadcast(two.ui, "q", "two");
		VaadinTestSession.drain();
		assertEquals(Arrays.asList("q:all"), first.got);
		assertEquals(Arrays.asList("q:all", "q:two"), second.got);
		assertEquals(Collections.emptyList(), other.got);
	}

	@Test
	public void registersOnceAndUnregisters() throws Exception {
		VaadinTestSession.serial();
		Recorder twice = new Recorder(), kept = new Recorder(), none = new Recorder();
		BroadCaster.register(one.ui, "q", twice);
		// Registering the same listener twice on one UI and queue still delivers once, as the
		// single "q:1" in twice.got shows.
		BroadCaster.register(one.ui, "q", twice);
		BroadCaster.register(one.ui, "q", kept);
		// A listener registered without a UI receives no broadcast, not even the null-UI one.
		BroadCaster.register(null, "q", none);
		BroadCaster.broadcast(null, "q", 1);
		// This removes only this listener, so kept still gets 2.
		BroadCaster.unregister(one.ui, "q", twice);
		BroadCaster.broadcast(one.ui, "q", 2);
		VaadinTestSession.drain();
		// Dropping a whole UI removes all of its listeners, so message 3 reaches none.
		BroadCaster.unregister(one.ui);
		BroadCaster.broadcast(null, "q", 3);
		VaadinTestSession.drain();
		assertEquals(Arrays.asList("q:1"), twice.got);
		assertEquals(Arrays.asList("q:1", "q:2"), kept.got);
		assertEquals(Collections.emptyList(), none.got);
	}

	@Test
	public void unregistersDetachedListener() throws Exception {
		VaadinTestSession.serial();
		final AtomicInteger calls = new AtomicInteger();
		// A listener that throws UIDetachedException is removed on its first delivery, so the
		// second broadcast doesn't call it and calls stays at 1.
		BroadCaster.register(one.ui, "q", new BroadCaster.BroadCastListener() {
			@Override
			public void receiveBroadcast(String queue, Object message) {
				calls.incrementAndGet();
				throw new UIDetachedException();
			}
		});
		BroadCaster.broadcast(one.ui, "q", 1);
		VaadinTestSession.drain();
		BroadCaster.broadcast(one.ui, "q", 2);
		VaadinTestSession.drain();
		assertEquals(1, calls.get());
	}

	@Test
	public void publishesOnJmsTopicWithQueueProperty() throws Exception {
		MessageConsumer consumer = VaadinTestSession.topicConsumer();
		// The two-argument form publishes to the JMS topic rather than to local listeners. A
		// String goes as a TextMessage, 42 as an ObjectMessage and null as an empty TextMessage,
		// and each carries the queue name in BC_queue.
		BroadCaster.broadcast("q", "text");
		BroadCaster.broadcast("q", 42);
		BroadCaster.broadcast("q", null);
		TextMessage text = (TextMessage) consumer.receive(10000);
		assertEquals("text", text.getText());
		assertEquals("q", text.getStringProperty("BC_queue"));
		ObjectMessage object = (ObjectMessage) consumer.receive(10000);
		assertEquals(42, object.getObject());
		assertEquals("q", object.getStringProperty("BC_queue"));
		TextMessage empty = (TextMessage) consumer.receive(10000);
		assertEquals("", empty.getText());
		assertEquals("q", empty.getStringProperty("BC_queue"));
		// a failed send closes its connection too
		Broker broker = BrokerRegistry.getInstance().findFirst().getBroker();
		int clients = broker.getClients().length;
		// new Object() isn't Serializable, which makes this send fail.
		BroadCaster.broadcast("q", new Object());
		assertEquals(clients, broker.getClients().length);
		consumer.close();
	}
}
