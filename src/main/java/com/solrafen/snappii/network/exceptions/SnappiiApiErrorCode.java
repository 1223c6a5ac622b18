/*
 * Maps the numeric error codes returned by the Snappii API to named constants; fromInt turns a raw
 * code into its constant.
 */
package com.solrafen.snappii.network.exceptions;

public enum SnappiiApiErrorCode {
    UNKNOWN_ERROR(0),
    ACCOUNT_NOT_ACTIVATED(7),
    USER_IS_PREDEFINED(18),
    MEMBER_ID_NOT_FOUND(19),
    MEMBER_ID_NOT_AVAILABLE(20),
    USER_ID_DISABLED(21),
    APP_IS_DISABLED(22),
    SNAPPII_USER_ALREADY_EXISTS(29),
    USER_EMAIL_IS_INVALID(30),
    PDF_PASSWORD_PROTECTED(31);

    public static final int ERROR_CODE_UNKNOWN_ERROR = 0;

    public final int code;

    SnappiiApiErrorCode(int code) {
        this.code = code;
    }

    /**
     * Scans values() in order. A code that matches no constant, for example 5, falls back to
     * UNKNOWN_ERROR, so the result is never null.
     */
    public static SnappiiApiErrorCode fromInt(int code) {
        for (SnappiiApiErrorCode errorCode : values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }

        return UNKNOWN_ERROR;
    }
}
