/*
 * Checks that the extension turns scheduling annotations on application-scoped Runnable beans into
 * Quartz cron triggers on the default scheduler. Each test starts a Weld SE container with
 * discovery off and only its own beans, then reads triggers or run counts. The default scheduler
 * is static and shared across tests, so the @After hook shuts it down after each one. The tests
 * cover running through CDI, cron field order, the scope check, and deployment failure on a bad
 * expression.
 */
package li.rudin.core.scheduler.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.Dependent;
import javax.enterprise.inject.spi.DefinitionException;
import javax.inject.Inject;

import li.rudin.core.scheduler.annotation.EverySecond;
import li.rudin.core.scheduler.annotation.Midnight;
import li.rudin.core.scheduler.annotation.Schedule;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.After;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * Boots a Weld SE container with the extension and only the beans of each test.
 */
public class ScheduleExtensionTest {

	/**
	 * With discovery disabled, only the listed classes become beans, so each test sees just its
	 * own beans.
	 */
	private static WeldContainer start(Class<?>... beans) {
		return new Weld().disableDiscovery().addExtension(new ScheduleExtension()).addBeanClasses(beans).initialize();
	}

	private static String cronOf(Class<?> bean) throws SchedulerException {
		// The trigger is looked up in the default group under the bean's fully qualified class
		// name.
		CronTrigger trigger = (CronTrigger) StdSchedulerFactory.getDefaultScheduler().getTrigger(TriggerKey.triggerKey(bean.getName()));
		return trigger.getCronExpression();
	}

	/** A failed deployment never reaches BeforeShutdown; no test leaves a scheduler behind for the next. */
	@After
	public void shutDownScheduler() throws SchedulerException {
		StdSchedulerFactory.getDefaultScheduler().shutdown();
	}

	@Test
	public void everySecondRunsTheBeanThroughCdiUntilTheContainerStops() throws Exception {
		Scheduler scheduler;
		long started = System.nanoTime();
		try (WeldContainer container = start(Ticker.class, Tally.class)) {
			scheduler = StdSchedulerFactory.getDefaultScheduler();
			Ticker ticker = container.select(Ticker.class).get();
			// Polls every 100 ms for up to 20 seconds until three runs appear, so a slow start
			// does not fail the test.
			long deadline = started + TimeUnit.SECONDS.toNanos(20);
			while (ticker.runs() < 3 && System.nanoTime() < deadline) {
				Thread.sleep(100);
			}
			int runs = ticker.runs();
			long seconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - started);
			assertTrue("runs: " + runs, runs >= 3);
			// At one run per second, runs may not exceed elapsed whole seconds plus two; for
			// example, 3 runs after a truncated 1 s passes (3 ≤ 3), while 5 would mean it fired
			// too often.
			assertTrue(runs + " runs in " + seconds + " s", runs <= seconds + 2);
		}
		// Closing the container must also shut the scheduler down.
		assertTrue(scheduler.isShutdown());
	}

	@Test
	public void scheduleFieldsMakeTheCronExpressionInQuartzOrder() throws Exception {
		try (WeldContainer container = start(Weekly.class, Nightly.class)) {
			// Quartz order is seconds, minutes, hours, day of month, month, day of week, year.
			assertEquals("15 30 4 ? JAN MON 2030-2099", cronOf(Weekly.class));
			assertEquals("0 0 0 * * ? *", cronOf(Nightly.class));
		}
	}

	@Test
	public void beanThatIsNotApplicationScopedIsNotScheduled() throws Exception {
		try (WeldContainer container = start(DependentTicker.class)) {
			// A @Dependent bean gets no trigger, so no group holds any key.
			assertTrue(StdSchedulerFactory.getDefaultScheduler().getTriggerKeys(GroupMatcher.anyTriggerGroup()).isEmpty());
		}
	}

	@Test
	public void badCronExpressionFailsDeploymentBeforeTheSchedulerStarts() throws Exception {
		try {
			start(BadSchedule.class, Nightly.class).close();
			fail("deployment should fail");
		} catch (DefinitionException e) {
			// The message must name the out-of-range seconds value 61.
			assertTrue(e.getMessage(), e.getMessage().contains("61"));
		}
		// Nightly is valid, yet the scheduler never started, so validation runs before the start.
		assertFalse(StdSchedulerFactory.getDefaultScheduler().isStarted());
	}

	/** Counts its runs in an injected object. */
	@ApplicationScoped
	@EverySecond
	public static class Ticker implements Runnable {
		/**
		 * Tally has no scope annotation, so it is a dependent object owned by this Ticker.
		 */
		@Inject
		Tally tally;

		@Override
		public void run() {
			tally.runs.incrementAndGet();
		}

		public int runs() {
			return tally.runs.get();
		}
	}

	public static class Tally {
		/**
		 * The counter is atomic because Quartz runs the job on its own worker threads while the
		 * test thread reads it.
		 */
		final AtomicInteger runs = new AtomicInteger();
	}

	/**
	 * Gives schedule-only beans a run method that does nothing.
	 */
	public abstract static class Idle implements Runnable {
		@Override
		public void run() {
		}
	}

	@ApplicationScoped
	@Schedule(seconds = "15", minutes = "30", hours = "4", daysOfMonth = "?", months = "JAN", daysOfWeek = "MON", years = "2030-2099")
	public static class Weekly extends Idle {
	}

	@ApplicationScoped
	@Midnight
	public static class Nightly extends Idle {
	}

	@Dependent
	@EverySecond
	public static class DependentTicker extends Idle {
	}

	@ApplicationScoped
	@Schedule(seconds = "61")
	public static class BadSchedule extends Idle {
	}
}
