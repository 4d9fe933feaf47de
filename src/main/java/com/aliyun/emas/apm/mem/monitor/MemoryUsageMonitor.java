package com.aliyun.emas.apm.mem.monitor;

/**
 * The Java heap usage of this process, sampled by update: the last sample and the one before.
 */
public class MemoryUsageMonitor {
    private static final MemoryUsageMonitor instance = new MemoryUsageMonitor();

    private volatile Usage usage;
    private volatile Usage previous;

    public static MemoryUsageMonitor getInstance() {
        return instance;
    }

    public void update() {
        Runtime runtime = Runtime.getRuntime();
        previous = usage;
        usage = new Usage((float) (runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory());
    }

    /**
     * Null before the first update.
     */
    public Usage getUsage() {
        return usage;
    }

    /**
     * Null before the second update.
     */
    public Usage getPrevious() {
        return previous;
    }

    public static class Usage {
        private final float ratio;

        Usage(float ratio) {
            this.ratio = ratio;
        }

        /**
         * Used share of the maximum Java heap, 0 to 1.
         */
        public float getRatio() {
            return ratio;
        }
    }
}
