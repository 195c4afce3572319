/*
 * Runtime-retained field marker naming the signals a component field emits and the scopes they go
 * to.
 */
package name.oam.bc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Signal("signalname")
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Signal {

	String[] value();
	
	SignalScope[] scope() default SignalScope.Local;

}
