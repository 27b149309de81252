// Stand-in for the player SDK's playback error, as the player stand-in reports it.
package com.kaltura.playkit;

public class PKError {
    public enum Severity { Recoverable, Fatal }

    public enum Type { SOURCE_ERROR }

    public final Enum errorType;
    public final Severity severity;
    public final String message;

    public PKError(Enum errorType, Severity severity, String message) {
        this.errorType = errorType;
        this.severity = severity;
        this.message = message;
    }

    public boolean isFatal() {
        return severity == Severity.Fatal;
    }
}
