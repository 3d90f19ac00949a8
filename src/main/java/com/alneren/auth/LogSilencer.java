/*
 * After plugins start, installs a filter on the JWT bearer token filter's logger. The filter drops
 * INFO records whose message contains one of three routine phrases and lets every other record
 * through.
 */
package com.alneren.auth;

import hudson.init.InitMilestone;
import hudson.init.Initializer;

import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogSilencer {
    // NOTE: using a local variable can result in the logger being reclaimed by GC.
    private static Logger jwtAuthLog;

    @Initializer(after = InitMilestone.PLUGINS_STARTED)
    public static void suppressNoisyLogs() {
        // Drop routine INFO messages from the JWT bearer token filter.
        jwtAuthLog = Logger.getLogger("io.jenkins.plugins.jwt.auth.filter.JwtBearerTokenFilter");
        // setFilter replaces any filter already set on that logger.
        jwtAuthLog.setFilter(new Filter() {
            @Override
            public boolean isLoggable(LogRecord record) {
                if (record.getLevel() == Level.INFO) {
                    // The raw message pattern is matched, not the formatted text; valueOf turns a
                    // null message into "null", which passes.
                    String msg = String.valueOf(record.getMessage());
                    if (msg.contains("JWT signature validation")) {
                        return false;
                    }
                    if (msg.contains("JWT token validated")) {
                        return false;
                    }
                    if (msg.contains("JWT Bearer token authenticated")) {
                        return false;
                    }
                }
                return true;
            }
        });
    }
}
