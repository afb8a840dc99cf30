/*
 * Stateless checks on how far a millisecond timestamp lies from the current wall-clock time, plus
 * a cap on delays, all reached through one shared INSTANCE.
 */
package timing;

/**
 * 输入期望的时间长度，来校验对应的时间长度是否已经足够
 */
public final class TimeChecker {
    public static final TimeChecker INSTANCE = new TimeChecker();

    private TimeChecker(){
    }

    public final long capDelay(long delay){
        // Caps at 3000 ms: 5000 becomes 3000, while 2000 and negative values pass through
        // unchanged.
        return Math.min(delay, 3L * 1000);
    }

    public final boolean isWithinOneSecond(long eventTime){
        // The absolute difference lets future timestamps count too. A gap of exactly 1000 ms
        // returns false.
        return Math.abs(System.currentTimeMillis() - eventTime)< 1000;
    }

    public final boolean isWithinThreeSeconds(long eventTime) {
        return Math.abs(System.currentTimeMillis() - eventTime ) < 3000;
    }

    public final boolean isWithinLimit(long eventTime, long limitMillis){
        return Math.abs(System.currentTimeMillis() - eventTime) < limitMillis;
    }

    public final boolean isWithinLimitCopy(long eventTime, long limitMillis){
        return Math.abs(System.currentTimeMillis() - eventTime) < limitMillis;
    }
}
