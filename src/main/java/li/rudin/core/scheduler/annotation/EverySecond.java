/*
 * Marker annotation whose Schedule meta-annotation sets wildcard seconds, minutes and hours, so
 * the job fires every second.
 */
package li.rudin.core.scheduler.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.PARAMETER })
@Schedule(seconds = "*", minutes = "*", hours = "*")
public @interface EverySecond {
}
