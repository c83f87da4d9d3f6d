/*
 * Quartz job that reads a class name from its job data map, resolves it to a Runnable type and
 * runs the CDI-managed instance of that type.
 */
package li.rudin.core.scheduler.extension;

import javax.enterprise.inject.spi.CDI;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz job that looks up a scheduled bean through CDI and runs it
 */
public class CDIJob implements Job {
    /**
     * Job data key under which ScheduleExtension stores the bean class name.
     */
    public static final String JOB_MAP_CLASS_NAME = "className";
    private static final Logger logger = LoggerFactory.getLogger(CDIJob.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        String className = context.getJobDetail().getJobDataMap().getString(JOB_MAP_CLASS_NAME);
        try {
            // asSubclass throws ClassCastException, which is not caught here, when the named class
            // is not a Runnable.
            Class<? extends Runnable> type = Class.forName(className).asSubclass(Runnable.class);
            CDI.current().select(type).get().run();
        } catch (ClassNotFoundException e) {
            logger.error("execute", e);
            throw new JobExecutionException(e);
        }
    }
}
