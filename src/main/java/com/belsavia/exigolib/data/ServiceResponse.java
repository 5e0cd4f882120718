package com.belsavia.exigolib.data;

/**
 * The outcome of a service call: whether it succeeded, a message for the user when it did not,
 * and the result object, which callers cast to what the service put there (usually a Map).
 */
public class ServiceResponse {

    private boolean success = false;
    private String message;
    private Object result;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
