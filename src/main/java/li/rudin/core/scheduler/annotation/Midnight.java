/*
 * Marker annotation relying on all Schedule defaults, which build the cron string 0 0 0 * * ? *,
 * firing daily at midnight.
 */
package li.rudin.core.scheduler.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Schedule
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.PARAMETER })
public @interface Midnight {

}
