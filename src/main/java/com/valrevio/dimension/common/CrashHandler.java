package com.valrevio.dimension.common;

/**
 * Dumps the log through LogcatDumper, then hands the exception to the handler that was the
 * default when this one was created.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;

    /**
     * A CrashHandler already in place (the activity installs one each time it is created) is
     * skipped, so the log is dumped once.
     */
    public CrashHandler() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        previousHandler = current instanceof CrashHandler ? ((CrashHandler) current).previousHandler : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        new LogcatDumper().run();
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
