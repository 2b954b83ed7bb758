package eu.quamera.pia.network.model;

import eu.quamera.pia.TerminalRequestError;
import eu.quamera.pia.data.exception.PiaError;

/**
 * The payment backend's answer to posted card data: success, a 3-D Secure step with its page and
 * redirect URLs, or a failure with its error.
 */
public class PostCardDataResponse {

    public enum Status {
        SUCCESS, THREEDSECURE, FAILURE
    }

    private final Status status;
    private final PiaError error;
    private final TerminalRequestError terminalRequestError;
    private final String redirectHtml;
    private final String redirectOkUrl;
    private final String redirectCancelUrl;

    /**
     * @param terminalRequestError one of the Parcelable TerminalRequestError subclasses, or null
     */
    public PostCardDataResponse(Status status, PiaError error, TerminalRequestError terminalRequestError,
                                String redirectHtml, String redirectOkUrl, String redirectCancelUrl) {
        // Nothing checks the fields against the status, so any of them may be null whatever the
        // status is.
        this.status = status;
        this.error = error;
        this.terminalRequestError = terminalRequestError;
        this.redirectHtml = redirectHtml;
        this.redirectOkUrl = redirectOkUrl;
        this.redirectCancelUrl = redirectCancelUrl;
    }

    public Status getStatus() {
        return status;
    }

    public PiaError getError() {
        return error;
    }

    public TerminalRequestError getTerminalRequestError() {
        return terminalRequestError;
    }

    public String getRedirectHtml() {
        return redirectHtml;
    }

    public String getRedirectOkUrl() {
        return redirectOkUrl;
    }

    public String getRedirectCancelUrl() {
        return redirectCancelUrl;
    }

    @Override
    public String toString() {
        // Only the status and the error go into the text, so logging a response leaves out the 3-D
        // Secure page and its URLs.
        return "PostCardDataResponse{" + status + ", " + error + "}";
    }
}
