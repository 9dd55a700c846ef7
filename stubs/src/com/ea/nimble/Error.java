// Stand-in for EA Nimble's error type (com.ea.nimble.Error), not served here: an exception with a
// numeric code.
package com.ea.nimble;

public class Error extends Exception {

    private final int code;

    public Error(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
