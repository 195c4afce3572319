package name.oam.bc;

import com.vaadin.server.DefaultDeploymentConfiguration;
import com.vaadin.server.ServiceException;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.InitialContext;

/**
 * Test helper: a real VaadinSession with its own lock, and a UI of it current on the test thread.
 */
public class VaadinTestSession {

	private static VaadinServletService service;

	private static final ExecutorService pool = BroadCaster.executorService;

	public final VaadinSession session;

	public UI ui;

	/**
	 * Makes a session, makes it and a plain UI of it current and locks it.
	 */
	public VaadinTestSession() throws ServiceException {
		if (service == null) {
			service = new VaadinServletService(new VaadinServlet(),
					new DefaultDeploymentConfiguration(VaadinTestSession.class, new Properties()));
		}
		final ReentrantLock lock = new ReentrantLock();
		session = new VaadinSession(service) {
			@Override
			public Lock getLockInstance() {
				return lock;
			}
		};
		VaadinSession.setCurrent(session);
		session.lock();
		use(new UI() {
			@Override
			protected void init(VaadinRequest request) {
			}
		});
	}

	/**
	 * Gives the UI this session and makes it current.
	 */
	public <T extends UI> T use(T ui) {
		ui.setSession(session);
		UI.setCurrent(ui);
		this.ui = ui;
		return ui;
	}

	public void enter() {
		VaadinSession.setCurrent(session);
		UI.setCurrent(ui);
		session.lock();
	}

	/**
	 * Unlocks the session, which runs the UI.access tasks queued meanwhile.
	 */
	public void leave() {
		session.unlock();
	}

	/**
	 * BroadCaster delivers on one thread from now on, so drain() sees every delivery done.
	 */
	public static void serial() {
		BroadCaster.executorService = Executors.newSingleThreadExecutor();
	}

	public static void drain() throws Exception {
		BroadCaster.executorService.submit(new Runnable() {
			@Override
			public void run() {
			}
		}).get(10, TimeUnit.SECONDS);
	}

	/**
	 * Gives BroadCaster its own pool back.
	 */
	public static void pooled() {
		BroadCaster.executorService = pool;
	}

	/**
	 * A consumer on the topic BroadCaster publishes to, found under the same JNDI names.
	 */
	public static MessageConsumer topicConsumer() throws Exception {
		ConnectionFactory factory = InitialContext.doLookup("java:/ConnectionFactory");
		Topic topic = InitialContext.doLookup("java:jboss/Topic/BCBUS");
		Connection connection = factory.createConnection();
		connection.start();
		return connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(topic);
	}

	/**
	 * Keeps what a listener receives as "queue:message", with the UI current at the time.
	 */
	public static class Recorder implements BroadCaster.BroadCastListener {

		public final List<String> got = Collections.synchronizedList(new ArrayList<String>());

		public final CountDownLatch latch = new CountDownLatch(1);

		public volatile UI current;

		public volatile Thread thread;

		@Override
		public void receiveBroadcast(String queue, Object message) {
			current = UI.getCurrent();
			thread = Thread.currentThread();
			got.add(queue + ":" + message);
			latch.countDown();
		}
	}
}
