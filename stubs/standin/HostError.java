// Stands in for the business host's error replies: an HTTP status and the {error} text the app shows.
package standin;

public final class HostError extends Exception {
    public final int status;

    public HostError(int status, String message) {
        super(message);
        this.status = status;
    }
}
