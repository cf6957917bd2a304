package video.dub;

import R4.i_2;

import android.util.Log;

/**
 * Kinds 0 and 1 report under "VIDEODUB" with only the message, which may be null. Every other kind
 * reports "UNEXPECTED_ERROR" and passes the stack trace as details.
 */
public final class ErrorReportTask implements Runnable {
    public final int kind;
    public final i_2 reporter;
    public final Exception error;

    public ErrorReportTask(i_2 reporter, Exception error, int kind) {
        this.kind = kind;
        this.reporter = reporter;
        this.error = error;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.reporter.b("VIDEODUB", this.error.getMessage(), null);
                return;
            case 1:
                this.reporter.b("VIDEODUB", this.error.getMessage(), null);
                return;
            case 2:
                this.reporter.b("UNEXPECTED_ERROR", "Unexpected error", Log.getStackTraceString(this.error));
                return;
            default:
                this.reporter.b("UNEXPECTED_ERROR", "Unexpected error", Log.getStackTraceString(this.error));
                return;
        }
    }
}
