package li.rudin.core.scheduler.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation including the cron job definition attributes.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.PARAMETER })
public @interface Schedule {

	/**
	 * The seconds after the minute of execution
	 * 
	 * @return cron expressions as string
	 */
	public String seconds() default "0";

	/**
	 * The minutes of an hour of execution
	 * @return cron expressions as string
	 */
	public String minutes() default "0";

	/**
	 * The hours of a day of execution
	 * @return cron expressions as string
	 */
	public String hours() default "0";

	/**
	 * The days of a month of execution 
	 * 
	 * @return cron expressions as string
	 */
	public String daysOfMonth() default "*";

	/**
	 * The months of a year of execution 
	 * 
	 * @return cron expressions as string
	 */
	public String months() default "*";

	/**
	 * The days of a week of execution 
	 * 
	 * @return cron expressions as string
	 */
	public String daysOfWeek() default "?";

	/**
	 * The years of execution 
	 * 
	 * @return cron expressions as string
	 */
	public String years() default "*";

}
