package com.elrorio.inet.terminal;

/**
 * The escape sequence being received, from its ESC on. The second character
 * chooses its type: '[' starts a control sequence (CSI), any other character
 * an escape sequence of two characters, or of three after '(', ')' or '#'.
 */
public class ControlSequence {

    private static final char ESC = 0x1B;

    private final StringBuffer buffer = new StringBuffer();
    private SequenceType type = null;
    private boolean inProgress = false;

    /**
     * Start a new sequence with its ESC.
     */
    public void startNew() {
        // Clears any leftover sequence, so the buffer always starts with this ESC.
        buffer.setLength(0);
        buffer.append(ESC);
        type = null;
        inProgress = true;
    }

    /**
     * Drop the sequence in progress.
     */
    public void reset() {
        buffer.setLength(0);
        type = null;
        inProgress = false;
    }

    /**
     * @return True from the ESC until the sequence is complete or reset.
     */
    public boolean inProgress() {
        return inProgress;
    }

    public void append(char c) {
        buffer.append(c);
        // The character right after ESC fixes the type; later characters never change it.
        if (buffer.length() == 2) {
            type = c == '[' ? CSIType.getInstance() : EscapeType.INSTANCE;
        }
        if (isComplete()) {
            inProgress = false;
        }
    }

    /**
     * False while only ESC is buffered, because no type is set yet.
     */
    public boolean isComplete() {
        return type != null && type.isComplete(buffer);
    }

    public String getCanonicalForm() {
        // Call only after the second character has been appended; before that the type is null.
        return type.getCanonicalForm(buffer);
    }

    public int[] getParameters() {
        return type.getParameters(buffer);
    }

    /*
     * An escape sequence with no parameters, e.g. ESC D or ESC ( 0; the whole
     * sequence is its canonical form.
     */
    private static class EscapeType
        implements SequenceType {

        static final EscapeType INSTANCE = new EscapeType();

        public boolean isComplete(StringBuffer buffer) {
            char second = buffer.charAt(1);
            // For example, ESC D is complete at 2 characters and ESC ( 0 at 3.
            int length = second == '(' || second == ')' || second == '#' ? 3 : 2;
            return buffer.length() >= length;
        }

        public int[] getParameters(StringBuffer buffer) {
            return new int[0];
        }

        public String getCanonicalForm(StringBuffer buffer) {
            return buffer.toString();
        }
    }
}
