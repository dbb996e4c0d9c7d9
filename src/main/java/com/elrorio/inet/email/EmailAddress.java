package com.elrorio.inet.email;

/**
 * One email address with an optional display name, parsed from one of the forms
 * <code>user@domain</code>, <code>Name &lt;user@domain&gt;</code>,
 * <code>"Name" &lt;user@domain&gt;</code> and <code>user@domain (Name)</code>.
 */
public class EmailAddress {

    private final String address;
    private String email;
    private String name;

    /**
     * Parses one address.
     *
     * @param address the address text
     */
    public EmailAddress(String address) {
        this.address = address.trim();
        // The last '<' is used, and '>' is searched after it, so a '<' inside the name does not
        // split it. Example: "A <b> <c@d>" gives email c@d and name "A <b>".
        int open = this.address.lastIndexOf('<');
        int close = this.address.indexOf('>', open + 1);
        int commentOpen = this.address.indexOf('(');
        int commentClose = this.address.lastIndexOf(')');
        if (open >= 0 && close > open) {
            email = this.address.substring(open + 1, close).trim();
            name = unquote(this.address.substring(0, open).trim());
        } else if (commentOpen >= 0 && commentClose > commentOpen) {
            email = (this.address.substring(0, commentOpen) + this.address.substring(commentClose + 1)).trim();
            name = this.address.substring(commentOpen + 1, commentClose).trim();
        } else {
            // Neither form applies: the trimmed text is the address, and the name stays null.
            email = this.address;
        }
        // An empty name, as in "<a@b>", becomes null.
        if (name != null && name.length() == 0) {
            name = null;
        }
    }

    private static String unquote(String s) {
        // Quotes are removed only when both ends are quotes. Inner characters are kept as they
        // are.
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * @return the address itself (<code>user@domain</code>)
     */
    public String getEmail() {
        return email;
    }

    /**
     * @return the display name, null when there is none
     */
    public String getName() {
        return name;
    }

    /**
     * @return the part after the last '@', null when the address has no '@'
     */
    public String getDomain() {
        int at = email.lastIndexOf('@');
        return at < 0 ? null : email.substring(at + 1);
    }

    /**
     * @return the address as it was given
     */
    @Override
    public String toString() {
        return address;
    }
}
