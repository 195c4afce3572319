package name.oam.bc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Insert
{
/*
 * Insert is used in SigSlotComponent to automatically initialize (insert)
 * a field from the UI-Session attribute named after the field's type
 * if the field had not been initialized before.
 */
    
}
