package ifs.fnd.connect.impl;

import ifs.fnd.log.Logger;
import ifs.fnd.service.IfsProperties;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manager for errors in timers. It manages a
 * cache map of the error contexts. It will create a TimerContext if an error
 * occurs and remove the context when the error recovers, hence no context means
 * success. For each consecutive error it will increase the delay until action
 * is taken to try the timer again.
 *
 */
public final class TimerErrorManager {

   /**
     * Holds the configuration constants in an object.
     */
    private static final class DelayConfig {
        final int minDelay;   // minimum delay in ms - default is 5 seconds
        final int maxDelay;   // maximum delay in ms - will not increase after
                              //                       this value
        final int maxStopDelay;  // maximum delay in ms for the Reader timer to
                                 // stop. The default is rather high (1 hour)
        final double factor;  // the factor the delay will increase for each
                              // consecutive error

        DelayConfig(boolean isStoppable) {
            IfsProperties p = IfsProperties.getSnapshot();
            final int min = p.getProperty("fnd.timerDelayOnError.min", 5000);
            final int max = p.getProperty("fnd.timerDelayOnError.max", 60000);
            final int stop = p.getProperty("fnd.timerDelayOnError.stop", 3600000);
            final int minimize = p.getProperty("fnd.timerDelayOnError.minimize", 600000);
            final int pct = p.getProperty("fnd.timerDelayOnError.pctIncrease", 50);

            this.minDelay = min;
            // Reader timers (names starting "READER:") grow up to the minimize value (default
            // 600000 ms); other timers cap at max (default 60000 ms).
            this.maxDelay = isStoppable ? minimize : max;
            this.maxStopDelay = stop;
            // A pctIncrease of 50 gives a factor of 1.5; 0 keeps the delay at minDelay.
            this.factor = 1.0 + pct / 100.0;
        }

        @Override
        public String toString() {
            return "TimerConfig{"
                  + "minDelay=" + minDelay
                  + ", maxDelay=" + maxDelay
                  + ", factor=" + factor
                  + "}";
        }
    }

    /**
     * The context associated to a Timer object
     */
    private static final class TimerContext {
        private final String timerName;
        private final boolean isStoppable;
        private Exception error;    // the last "fatal error"
        private long timestamp;     // the time stamp when the error ocurred
        private int delay;          // the current delay in ms
        private int stopDelay;      // The current stop delay in ms
        private int count;          // error count - number of consecutive
                                    // errors in this timer

        TimerContext(String timerName) {
            this.timerName = timerName;
            isStoppable = timerName.startsWith("READER:");
        }

        private long now() {
            return System.currentTimeMillis();
        }

        void error(Exception e, Logger log) {
            // Properties are read again on every error, so changed settings apply from the next
            // error on.
            DelayConfig config = new DelayConfig(isStoppable);
            error = e;
            timestamp = now();
            if (count == 0)  {
                count = 1;
                delay = config.minDelay;
                // The stop delay starts at minDelay and then grows on its own up to maxStopDelay.
                stopDelay = config.minDelay;
            }
            else {
                count++;
                // With defaults the delay goes 5000, 7500, 11250, 16875, and so on, capped at
                // 60000; the cast truncates fractions.
                delay = Math.min(config.maxDelay, (int)(delay * config.factor));
                stopDelay = Math.min(config.maxStopDelay, (int)(stopDelay * config.factor));
            }
            if (log.info)
                log.info("Fatal error in timer [&1] count=&2 delay=&3 ",
                         timerName, count, delay);
        }

        int getDelay() {
            return delay;
        }
        
        int getStopDelay() {
            return stopDelay;
        }

        int getCount() {
            return count;
        }

        boolean skipExecution() {
            // A timer with no errors never skips; otherwise it skips until delay ms have passed
            // since the last error.
            return count == 0 ? false : (now() < timestamp + delay);
        }

        boolean isStoppable() {
            return isStoppable;
        }
        
        @Override
        public String toString() {
            return "TimerContext{"
                   + "timerName=" + timerName
                   + ", isStoppable=" + isStoppable
                   + ", error=" + error
                   + ", timestamp=" + timestamp
                   + ", delay=" + delay
                   + ", count=" + count
                   + "}";
        }
    }
    
    // The singleton pattern
    private static final TimerErrorManager SINGLETON = new TimerErrorManager();
    public static TimerErrorManager getInstance() {
        return SINGLETON;
    }
    
    private TimerErrorManager(){}

    // The context map. For no-errors there is no context.
    private final Map<String, TimerContext> map = new ConcurrentHashMap<>();
    
    private TimerContext findTimerContext(String timerName) {
        return map.get(timerName);
    }

    private TimerContext getTimerContext(String timerName) {
        TimerContext ctx = findTimerContext(timerName);
        if (ctx == null)
            map.put(timerName, ctx = new TimerContext(timerName));
        return ctx;
    }
    
    public void error(String timerName, Exception e, Logger log) {
        getTimerContext(timerName).error(e, log);
    }
    
    public long getDelay(String timerName) {
        TimerContext ctx = findTimerContext(timerName);
        return ctx == null ? 0 : ctx.getDelay();
    }
    
    public long getErrorCount(String timerName) {
        TimerContext ctx = findTimerContext(timerName);
        return ctx == null ? 0 : ctx.getCount();
    }

    public boolean skipExecution(String timerName) {
        TimerContext ctx = findTimerContext(timerName);
        return ctx == null ? false : ctx.skipExecution();
    }

    /**
     * Removing the context resets count and delay, so the next error starts again at minDelay.
     */
    public void success(String timerName) {
        map.remove(timerName);
    }
    
    public Set<String> getTimersToStop() {
        Set<String> set = new HashSet<>();
        if (map.size() > 0) {
            // isStoppable=true is passed, so maxDelay here is the minimize value, not max.
            DelayConfig config = new DelayConfig(true);
            for (TimerContext timer : map.values())
                if (timer.isStoppable() && timer.getDelay() >= config.maxDelay)
                    set.add(timer.timerName);
        }
        return set;
    }
    
    public boolean isTimerToReduceLogs(String timerName) {
        if (map.size() > 0) {
            DelayConfig config = new DelayConfig(true);
            if (map.containsKey(timerName)) {
                TimerContext timer = map.get(timerName);
                return timer.isStoppable() && timer.getDelay() >= config.maxDelay;
            }
        }
        return false;
    }
    
    public boolean isTimerToStopLogs(String timerName) {
        if (map.size() > 0) {
            DelayConfig config = new DelayConfig(true);
            if (map.containsKey(timerName)) {
                TimerContext timer = map.get(timerName);
                // With defaults stopDelay reaches 3600000 ms on about the 18th consecutive error,
                // later than the reduce-logs point.
                return timer.isStoppable() && timer.getStopDelay() >= config.maxStopDelay;
            }
        }
        return false;
    }
}
