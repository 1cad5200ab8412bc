/* Stand-in for the Kakao SDK's ErrorResult, written for this project (the real SDK is not served by any registry here):
 * an error message, given by toString. */
package com.kakao.network;

public class ErrorResult {

    private final String message;

    public ErrorResult(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
