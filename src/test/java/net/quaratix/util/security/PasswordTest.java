/*
 * Checks that Password objects built from the same text, four threads at once, all equal one built
 * beforehand: 4 × 2000 = 8000 comparisons in all.
 */
package net.quaratix.util.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class PasswordTest {

	@Test
	void passwordsMadeAtOnceInSeveralThreadsMatch() throws Exception {
		Password expected = new Password("secret");
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Integer>> wrong = new ArrayList<>();
		for (int t = 0; t < 4; t++) {
			wrong.add(pool.submit(() -> {
				int n = 0;
				for (int i = 0; i < 2000; i++) if (!expected.equals(new Password("secret"))) n++;
				return n;
			}));
		}
		int n = 0;
		// Sums each thread's mismatch count; get also rethrows any exception from a pool thread,
		// wrapped in ExecutionException.
		for (Future<Integer> f : wrong) n += f.get();
		pool.shutdown();
		assertEquals(0, n);
	}
}
