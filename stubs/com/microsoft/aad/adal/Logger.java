/*
 * Stand-in for the ADAL sign-in library (com.microsoft.aad.adal), which is not served in a
 * version that fits this tree. Written from the calls in SSOManager and Settings alone; it talks
 * to no identity service.
 */
package com.microsoft.aad.adal;

/**
 * Holds the logging settings the app makes. The stand-in writes no log lines of its own.
 */
public class Logger {

    public interface ILogger {
        void Log(String tag, String message, String additionalMessage, LogLevel logLevel, ADALError errorCode);
    }

    public enum LogLevel {
        Verbose
    }

    private static final Logger INSTANCE = new Logger();

    private ILogger externalLogger;
    private LogLevel logLevel;
    private boolean enablePII;

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void setExternalLogger(ILogger externalLogger) {
        this.externalLogger = externalLogger;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setEnablePII(boolean enablePII) {
        this.enablePII = enablePII;
    }
}
