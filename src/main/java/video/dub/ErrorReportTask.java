/*
 * Reports a failure to a Flutter MethodChannel result when run, choosing the error code and
 * details by kind.
 */
package video.dub;

import io.flutter.plugin.common.MethodChannel;

import android.util.Log;

public final class ErrorReportTask implements Runnable {
    public final int kind;
    public final MethodChannel.Result reporter;
    public final Exception error;

    public ErrorReportTask(MethodChannel.Result reporter, Exception error, int kind) {
        this.kind = kind;
        this.reporter = reporter;
        this.error = error;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kinds 0 and 1 send code VIDEODUB with the exception's message, which may be null, and no
        // details; kind 2 and any other value send UNEXPECTED_ERROR with a fixed message and the
        // full stack trace as details.
        switch (this.kind) {
            case 0:
                this.reporter.error("VIDEODUB", this.error.getMessage(), null);
                return;
            case 1:
                this.reporter.error("VIDEODUB", this.error.getMessage(), null);
                return;
            case 2:
                this.reporter.error("UNEXPECTED_ERROR", "Unexpected error", Log.getStackTraceString(this.error));
                return;
            default:
                this.reporter.error("UNEXPECTED_ERROR", "Unexpected error", Log.getStackTraceString(this.error));
                return;
        }
    }
}
