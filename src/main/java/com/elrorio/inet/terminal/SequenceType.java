package com.elrorio.inet.terminal;

/**
 * A kind of escape sequence: tells when a sequence is complete, and its
 * canonical form and parameters.
 */
public interface SequenceType {

    /**
     * @return True if the sequence is complete.
     */
    boolean isComplete(StringBuffer buffer);

    /**
     * Extract the parameter numbers from the sequence.
     */
    int[] getParameters(StringBuffer buffer);

    /**
     * @return The form of the sequence that identifies its command.
     */
    String getCanonicalForm(StringBuffer buffer);
}
