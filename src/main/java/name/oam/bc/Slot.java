/*
 * Runtime-retained method marker naming the signals a method receives; its scopes decide between
 * local calls and BroadCaster registration.
 */
package name.oam.bc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Slot("slotname") public void slotmethod(ObjectType data)
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Slot {

	String[] value();
	
	SignalScope[] scope() default SignalScope.Local;

}
