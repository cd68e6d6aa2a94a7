/*
 * Forwards channel log messages to java.util.logging through TripleStringRecord, mapping the
 * integer level with PhaseKind.toLevel and tagging each record with this channel's InternalLogId.
 */
package app.model;

import java.text.MessageFormat;
import java.util.logging.Level;

import rpc.ChannelLogger;
import rpc.InternalLogId;

public final class JulChannelLogger extends ChannelLogger {

    public InternalLogId logger;

    @Override
    public final void log(int level, String str) {
        InternalLogId internalLogId = this.logger;
        Level julLevel = PhaseKind.toLevel(level);
        if (TripleStringRecord.logger.isLoggable(julLevel)) {
            TripleStringRecord.log(internalLogId, julLevel, str);
        }
    }

    @Override
    public final void logWithArgs(int level, String message, Object... args) {
        InternalLogId internalLogId;
        internalLogId = this.logger;
        Level julLevel = PhaseKind.toLevel(level);
        // Checking isLoggable first skips the MessageFormat work when the mapped level is
        // disabled; placeholders such as {0} are filled from args.
        if (TripleStringRecord.logger.isLoggable(julLevel)) {
            TripleStringRecord.log(internalLogId, julLevel, MessageFormat.format(message, args));
        }
    }
}
