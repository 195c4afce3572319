/*
 * Wires a Vaadin custom component's annotated members into the BroadCaster when it is constructed.
 * The constructor reflects over the runtime class: Slot methods with Application or Deployment
 * scope register this component under the current UI, Resource fields are filled, and Signal
 * button fields get click listeners that call local slots or broadcast the button's data.
 * Broadcasts come back through receiveBroadcast, which calls each non-local slot named like the
 * queue.
 */
package name.oam.bc.vaadin;

import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.CustomLayout;
import com.vaadin.ui.UI;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.naming.InitialContext;

import name.oam.bc.BroadCaster;
import name.oam.bc.Signal;
import name.oam.bc.SignalScope;
import name.oam.bc.Slot;

/**
 * Extend your CustomComponent from this BC centric enhanced Component
 */
public class CustomComponentBC extends CustomComponent implements
		BroadCaster.BroadCastListener {

	/**
	 * The template name is the runtime class's simple name, so a subclass OrderView loads the
	 * layout OrderView.
	 */
	protected CustomLayout mainlayout = new CustomLayout(getClass()
			.getSimpleName());

	/**
	 * Send a Signal to your slots
	 * @param name
	 * @param scope
	 * @param val
	 */
	public void signal(String name, SignalScope scope, Object val) {
		// Local calls matching slots directly on this thread; Application reaches only listeners
		// registered under the current UI, Deployment passes a null UI to reach every UI's
		// listeners, and Server publishes over JMS.
		switch (scope) {
		case Local:
			for (Method m : getClass().getDeclaredMethods()) {
				if (m.isAnnotationPresent(Slot.class)) {
					Slot slot = m.getAnnotation(Slot.class);
					for (SignalScope slotScope : slot.scope()) {
						if (slotScope.equals(SignalScope.Local)) {
							for (String slotName : slot.value()) {
								if (slotName.equals(name)) {
									// The value is cast to the slot's first parameter type; a
									// mismatch or a parameterless slot ends in the catch and is
									// only printed.
									try {
										m.invoke(this, m
												.getParameterTypes()[0].cast(val));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
			break;
		case Application:
			BroadCaster.broadcast(UI.getCurrent(), name, val);
			break;
		case Deployment:
			BroadCaster.broadcast(null, name, val);
			break;
		case Server:
			BroadCaster.broadcast(name, val);
			break;
		}
	}

	/**
	 * Sends the Signal local only, to receivers inside own composite
	 * 
	 * @param name
	 * @param val
	 */
	public void signal(String name, Object val) {
		signal(name, SignalScope.Local, val);
	}

	public CustomComponentBC() {
		mainlayout.setSizeFull();
		setCompositionRoot(mainlayout);
		// Only methods declared on the runtime class itself are scanned, so annotated methods of
		// intermediate superclasses are ignored.
		for (Method m : getClass().getDeclaredMethods()) {
			if (m.isAnnotationPresent(Slot.class)) {
				attachSlot(m);
			}
		}
		for (Field f : getClass().getDeclaredFields()) {
			// Private fields are opened here once; the click listeners made later read the same
			// Field objects.
			f.setAccessible(true);
			if (f.isAnnotationPresent(Resource.class)) {
				try {
					if (f.get(this) != null) {
						continue;
					}
					switch (f.getType().getSimpleName()) {
					case "Logger":
						f.set(this,
								Logger.getLogger(this.getClass()
										.getCanonicalName()));
						break;
					default:
						// Other types come from the session attribute named after the type, e.g.
						// field type DataService reads attribute DataService, falling back to the
						// JNDI name in lookup when that is non-empty.
						Object o = UI.getCurrent().getSession().getAttribute(f.getType().getSimpleName());
						if(o==null){
							String jndi = f.getAnnotation(Resource.class).lookup();
							if(!jndi.isEmpty()){
								o = InitialContext.doLookup(jndi);
							}
						}
						f.set(this, f.getType().cast(o));
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (f.isAnnotationPresent(Signal.class)) {
				Signal signal = f.getAnnotation(Signal.class);
				// Each listed scope wires the field separately, so scopes Local and Application
				// together both call local slots and broadcast on one click.
				for (SignalScope signalScope : signal.scope()) {
					switch (signalScope) {
					case Local:
						for (String ss : signal.value()) {
							attachListener(f, ss);
						}
						break;
					case Application:
						for (String ss : signal.value()) {
							attachSignal(f, ss, UI.getCurrent());
						}
						break;
					case Deployment:
						for (String ss : signal.value()) {
							attachSignal(f, ss, null);
						}
						break;
					case Server:
						for (String ss : signal.value()) {
							attachSignal(f, ss);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Creates the field's object by its no-arg constructor when null, then for each Local slot
	 * named ss adds a click listener invoking that slot with the clicked button's data; the object
	 * is cast to Button.
	 */
	private void attachListener(final Field f, final String ss) {
		try {
			Object o = f.get(CustomComponentBC.this);
			if (o == null) {
				o = f.getType().newInstance();
				f.set(this, o);
			}
			// add listeners to Slots Button components
			for (Method m : getClass().getDeclaredMethods()) {
				if (isHandleSlotLocal(m, ss)) {
					for (Method method : o.getClass().getMethods()) {
						switch (method.getName()) {
						case "addClickListener":
							((Button) o)
									.addClickListener(new Button.ClickListener() {
										public void buttonClick(Button.ClickEvent event) {
											try {
												Button b = (Button) event
														.getSource();
												m.invoke(CustomComponentBC.this,
														b.getData());
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Application (ui set) or Deployment (ui null) wiring: each click re-reads the button from the
	 * field and broadcasts its data on queue ss.
	 */
	private void attachSignal(final Field f, final String ss, final UI ui) {
		try {
			Object o = f.get(CustomComponentBC.this);
			if (o == null) {
				o = f.getType().newInstance();
				f.set(this, o);
			}
			for (Method m : f.getType().getMethods()) {
				switch (m.getName()) {
				case "addClickListener":
					m.invoke(o, new Button.ClickListener() {
						public void buttonClick(Button.ClickEvent event) {
							try {
								Button b = (Button) f
										.get(CustomComponentBC.this);
								BroadCaster.broadcast(ui, ss, b.getData());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Server wiring: each click publishes the button's data to the JMS topic under queue ss.
	 */
	private void attachSignal(final Field f, final String ss) {
		try {
			Object o = f.get(CustomComponentBC.this);
			if (o == null) {
				o = f.getType().newInstance();
				f.set(this, o);
			}
			for (Method m : f.getType().getMethods()) {
				switch (m.getName()) {
				case "addClickListener":
					m.invoke(o, new Button.ClickListener() {
						public void buttonClick(Button.ClickEvent event) {
							try {
								Button b = (Button) f
										.get(CustomComponentBC.this);
								BroadCaster.broadcast(ss, b.getData());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Application and Deployment slots both register under the current UI, which a Deployment
	 * broadcast reaches through its null UI; BroadCaster skips duplicates, so listing both scopes
	 * registers once per name.
	 */
	private void attachSlot(Method m) {
		Slot slot = m.getAnnotation(Slot.class);
		for (SignalScope scope : slot.scope()) {
			switch (scope) {
			case Application:
			case Deployment:
				for (String ss : slot.value()) {
					BroadCaster.register(UI.getCurrent(), ss, this);
				}
				break;
			}
		}
	}

	@Override
	public void receiveBroadcast(final String queue, final Object message) {
		// BroadCaster calls this on an executor thread after making the registered UI current, so
		// this access runs the slot calls under that UI's session lock.
		UI.getCurrent().access(new Runnable() {
			@Override
			public void run() {
				for (Method m : CustomComponentBC.this.getClass().getDeclaredMethods()) {
					if (m.isAnnotationPresent(Slot.class)) {
						Slot slot = m.getAnnotation(Slot.class);
						if (isSlotGlobal(slot)) {
							for (String ss : slot.value()) {
								if (ss.equals(queue)) {
									try {
										m.invoke(CustomComponentBC.this, m
												.getParameterTypes()[0].cast(message));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * True when any scope is not Local; the default scope {Local} gives false.
	 */
	private static boolean isSlotGlobal(Slot slot) {
		for (SignalScope scope : slot.scope()) {
			if (!scope.equals(SignalScope.Local)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only for a Slot method listing Local among its scopes and ss among its names.
	 */
	private static boolean isHandleSlotLocal(Method m, String ss) {
		if (m.isAnnotationPresent(Slot.class)) {
			Slot slot = m.getAnnotation(Slot.class);
			for (SignalScope scope : slot.scope()) {
				if (scope.equals(SignalScope.Local)) {
					for (String slotName : slot.value()) {
						if (slotName.equals(ss)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

}
