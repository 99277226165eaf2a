/*
 * Checks that a Worker whose handle throws for one task still counts that task as done and handles
 * the next one.
 */
package net.quaratix.util.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class WorkerTest {

	@Test
	void taskWhoseHandlerThrowsIsDoneAndTheWorkerGoesOn() {
		Company company = new Company();
		List<String> handled = Collections.synchronizedList(new ArrayList<>());
		company.employ(new Worker("worker") {
			@Override
			protected void handle(Task task) {
				if (task.toString().equals("bad")) throw new IllegalStateException("bad task");
				handled.add(task.toString());
			}
		});
		company.assign(new Task("bad") {});
		company.assign(new Task("good") {});
		// Runs the wait in another thread and fails after 10 seconds, so a task left unfinished
		// fails the test instead of hanging it.
		assertTimeoutPreemptively(Duration.ofSeconds(10), company::waitUntilTaskCompletion);
		assertEquals(List.of("good"), handled);
		company.quit();
	}
}
