/*
 * Gives a Vaadin UI the same annotation wiring as the component base class. The constructor
 * reflects over the runtime class's declared fields, filling Resource fields and giving Signal
 * button fields click listeners that either call local slots or broadcast the button's data to the
 * current UI or to every UI; Server scope is skipped there. Its slots are not registered, and
 * receiveBroadcast calls each non-local slot named like the queue.
 */
package name.oam.bc.vaadin;

import com.vaadin.ui.Button;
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
 * Extend your UI from this BC centric enhanced UI
 */
public abstract class UIBC extends UI implements BroadCaster.BroadCastListener {

	public void signal(String name, SignalScope scope, Object val) {
		// Local calls this UI's matching Local slots directly; Application broadcasts to listeners
		// under the current UI, and Deployment, with a null UI, to listeners of every UI.
		switch (scope) {
		case Local:
			for (Method m : getClass().getDeclaredMethods()) {
				if (m.isAnnotationPresent(Slot.class)) {
					Slot slot = m.getAnnotation(Slot.class);
					for (SignalScope slotScope : slot.scope()) {
						if (slotScope.equals(SignalScope.Local)) {
							for (String slotName : slot.value()) {
								if (slotName.equals(name)) {
									try {
										// Casting to the first parameter type means a mismatched
										// value or a parameterless slot only prints an exception.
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
		}
	}

	public void signal(String name, Object val) {
		signal(name, SignalScope.Local, val);
	}

	public UIBC() {
		for (Method m : getClass().getDeclaredMethods()) {
			if (m.isAnnotationPresent(Slot.class)) {
				attachSlot(m);
			}
		}
		// Fields declared on the runtime class are scanned; setAccessible lets private fields be
		// read here and later by the click listeners.
		for (Field f : getClass().getDeclaredFields()) {
			f.setAccessible(true);
			if (f.isAnnotationPresent(Resource.class)) {
				try {
					if (f.get(this) != null) {
						continue;
					}
					switch (f.getType().getSimpleName()) {
					case "Logger":
						f.set(this,
								Logger.getLogger(this.getClass().getCanonicalName()));
						break;
					default:
						// A session attribute keyed by the type's simple name wins, then the JNDI
						// name from lookup if non-empty; the value is set uncast, so a wrong type
						// fails in set and is printed.
						Object o = UI.getCurrent().getSession().getAttribute(f.getType().getSimpleName());
						if(o==null){
							String jndi = f.getAnnotation(Resource.class).lookup();
							if(!jndi.isEmpty()){
								o = InitialContext.doLookup(jndi);
							}
						}
						f.set(this, o);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (f.isAnnotationPresent(Signal.class)) {
				Signal signal = f.getAnnotation(Signal.class);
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
					// Server scope gets no wiring on a UI.
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Ensures the field holds an object, creating one by its no-arg constructor, then makes each
	 * click call every Local slot named ss with the button's data.
	 */
	private void attachListener(final Field f, final String ss) {
		try {
			Object o = f.get(UIBC.this);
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
												m.invoke(UIBC.this,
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
	 * Each click re-reads the button from the field and broadcasts its data on queue ss, to the
	 * given UI or, when ui is null, to all UIs.
	 */
	private void attachSignal(final Field f, final String ss, final UI ui) {
		try {
			Object o = f.get(UIBC.this);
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
								Button b = (Button) f.get(UIBC.this);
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

	private void attachSlot(Method m) {
		// slots of a UI are not registered at the BroadCaster
	}

	@Override
	public void receiveBroadcast(final String queue, final Object message) {
		// Runs under this UI's access, so slot code holds its session lock while it updates the UI.
		access(new Runnable() {
			@Override
			public void run() {
				// Only methods whose Slot has some non-Local scope and lists the queue name are
				// invoked, with the message cast to their first parameter.
				for (Method m : UIBC.this.getClass().getDeclaredMethods()) {
					if (m.isAnnotationPresent(Slot.class)) {
						Slot slot = m.getAnnotation(Slot.class);
						if (isSlotGlobal(slot)) {
							for (String ss : slot.value()) {
								if (ss.equals(queue)) {
									try {
										m.invoke(UIBC.this, m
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
	 * True when any scope is not Local.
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
	 * True only when the method's Slot lists Local among its scopes and ss among its names.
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
