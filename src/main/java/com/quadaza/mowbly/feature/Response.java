package com.quadaza.mowbly.feature;

/**
 * What a feature method answers to the page: a code, a result and, on failure, an error.
 */
public class Response {

    private int code = 1;
    private Object result;
    private String error;
    private String errorDescription;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setError(String error, String description) {
        this.error = error;
        this.errorDescription = description;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
