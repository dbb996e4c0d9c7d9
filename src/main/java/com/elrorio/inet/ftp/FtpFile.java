package com.elrorio.inet.ftp;

/**
 * One entry of a remote directory listing, as read by an
 * {@link FtpFileParser} or built from a machine listing (MLSD/MLST).
 */
public class FtpFile {

    private String filename;
    /**
     * Kept as the listed text rather than a number. The long constructor stores the decimal form,
     * so 2048 becomes "2048".
     */
    private String filesize;
    private String owner;
    private String group;
    private String permission;
    /**
     * Date and time stay as the listed text and are never parsed here.
     */
    private String date;
    /**
     * Holds either the time of day or the year, as the server listed it.
     */
    private String time;
    private boolean directory;
    private boolean symbolicLink;
    private String linkTarget;
    private int links;
    private String rawLine;
    private boolean yearSet;
    /**
     * Set only by the three-argument constructor and null otherwise.
     */
    private FtpFileParser parser;

    /**
     * Creates an entry with all its fields.
     *
     * @param filename     the file name.
     * @param size         the size in bytes.
     * @param owner        the owner.
     * @param group        the group.
     * @param permission   the permission string.
     * @param date         the date as listed.
     * @param time         the time (or year) as listed.
     * @param directory    <code>true</code> for a directory.
     * @param symbolicLink <code>true</code> for a symbolic link.
     * @param linkTarget   the target of a symbolic link.
     * @param links        the link count.
     * @param rawLine      the listing line.
     * @param yearSet      <code>true</code> if the listed date holds the year.
     */
    public FtpFile(String filename, long size, String owner, String group, String permission, String date,
                   String time, boolean directory, boolean symbolicLink, String linkTarget, int links,
                   String rawLine, boolean yearSet) {
        this.filename = filename;
        this.filesize = Long.toString(size);
        this.owner = owner;
        this.group = group;
        this.permission = permission;
        this.date = date;
        this.time = time;
        this.directory = directory;
        this.symbolicLink = symbolicLink;
        this.linkTarget = linkTarget;
        this.links = links;
        this.rawLine = rawLine;
        this.yearSet = yearSet;
    }

    /**
     * Creates an entry whose other fields the parser sets afterwards.
     *
     * @param filename the file name.
     * @param rawLine  the listing line.
     * @param parser   the parser that read the line.
     */
    public FtpFile(String filename, String rawLine, FtpFileParser parser) {
        // Every other field keeps its default here: the strings stay null, the flags false and
        // links 0, until the parser calls the setters.
        this.filename = filename;
        this.rawLine = rawLine;
        this.parser = parser;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    /**
     * Returns the listing line this entry was read from.
     */
    @Override
    public String toString() {
        // Logging an entry therefore shows the server's own line, or null when none was given.
        return rawLine;
    }
}
