/*
 * Holds one rejected option and its reason, recorded by processedOptionHasError and printed before
 * exit.
 */
package com.lanmeno.threadopt;

class Error {
    String _option;
    String _errorMessage;

    public Error(String option, String errorMessage) {
        _option = option;
        _errorMessage = errorMessage;
    }

    public String getOption() {
        return _option;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

}
