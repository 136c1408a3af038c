package com.obvafen.client.remoting.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Common part of a full server response: the status "s" (absent means 0, OK) and the optional
 * "errorDescription".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AbstractResponse {

    /**
     * Non-zero values of "s", as RESTClient reads them.
     */
    public enum StatusCodes {
        GENERIC_ERROR(1), MALFORMED_REQUEST_ERROR(2), AUTHENTICATION_ERROR(3), CALL_PHASED_OUT(4), PRIOR_ACTION_REQUIRED(5);

        private final int code;

        StatusCodes(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private int status;
    private String errorDescription;

    @JsonProperty("s")
    public int getStatus() {
        return status;
    }

    @JsonProperty("s")
    public void setStatus(int status) {
        this.status = status;
    }

    @JsonProperty("errorDescription")
    public String getErrorDescription() {
        return errorDescription;
    }

    @JsonProperty("errorDescription")
    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}
