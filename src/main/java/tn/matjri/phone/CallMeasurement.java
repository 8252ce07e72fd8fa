package tn.matjri.phone;

/** Checks whether a logged call lies in the expected time window and has had time to finish. */
final class CallMeasurement {
    /**
     * Duration is 0–86,400s. The call must start within 1s before to 120s after dialing, and
     * before the next attempt.
     */
    static boolean eligible(long dialedAtMs, long nextAttemptAtMs, long callDateMs, long callSeconds, long nowMs) {
        if (callSeconds < 0 || callSeconds > 86_400) return false;
        if (callDateMs < dialedAtMs - 1_000 || callDateMs > dialedAtMs + 120_000) return false;
        if (nextAttemptAtMs > dialedAtMs && callDateMs >= nextAttemptAtMs - 1_000) return false;
        // Example: a 30s call at 10,000ms qualifies from 45,000ms.
        return nowMs >= callDateMs + callSeconds * 1_000 + 5_000;
    }
}
