package name.oam.bc;

import com.vaadin.ui.UI;
import com.vaadin.ui.UIDetachedException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.InitialContext;

/**
 *  This class will provide communication between classes over named queues, per UI, per deployment or
 *  (via JMS) per server.
 */
public class BroadCaster implements Serializable {

	public static interface BroadCastListener{
		/**
		 * Notify the listener
		 * @param queue - queuename
		 * @param message - transfered message [ String or Object ]
		 */
		public void receiveBroadcast(final String queue,final Object message);
	}
	
	static Logger log = Logger.getLogger("BroadCast");
	
	private static Level level = Level.FINEST;
	
	/**
	 * Listeners run on pooled threads, so broadcast returns before any listener has been called
	 * and no delivery order is kept.
	 */
	static ExecutorService executorService = Executors.newCachedThreadPool();
	

	static Topic destination;
	
	 static ConnectionFactory connectionFactory;
	
	static{
		// If either lookup fails, the field stays null. Local broadcasts still work, but the JMS
		// broadcast then throws inside its own catch.
		try {
			destination = InitialContext.doLookup("java:jboss/Topic/BCBUS");
			connectionFactory=InitialContext.doLookup("java:/ConnectionFactory");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keyed first by UI (or any non-null object), then by queue name. Each list holds a given
	 * listener at most once.
	 */
	private static Map<Object,HashMap<String,LinkedList<BroadCastListener>>> listeners;
	
	static{
		listeners = new HashMap<Object,HashMap<String,LinkedList<BroadCastListener>>>();
	}
	
	/**
	 * Register a listener to send queue
	 * @param ui - UI (attach scope only here)
	 * @param queue
	 * @param listener
	 */
	public synchronized static void register(Object ui,String queue,BroadCastListener listener) {
		// Null cannot be a key because broadcast uses a null ui to mean every registered UI.
		if(ui==null){
			return;
		}
		HashMap<String,LinkedList<BroadCastListener>> queues = listeners.get(ui);
		if(queues==null){
			queues=new HashMap<>();
			listeners.put(ui, queues);
		}
		LinkedList<BroadCastListener> queueListeners = queues.get(queue);
		if(queueListeners==null){
			queueListeners=new LinkedList<BroadCastListener>();
			queues.put(queue, queueListeners);
		}
		// Registering the same listener twice on one UI and queue is a no-op, so it is notified
		// once per broadcast.
		if (queueListeners.contains(listener)) {
			return;
		}
		queueListeners.add(listener);
		return;
	}
	
	/**
	 * Unregister listeners from a queue
	 * @param ui
	 * @param queue
	 * @param listener
	 */
	public synchronized static void unregister(Object ui,String queue,BroadCastListener listener) {
		if(ui==null){
			return;
		}
		HashMap<String,LinkedList<BroadCastListener>> queues = listeners.get(ui);
		if(queues==null){
			return;
		}
		LinkedList<BroadCastListener> queueListeners = queues.get(queue);
		if(queueListeners==null){
			return;
		}
		queueListeners.remove(listener);
		// Empty lists and maps are removed, so entries exist only while they hold a listener.
		if(queueListeners.size()==0){
			queues.remove(queue);
		}
		if(queues.size()==0){
			listeners.remove(ui);
		}
	}
	
	/**
	 * Create runnables for each listener, to send async , will remove Listeners with UIDetachedException
	 */
	public synchronized static void broadcast(final Object ui,final String queue,final Object message) {
		for (final Object registeredUi : listeners.keySet()) {
			// A null ui matches every registered UI (deployment scope). Otherwise only the equal
			// key is used.
			if(ui!=null&&!registeredUi.equals(ui)){
				continue;
			}
			for (final String queueName : listeners.get(registeredUi).keySet()) {
				if (queueName.equals(queue)) {
					for (final BroadCastListener listener : listeners.get(registeredUi).get(queue)) {
						executorService.execute(new Runnable() {
									@Override
									public void run() {
										try {
											log.log(level,"send "+queue+"["+message+"] => "+ listener);
											// Makes the target UI current on the worker thread, so
											// the listener's UI.getCurrent() resolves to it. This
											// cast requires every registered key to be a UI.
											UI.setCurrent((UI) registeredUi);
											listener.receiveBroadcast(queue, message);
										} catch (UIDetachedException ex) {
											// unregister takes the class lock, so this waits until
											// the broadcast that queued the task has returned.
											unregister(registeredUi,queue, listener);
										} catch (Exception e) {
											log.log(level,"BC-Error:"+e.getLocalizedMessage());
											e.printStackTrace();
										}
									}
								});
					}
				}
			}
		}
	}
	
	/**
	 * Sends the message as JMS message (property BC_queue) to the server wide topic
	 * @param queue
	 * @param message
	 */
	public synchronized static void broadcast(final String queue,Object message) {
		log.log(level,"send for SERVER JMS BC_queue:"+queue+" '"+message+"'");
		// A null message is sent as an empty TextMessage.
		if(message==null)
			message="";
		Connection connection = null;
		try {
			connection = connectionFactory.createConnection();
			Session session = connection.createSession(false,Session.AUTO_ACKNOWLEDGE);
			Message myMessage = null;
			// Strings go as TextMessage. Anything else must be Serializable, or the cast throws
			// and the error is only printed.
			if(message instanceof String){
				myMessage = session.createTextMessage(message.toString());
			}else{
				myMessage = session.createObjectMessage((Serializable)message);
			}
			// All queues share one topic, so the queue name travels in this property.
			myMessage.setStringProperty("BC_queue", queue);
			MessageProducer producer = session.createProducer(destination);
			producer.send(myMessage);
			session.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the connection also closes a session that a failure left open.
			try {
				if (connection != null)
					connection.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return;
	}

	public synchronized static void unregister(UI current) {
		listeners.remove(current);
		
	}

	/**
	 * Logs a message with the BroadCaster logger at the BroadCaster level
	 */
	public static void log(String message) {
		log.log(level, message);
	}

	public static Level getLevel() {
		return level;
	}

	public static void setLevel(Level level) {
		BroadCaster.level = level;
	}
	
}
