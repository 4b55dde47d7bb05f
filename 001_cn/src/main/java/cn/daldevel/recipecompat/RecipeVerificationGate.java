/*
 * Holds at most one pending verifier, tied to one connection. defer registers it, and tick, called
 * repeatedly, drops it when the connection changes or verification arrives. Otherwise tick runs it
 * once the bridge is unsupported or 20 seconds have passed. The verifying flag makes defer refuse
 * while a verifier runs.
 */
package cn.daldevel.recipecompat;

public final class RecipeVerificationGate {
	/**
	 * 20 seconds expressed in nanoseconds.
	 */
	static final long TIMEOUT_NANOS = 20_000_000_000L;

	private Object pendingConnection;
	private Runnable pendingVerifier;
	private long pendingAt;
	private boolean verifying;

	/**
	 * Returns false when nothing is deferred: during a running verifier, with no connection, or
	 * with no bridge support. If already verified, it drops any pending verifier and returns true.
	 * Otherwise it replaces any earlier pending verifier with this one.
	 */
	public boolean defer(Object connection, boolean bridgeSupported, boolean verified, long nanoTime, Runnable verifier) {
		if (verifying || connection == null || !bridgeSupported) return false;
		if (verified) {
			clear();
			return true;
		}
		pendingConnection = connection;
		pendingVerifier = verifier;
		pendingAt = nanoTime;
		return true;
	}

	public void tick(Object connection, boolean bridgeSupported, boolean verified, long nanoTime) {
		if (pendingVerifier == null) return;
		// Connections are compared by identity. A new connection or a verified state drops the
		// pending verifier without running it.
		if (connection != pendingConnection || verified) {
			clear();
			return;
		}
		// Keep waiting while the bridge is supported, until the timeout elapses.
		if (bridgeSupported && nanoTime - pendingAt < TIMEOUT_NANOS) return;

		// Clearing before the run means the verifier runs at most once, even if it throws. For
		// example, with pendingAt at 5e9 and nanoTime at 25e9, the difference of 20e9 is not below
		// the timeout, so it runs.
		var verifier = pendingVerifier;
		clear();
		verifying = true;
		try {
			verifier.run();
		} finally {
			verifying = false;
		}
	}

	/**
	 * Leaves the verifying flag as it is, so calling clear during a run does not end it.
	 */
	public void clear() {
		pendingConnection = null;
		pendingVerifier = null;
		pendingAt = 0L;
	}
}
