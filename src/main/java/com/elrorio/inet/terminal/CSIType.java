package com.elrorio.inet.terminal;

import java.util.StringTokenizer;

/**
 * Implementation of the Control Sequence Introducer character sequence.
 */
public class CSIType
    implements SequenceType {

    private static final String EMPTY = "".intern();

    /*
     * Singleton implementation of this class
     */
    private static final CSIType INSTANCE = new CSIType();


    public static CSIType getInstance() {
        return INSTANCE;
    }

    private CSIType() {
    }


    /*
     * The parameter delimiter string.
     */
    private String parameterDelimiter = EMPTY;

    private static final String tooShortMessage = "".intern();

    /**
     * @return True if the sequence is complete.
     */
    public boolean isComplete(StringBuffer buffer) {
        return Character.isLetter(buffer.charAt(buffer.length() - 1));
    }


    /**
     * Extract the parameter numbers from the sequence.
     */
    public int[] getParameters(StringBuffer buffer) {
        int mode = Terminal.mode;
        validateLength(buffer);
        String str = buffer.substring(2, buffer.length() - 1);
        int nTokens = str.length();
        if (mode == 0) {
            if (nTokens == 0) {
                return new int[0];
            }
            nTokens = Character.isDigit(str.charAt(0)) ? 1 : 0;
        }
        if (nTokens == 0) {
            // drop a leading non-digit character
            str = str.substring(1, str.length());
        }
        StringTokenizer tokenizer = new StringTokenizer(str,
            parameterDelimiter);
        nTokens = tokenizer.countTokens();
        if (mode == 0 && nTokens == 0) {
            // a marker without numbers, e.g. ESC [ ? h, has no parameters
            return new int[0];
        }
        int pars[] = new int[nTokens];
        for (int i = 0; tokenizer.hasMoreTokens() && mode == 0; ) {
            pars[i++] = Integer.parseInt(tokenizer.nextToken());
        }
        return pars;
    }

    public String getCanonicalForm(StringBuffer buffer) {
        validateLength(buffer);
        String str = buffer.substring(0, 2);
        return str + buffer.charAt(buffer.length() - 1);
    }

    /**
     * Set the parameter delimiter string.
     */
    public void setParameterDelim(String delimiter) {
        if (delimiter == null) {
            throw new NullPointerException();
        }
        else {
            parameterDelimiter = delimiter;
            return;
        }
    }

    private void validateLength(StringBuffer buffer) {
        if (buffer.length() < 3) {
            throw new IllegalArgumentException(tooShortMessage);
        }
    }

}
