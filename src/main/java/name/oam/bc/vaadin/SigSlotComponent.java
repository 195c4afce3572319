/*
 * Base for Vaadin components that wires annotated fields and methods together by reflection into a
 * signal/slot scheme. The constructor fills unset @Insert fields from UI-session attributes.
 * attach() registers every non-Local @Slot method with BroadCaster, hooks click or value-change
 * listeners onto each @Signal field, and logs an XML map of this wiring; detach() unregisters the
 * same queues. Incoming broadcasts reach receiveBroadcast, which calls the matching global slots
 * under the UI lock. Subclass code fires signals through signal(). A Local signal skips
 * BroadCaster and calls this component's own slots directly.
 */
package name.oam.bc.vaadin;

import com.vaadin.annotations.Push;
import com.vaadin.data.Property;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.CustomLayout;
import com.vaadin.ui.UI;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.logging.Logger;

import name.oam.bc.BroadCaster;
import name.oam.bc.Insert;
import name.oam.bc.Signal;
import name.oam.bc.SignalScope;
import name.oam.bc.Slot;

@Push
public class SigSlotComponent extends CustomComponent implements BroadCaster.BroadCastListener
{
    private static boolean isHandleSlotLocal(Method m, String ss)
    {
        if (m.isAnnotationPresent(Slot.class))
        {
            Slot s = m.getAnnotation(Slot.class);
            for (SignalScope slotScope : s.scope())
                if (slotScope.equals(SignalScope.Local))
                    for (String slotName : s.value())
                        if (slotName.equals(ss))
                            return true;
        }
        
        return false;
    }
    
    /**
     * A slot counts as global once any one of its scopes is not Local. So a slot listing both
     * Local and Application is global and also receives broadcasts.
     */
    public static boolean isSlotGlobal(Slot s)
    {
        for (SignalScope scope : s.scope())
            if (!scope.equals(SignalScope.Local))
                return true;
        return false;
    }
    
    
    
    /**
     * XML description of this component's wiring. attach rebuilds it from the header each time and
     * passes it to BroadCaster.log once closed with </map>.
     */
    public String SigSlotMap = "<?xml version='1.0'?>\n";
    /**
     * Listeners added to signal fields stay on them across detach. This flag limits wiring to the
     * first attach; without it, each re-attach would add one more listener per field and fire each
     * signal once more.
     */
    private boolean signalsAttached;
    protected static final long serialVersionUID = 1L;
    /**
     * The layout template is looked up by the runtime class's simple name, so a subclass named Foo
     * needs a custom layout named "Foo".
     */
    protected CustomLayout mainlayout = new CustomLayout(this.getClass().getSimpleName());
    protected Logger log = Logger.getLogger(this.getClass().getCanonicalName());
    
    @Override
    public void detach() 
    {
        // Mirrors the registration loop in attach: one unregister under UI.getCurrent() per
        // non-Local scope and slot name. A slot with both Application and Deployment scope is
        // unregistered twice, as it was registered twice.
        super.detach();
        for (Method m : this.getClass().getDeclaredMethods())
            if (m.isAnnotationPresent(Slot.class))
            {
                Slot s = m.getAnnotation(Slot.class);
                for (SignalScope scope : s.scope())
                    if (scope!=SignalScope.Local)
                        for (String ss : s.value())
                            BroadCaster.unregister(UI.getCurrent(), ss,  this);
            };
    }
    
    @Override
    public void attach()
    {
        super.attach();
        
        // Starting over from the header means a repeated attach does not append duplicate entries
        // to the map.
        SigSlotMap = "<?xml version='1.0'?>\n"+
            "<map component='"+
                this.getClass().getCanonicalName()+
                "'>\n";
                
        // getDeclaredMethods sees only methods declared on the runtime class itself. Slots
        // inherited from an intermediate superclass are therefore not registered here, and
        // receiveBroadcast and signal do not find them either.
        for (Method m : this.getClass().getDeclaredMethods())
            if (m.isAnnotationPresent(Slot.class))
            {
                Slot s = m.getAnnotation(Slot.class);
                for (SignalScope scope : s.scope())
                    if (scope!=SignalScope.Local)
                    {                    
                        for (String ss : s.value())
                        {
                            // Registration always passes the current UI, whether the scope is
                            // Application or Deployment; the scope only appears in the map entry.
                            BroadCaster.register(UI.getCurrent(), ss,  this);
                            
                            SigSlotMap +=
                                "  <slot scope='"+scope+
                                "' queue='"+ss+
                                "' method='"+m.getName()+
                                "'/>\n";
                        }
                    }
            };
        
        for (Field f : this.getClass().getDeclaredFields())
            if (f.isAnnotationPresent(Signal.class))
            {
                // Signal fields are usually private, and attachListener and attachSignal later
                // read the field, and may set it, through f.
                f.setAccessible(true);
                Signal s = f.getAnnotation(Signal.class);
                for (SignalScope scope : s.scope())
                    for (String ss: s.value())
                    {
                        SigSlotMap +=
                                "  <signal scope='"+scope+
                                "' name='"+ss+
                                "' field='"+f.getName()+
                                "' type='"+f.getType().getSimpleName()+
                                "'/>\n";
                        // the field's listeners stay across detach, so they are added on the first attach only
                        if (!signalsAttached)
                        switch (scope)
                        {
                            // Local signals bypass BroadCaster: the field's listener invokes this
                            // component's matching Local slots directly.
                            case Local :
                            {
                                attachListener(f, ss);
                            }    break;
                            case Application :  
                            {
                                // Application scope captures the UI current at first attach inside
                                // the listener; Deployment passes null so the broadcast is not
                                // tied to one UI.
                                attachSignal(f, ss, UI.getCurrent());
                            }                    
                                
                            break;
                            case Deployment :
                            {
                                attachSignal(f, ss, null);
                            };    break;
                        }
                    }
            };
        // Set only after the loop, so every signal field and scope is wired in the same first
        // pass.
        signalsAttached = true;
          
            BroadCaster.log(
                    SigSlotMap+"</map>"
                    ); 
    }    
             
