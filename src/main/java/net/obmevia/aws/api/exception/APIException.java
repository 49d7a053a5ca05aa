/*
 * Carries a failed request's status in a public field beside the message. BaseHelper also uses 999
 * when a reply arrives but cannot be parsed.
 */
package net.obmevia.aws.api.exception;

/**
 * A request that got no XML reply: status is the HTTP status of the reply, or 1000 when the
 * service could not be reached.
 */
public class APIException extends Exception {
    private static final long serialVersionUID = 1L;

    public int status;

    public APIException(int status, String message) {
        super(message);
        this.status = status;
    }
}
