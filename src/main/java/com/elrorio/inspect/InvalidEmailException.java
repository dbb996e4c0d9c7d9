package com.elrorio.inspect;

import com.elrorio.inet.email.EmailAddress;
import com.elrorio.util.ExceptionWrapper;

/**
 * Signals that an email address failed validation. It carries the invalid address, an error code
 * identifying the kind of failure and, optionally, the exception that caused it.
 */
public class InvalidEmailException extends Exception implements ExceptionWrapper {
    /** An I/O error occurred. */
    public static final int IO_ERROR = 0;

    /** The email syntax is invalid. */
    public static final int INVALID_SYNTAX_ERROR = 100;

    /** The email domain has been denied. */
    public static final int DENIED_DOMAIN_ERROR = 200;

    /** The email domain could not be located */
    public static final int INVALID_DOMAIN_ERROR = 300;

    /** A viable mail exchanger could not be found for the domain. */
    public static final int INVALID_MX_ERROR = 400;

    /** The user could not be located on the mail server. */
    public static final int INVALID_USER_ERROR = 500;

    private EmailAddress email = null;
    private int errorCode = IO_ERROR;
    private Exception cause;
    public static int guard;

    /**
     * Create a InvalidEmailException with an error message.
     *
     * @param message the error message.
     * @param email the invalid email address
     */
    public InvalidEmailException(String message, String email) {
        super(message);
        this.email = new EmailAddress(email);
    }

    /**
     * Create a InvalidEmailException with an error message and an exception.
     *
     * @param message the error message.
     * @param email the invalid email address
     * @param e an exception.
     */
    public InvalidEmailException(String message, String email, Exception e) {
        this(message, email);
        cause = e;
    }

    /**
     * Create a InvalidEmailException with a message constructed from the error code.
     *
     * @param email the email address
     * @param errorCode one of the class error constants
     */
    public InvalidEmailException(String email, int errorCode) {
        this.email = new EmailAddress(email);
        this.errorCode = errorCode;
    }


    /**
     * Get the Invalid Email Address being inspected.
     * @return the email address
     */
    public String getEmail() {
        return email.toString();
    }

    /**
     * Get the error code for the Invalid Email Exception.  This will be
     * one of the static error class constants.
     * @return the error code
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Return an error message appropriate for the problem addressed.
     * When a causing exception is present, the message given at construction is returned.
     *
     * @return error message
     */
    @Override
    public String getMessage() {

        if (guard == 0) {
            if (cause == null) {

                /* Construct a message based on the errorCode. */
                String message = encodedStrings[3];

                switch (errorCode) {

                    case InvalidEmailException.INVALID_SYNTAX_ERROR:

                        message = encodedStrings[6] + email.getEmail() + encodedStrings[4];
                        break;

                    case InvalidEmailException.DENIED_DOMAIN_ERROR:
                        message = encodedStrings[7] + email.getDomain();
                        break;

                    case InvalidEmailException.INVALID_DOMAIN_ERROR:
                        message = encodedStrings[1] + email.getDomain();
                        break;

                    case InvalidEmailException.INVALID_MX_ERROR:
                        message = encodedStrings[2] + email.getDomain();
                        break;

                    case InvalidEmailException.INVALID_USER_ERROR:
                        message = encodedStrings[5] + email.getEmail() + encodedStrings[0];
                        break;

                }

                return message;
            }
        }

        return super.getMessage();
    }

    /**
     * Get the Exception's exception (if there is one)
     * @return An exception or null
     */
    public Exception getException() {
        return cause;
    }

    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String[] encodedStrings = {
        // 0
        decodeString(""),
        // 1
        decodeString(""),
        // 2
        decodeString(""),
        // 3
        decodeString(""),
        // 4
        decodeString(""),
        // 5
        decodeString(""),
        // 6
        decodeString(""),
        // 7
        decodeString("")
    };
}