    public SigSlotComponent()
    {
        mainlayout.setSizeFull();
        setCompositionRoot(mainlayout);
     
        // This runs in the SigSlotComponent constructor, before the subclass's own field
        // initializers execute, so at this point every object field of the subclass still reads
        // null.
        for (Field f : this.getClass().getDeclaredFields())
            if (f.isAnnotationPresent(Insert.class))
                try
                {
                    f.setAccessible(true);
                    // fill unset @Insert fields from the session attribute named after the field type
                    if (f.get(this)==null)
                        f.set(this, 
                            UI.getCurrent().getSession().getAttribute(f.getType().getSimpleName())); 
                }    
                catch (Exception e)
                {
                    // A failure is printed for that field alone, which then stays unset, and the
                    // remaining fields are still processed. Failures include no current UI, a
                    // missing session, or an attribute whose type does not fit the field.
                    e.printStackTrace();
                }
    }
    
    // local: wires the field's listeners directly to this component's local slots
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void attachListener(Field f, String ss)
    {
        Object o;
        
        try
        {
            // A null field gets a new instance from the type's public no-arg constructor, stored
            // back into the field, so the listener sits on the object the field holds.
            o = f.get(this);
            if (o == null)
            {
                o = f.getType().newInstance();        
                f.set(this, o);
            }
            
            // For each Local slot named ss, the object's public methods are searched by name.
            // Whether addClickListener or addValueChangeListener exists decides which listener is
            // added. A field with neither method, or no matching slot, gets no listener.
            for (
                final Method m : this.getClass().getDeclaredMethods()
                )
                if (isHandleSlotLocal(m, ss))
                    for (Method addMethod : o.getClass().getMethods())
                        switch (addMethod.getName())
                        {
                            default : break;
                            // A type that has addClickListener but is not a Button throws
                            // ClassCastException here, which the outer catch prints.
                            case "addClickListener" :   
                            {    
                                ((Button) o).addClickListener(
                                    new Button.ClickListener()
                                    {
                                        private static final long serialVersionUID = 1L;
                                        @Override
                                        public void buttonClick(Button.ClickEvent event)
                                        {
                                            try
                                            {
                                                Button b = (Button)event.getSource();
                                                // The slot receives the clicked button's data
                                                // object. For example, after button.setData(42) the
                                                // slot is called with 42, so its single parameter
                                                // must accept that object.
                                                m.invoke(SigSlotComponent.this, b.getData());
                                            }
                                            catch (Exception e)
                                            {
                                                log.info("Error in local click, signal:"+ss);
                                                e.printStackTrace();                                        
                                            }
                                        }
                                    });                
                            };    break;
                            case "addValueChangeListener":
                            {
                                // On a value change the slot receives the whole event, so its
                                // parameter must accept Property.ValueChangeEvent.
                                addMethod.invoke(o, new Property.ValueChangeListener() 
                                {
                                    private static final long serialVersionUID = 1L;
                                    @Override
                                    public void valueChange(Property.ValueChangeEvent event)
                                    {
                                        try
                                        {   
                                            m.invoke(SigSlotComponent.this, event);
                                        }
                                        catch (Exception e)
                                        {
                                            log.info("Error in local change, signal:"+ss);
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            };    break;                                        
                            
                        }
        }
        catch (Exception e) {e.printStackTrace();}
        
    };
    
    
    /**
     * Unlike attachListener, the listeners added here do not depend on any slot; they forward to
     * BroadCaster under queue ss. ui is the current UI for Application scope and null for
     * Deployment. The add methods are looked up on the field's declared type, not on the runtime
     * object's class.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void attachSignal(Field f, String ss, UI ui)
    {
        Object o;
        
        try
        {
            o = f.get(this);
            if (o == null)
            {
                o = f.getType().newInstance();        
                f.set(this, o);
            }
            
            for (
                final Method m : f.getType().getMethods()
                )
                        switch (m.getName())
                        {    
                            default : break;
                            case "addClickListener" :   
                            {    
                                m.invoke(o, 
                                    new Button.ClickListener()
                                    {
                                        private static final long serialVersionUID = 1L;
                                        @Override
                                        public void buttonClick(Button.ClickEvent event)
                                        {
                                            try
                                            {
                                                // The button is read from the field when the click
                                                // happens, not taken from the event. The data sent
                                                // is therefore that of whichever Button the field
                                                // holds at click time.
                                                Button b = (Button)f.get(SigSlotComponent.this);
                                                BroadCaster.broadcast(ui, ss, b.getData());                                                
                                            }
                                            catch (Exception e)
                                            {
                                                log.info("Error in local click, signal:"+ss);
                                                e.printStackTrace();                                        
                                            }
                                        }
                                    }
                                );                
                            };    break;
                            case "addValueChangeListener":
                            {
                                m.invoke(o, new Property.ValueChangeListener() 
                                {
                                    private static final long serialVersionUID = 1L;
                                            
                                    @Override
                                    public void valueChange(Property.ValueChangeEvent event)
                                    {
                                        try
                                        {                                                                                    
                                            // The full ValueChangeEvent is broadcast as the
                                            // message, so receiving slots need a parameter type
                                            // that the event can be cast to.
                                            BroadCaster.broadcast(ui, ss, event);
                                        }
                                        catch (Exception e)
                                        {
                                            log.info("Error in local change, signal:"+ss);
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            };    break;                                        
                        }
        }
        catch (Exception e) {e.printStackTrace();}
        
    };
    
    @Override
    public void receiveBroadcast(final String queue,  final Object message) 
    {
             // The dispatch runs through UI.access, under the UI's session lock, so slots can
             // change components even when the broadcast arrives on another thread.
             UI.getCurrent().access (
                 new Runnable() 
                 {
                     @Override
                     public void run() 
                     {
                         for (
                             Method m: 
                                 SigSlotComponent.this.getClass().getDeclaredMethods()
                             )
                             if (m.isAnnotationPresent(Slot.class))
                             {
                                 Slot s = m.getAnnotation(Slot.class);
                                 // Only slots with some non-Local scope react here; a Local-only
                                 // slot with the same name as the queue is ignored.
                                 if (isSlotGlobal(s))
                                     for (String ss:s.value())
                                         if (ss.equals(queue))
                                             try
                                             {
                                                 BroadCaster.log(
                                                    "<receive queue='"+queue+
                                                     "' message='"+message+
                                                     "' method='"+SigSlotComponent.this.getClass().getCanonicalName()+"."+m.getName()+
                                                     "' />\n");
                                                 
                                                 // The message is cast to the slot's first parameter
                                                 // type. A type mismatch, or a slot with no
                                                 // parameters, throws; the error is logged and the
                                                 // other matching slots are still called.
                                                 m.invoke(SigSlotComponent.this, m.getParameterTypes()[0].cast(message));
                                             }
                                             catch (Exception e)
                                             {
                                                 log.info("Error in receive, signal:"+ss);
                                                 e.printStackTrace();
                                             }
                             };    

                     } 
                 }     
             );
    }
    
    /**
     * Shortcut for the Local scope.
     */
    public void signal(String name, Object val) {signal(SignalScope.Local, name, val);}
    public void signal(SignalScope scope, String name, Object val)
    {
        switch (scope)
        {
            case Local:
                // Matching Local slots are called synchronously, in the unspecified order of
                // getDeclaredMethods, with val cast to each slot's first parameter type. An
                // exception is printed and the loop goes on to the next slot.
                for (
                    Method m: 
                        this.getClass().getDeclaredMethods()
                    )
                    if (m.isAnnotationPresent(Slot.class))
                    {
                        Slot s = m.getAnnotation(Slot.class);
                        for (SignalScope slotScope : s.scope())
                            if (slotScope.equals(SignalScope.Local))
                                for (String slotName : s.value())
                                    if (slotName.equals(name))
                                        try
                                        {
                                            m.invoke(this, m.getParameterTypes()[0].cast(val));
                                        }
                                        catch (Exception e) {e.printStackTrace();}
                    };    
                break;
            case Application: 
                    // Application broadcasts are tied to the current UI, while Deployment passes
                    // null. Any scope other than these three and Local falls through the switch
                    // and does nothing.
                    BroadCaster.broadcast(UI.getCurrent(), name, val);
                break;
            case Deployment : 
                    BroadCaster.broadcast(null, name, val);
                break;
        }
    };
}
