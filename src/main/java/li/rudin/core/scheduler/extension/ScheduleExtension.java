package li.rudin.core.scheduler.extension;

import java.lang.annotation.Annotation;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;
import javax.enterprise.inject.spi.AfterDeploymentValidation;
import javax.enterprise.inject.spi.Annotated;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeforeBeanDiscovery;
import javax.enterprise.inject.spi.BeforeShutdown;
import javax.enterprise.inject.spi.Extension;
import javax.enterprise.inject.spi.ProcessBean;

import li.rudin.core.scheduler.annotation.Schedule;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CDI Extension that collects application scoped beans that are annotated with <code>@Schedule</code> (directly or through a meta-annotation) and schedules them based on the attached cron
 * expression. It initializes, starts and stops a scheduler for cron jobs.
 */
public class ScheduleExtension implements Extension {

	private Scheduler scheduler;

	private static final Logger logger = LoggerFactory.getLogger(ScheduleExtension.class);

	/**
	 * Lifecycle method from CDI. Will be called before the bean discovery phase. Initialization of a default quartz scheduler.
	 * 
	 * @param event Lifecycle parameter before the bean discovery phase
	 */
	public void init(@Observes BeforeBeanDiscovery event) {
		try {
			// Created before discovery so collect() can add jobs as each bean is processed.
			scheduler = StdSchedulerFactory.getDefaultScheduler();
		} catch (SchedulerException e) {
			throw new IllegalArgumentException(e);
		}

	}

	/**
	 * Calls the quartz scheduler to add compiled cron job to the scheduler.
	 *
	 * @param scheduleAnnotation The Schedule Annotation with extracted parts
	 * @param bean The bean to schedule
	 *
	 */
	private void scheduleCronJob(Schedule scheduleAnnotation, Bean<?> bean) throws SchedulerException {
		// Fields follow Quartz cron order from seconds to years; for example, EverySecond gives
		// "* * * * * ? *".
		String cronString = scheduleAnnotation.seconds() + " " + scheduleAnnotation.minutes() + " " + scheduleAnnotation.hours() + " " + scheduleAnnotation.daysOfMonth() + " "
				+ scheduleAnnotation.months() + " " + scheduleAnnotation.daysOfWeek() + " " + scheduleAnnotation.years();
		JobDetail detail = JobBuilder.newJob(CDIJob.class).usingJobData(CDIJob.JOB_MAP_CLASS_NAME, bean.getBeanClass().getName()).build();
		logger.info("Scheduling job '{}' on '{}'", bean.getBeanClass().getName(), cronString);

		// The trigger identity is the bean class name and must be unique within the scheduler.
		CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity(bean.getBeanClass().getName())
				.withSchedule(CronScheduleBuilder.cronSchedule(cronString)).forJob(detail).build();
		scheduler.scheduleJob(detail, trigger);
	}

	/**
	 * Lifecycle method from CDI. Will be called for each bean found; schedules application scoped beans carrying a @Schedule annotation.
	 * 
	 * @param <T> Bean itself
	 * @param event Lifecycle parameter
	 */
	public <T> void collect(@Observes ProcessBean<T> event) {
		try {
			Annotated annotated = event.getAnnotated();

			// Depth 2 finds @Schedule placed directly or on one meta-annotation, such as @Midnight
			// or @EverySecond.
			Schedule scheduleAnnotation = getScheduleAnnotation(annotated.getAnnotations().toArray(new Annotation[annotated.getAnnotations().size()]), 2);
			// Scheduled beans that are not @ApplicationScoped are skipped.
			if (scheduleAnnotation != null && annotated.isAnnotationPresent(ApplicationScoped.class)) {
				scheduleCronJob(scheduleAnnotation, event.getBean());
			}
		} catch (Exception e) {
			// Any failure, including an invalid cron string, becomes a definition error that fails
			// deployment.
			event.addDefinitionError(e);
		}
	}

	/**
	 * Searches the given annotations and their meta-annotations, up to the given depth, for a Schedule annotation.
	 */
	private Schedule getScheduleAnnotation(Annotation[] annotations, int levels) {
		// The depth limit also ends recursion on self-annotated types like @Retention and
		// @Documented.
		if (levels == 0) {
			return null;
		}
		for (Annotation annotation : annotations) {
			Class<? extends Annotation> type = annotation.annotationType();
			// The first match wins, in the order the annotations are returned.
			if (type == Schedule.class) {
				return (Schedule) annotation;
			}
			Schedule schedule = getScheduleAnnotation(type.getAnnotations(), levels - 1);
			if (schedule != null) {
				return schedule;
			}
		}
		return null;
	}

	/**
	 * Lifecycle method from CDI. Will be called after the bean deployment.
	 * 
	 * @param event Lifecycle parameter after the deployment validation
	 */
	public void start(@Observes AfterDeploymentValidation event) {
		try {
			// Started only after validation, so no job fires before deployment completes.
			scheduler.start();
		} catch (SchedulerException e) {
			event.addDeploymentProblem(e);
		}
	}

	/**
	 * Lifecycle method from CDI. Will be called before the shut down of the container.
	 * 
	 * @param event Lifecycle parameter before the shut down
	 */
	public void stop(@Observes BeforeShutdown event) {
		try {
			scheduler.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
