package li.rudin.core.scheduler.example;

import java.time.LocalTime;

import javax.enterprise.context.ApplicationScoped;

import li.rudin.core.scheduler.annotation.EverySecond;

/**
 * The example: a bean that the scheduler runs once a second.
 */
@ApplicationScoped
@EverySecond
public class Heartbeat implements Runnable {

	@Override
	public void run() {
		System.out.printf("Heartbeat at %tT%n", LocalTime.now());
	}
}
