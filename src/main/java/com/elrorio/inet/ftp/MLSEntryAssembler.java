/*
 * Converts an MLSEntry to a one-line text of name=value facts followed by a space and the
 * pathname, and parses such a line back into a new MLSEntry. storeEntry writes the well-known
 * facts in a fixed order, then the entry's additional facts, using formatDate and
 * formatPermissions for typed values. restoreEntry splits off the pathname at the first space,
 * splits the facts, and dispatches each by case-insensitive name to parseDate, parseType,
 * parsePermissions or a plain setter. Fact names, date patterns and error texts are static
 * constants set once by the static initializer.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.ByteStrings;
import com.elrorio.util.Checks;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * Instances hold no fields; every call builds its own buffers and date formats, so one assembler
 * can serve any number of entries in any order.
 */
public final class MLSEntryAssembler {

    /**
     * Fact names, filled in by the static initializer; restoreEntry matches them ignoring case,
     * while storeEntry writes them exactly as stored.
     */
    private static final String sizeKey;
    private static final String modifyKey;
    private static final String createKey;
    private static final String typeKey;
    private static final String uniqueIdKey;
    private static final String permissionsKey;
    private static final String languageKey;
    private static final String mediaTypeKey;
    private static final String charsetKey;

    /**
     * Permission flags; they must stay compile-time constants because parsePermissions uses them
     * as switch case labels. formatPermissions writes them in the order declared here.
     */
    private static final char appendFlag = 'a';
    private static final char createFlag = 'c';
    private static final char deleteFlag = 'd';
    private static final char enterFlag = 'e';
    private static final char renameFlag = 'f';
    private static final char listFlag = 'l';
    private static final char mkdirFlag = 'm';
    private static final char purgeFlag = 'p';
    private static final char readFlag = 'r';
    private static final char writeFlag = 'w';

    private static final char spaceChar = ' ';
    private static final char equalsChar = '=';

    private static final String emptyString = "";

    /**
     * Date patterns for SimpleDateFormat, always applied in UTC; formatDate picks one per value
     * and parseDate tries millisDateFormat before wholeSecondDateFormat.
     */
    private static final String wholeSecondDateFormat;
    private static final String millisDateFormat;
    /**
     * Two messages: index 0 is passed for a malformed fact, date or type, index 1 when the line
     * has no space after a non-empty facts part.
     */
    private static final String[] errorMessages;

    public MLSEntryAssembler() {
    }

    /**
     * Facts whose getter returns null are left out rather than written empty, so a restored entry
     * gets null for them again. For example an entry with only a size of 42 and pathname "a.txt"
     * yields sizeKey, '=', "42", then " a.txt".
     */
    public String storeEntry(MLSEntry entry) {
        Checks.checkNotNull(entry);

        StringBuffer stringBuffer = new StringBuffer();

        if (entry.getSize() != null)
            appendFact(sizeKey, entry.getSize().toString(), stringBuffer);

        if (entry.getLastModificationDate() != null)
            appendFact(modifyKey, formatDate(entry.getLastModificationDate()), stringBuffer);

        if (entry.getCreationDate() != null)
            appendFact(createKey, formatDate(entry.getCreationDate()), stringBuffer);

        // A type with a non-empty OS name is written as osName=name, so the fact value itself
        // contains '='; restoreEntry keeps it intact because it splits each fact at its first '='
        // only.
        if (entry.getType() != null) {
            MLSEntry.Type type = entry.getType();
            appendFact(typeKey, (type.getOsName().length() > 0 ? type.getOsName() + equalsChar : emptyString) + type.getName(), stringBuffer);
        }

        if (entry.getUniqueId() != null)
            appendFact(uniqueIdKey, entry.getUniqueId(), stringBuffer);

        if (entry.getPermissions() != null) {
            MLSEntry.Permissions permissions = entry.getPermissions();
            appendFact(permissionsKey, formatPermissions(permissions), stringBuffer);
        }

        if (entry.getLanguage() != null)
            appendFact(languageKey, entry.getLanguage(), stringBuffer);

        if (entry.getMediaType() != null)
            appendFact(mediaTypeKey, entry.getMediaType(), stringBuffer);

        if (entry.getCharset() != null)
            appendFact(charsetKey, entry.getCharset(), stringBuffer);

        // Additional facts come after the well-known ones, in the iteration order of the returned
        // map; entries whose value is null are skipped.
        appendFacts(entry.getAdditionalFacts(), stringBuffer);

        // The space is the boundary restoreEntry looks for and is written even when no fact was
        // appended; such a line starts with the space, and restoreEntry rejects it because it
        // needs at least one character before the space.
        stringBuffer.append(spaceChar);
        stringBuffer.append(entry.getPathname());

        return stringBuffer.toString();
    }

    private void appendFact(String factName, String factValue, StringBuffer output) {
        output.append(factName).
                append(equalsChar).
                append(factValue).
                append("");
    }

    private void appendFacts(Map facts, StringBuffer output) {
        // Keys and values are cast to String, so a map holding other types causes a
        // ClassCastException here.
        for (Iterator iterator = facts.keySet().iterator(); iterator.hasNext(); ) {
            String factName = (String) iterator.next();
            String factValue = (String) facts.get(factName);
            if (factValue != null)
                appendFact(factName, factValue, output);
        }
    }

    /**
     * Builds a fresh entry from the pathname; facts absent from the line keep MLSEntry's own
     * defaults.
     */
    public MLSEntry restoreEntry(String input) {
        Checks.checkNotNull(input);

        // Only the first space separates facts from pathname, so the pathname may itself contain
        // spaces: "x=1 my file.txt" gives facts "x=1" and pathname "my file.txt".
        int whitespacePos = input.indexOf(spaceChar);
        // indexOf returns -1 when there is no space and 0 when the line starts with one; both fail
        // this check, so the facts part is never empty past this point.
        Checks.checkGreater(whitespacePos, 0L, errorMessages[1]);
        String facts = input.substring(0, whitespacePos);
        String pathname = input.substring(whitespacePos + 1);

        MLSEntry result = new MLSEntry(pathname);

        String[] keyValuePairs = ByteStrings.split(facts, "", false);

        for (int i = 0; i < keyValuePairs.length; i++) {
            String keyValuePair = keyValuePairs[i];

            // The first '=' splits name from value; position 0 passes the check and gives an empty
            // fact name, while a piece with no '=' (-1) is rejected with errorMessages[0].
            int equalsPos = keyValuePair.indexOf(equalsChar);
            Checks.checkGreaterOrEqual(equalsPos, 0L, errorMessages[0]);

            String factName = keyValuePair.substring(0, equalsPos);
            String factValue = keyValuePair.substring(equalsPos + 1);

            // Names are compared ignoring case; any other name, including an empty one, is kept as
            // an additional fact. A repeated known fact calls its setter again, so its last
            // occurrence wins. new Long throws NumberFormatException for a non-numeric size, and
            // permission letters are lower-cased first so uppercase flags still match.
            if (sizeKey.equalsIgnoreCase(factName))
                result.setSize(new Long(factValue));
            else if (modifyKey.equalsIgnoreCase(factName))
                result.setLastModificationDate(parseDate(factValue));
            else if (createKey.equalsIgnoreCase(factName))
                result.setCreationDate(parseDate(factValue));
            else if (typeKey.equalsIgnoreCase(factName))
                result.setType(parseType(factValue));
            else if (uniqueIdKey.equalsIgnoreCase(factName))
                result.setUniqueId(factValue);
            else if (permissionsKey.equalsIgnoreCase(factName))
                result.setPermissions(parsePermissions(factValue.toLowerCase()));
            else if (languageKey.equalsIgnoreCase(factName))
                result.setLanguage(factValue);
            else if (mediaTypeKey.equalsIgnoreCase(factName))
                result.setMediaType(factValue);
            else if (charsetKey.equalsIgnoreCase(factName))
                result.setCharset(factValue);
            else
                result.setAdditionalFact(factName, factValue);
        }
        return result;
    }

    private String formatDate(Date input) {
        // The remainder picks the pattern: getTime 1500 gives 500 and the millisecond pattern,
        // 2000 gives 0 and the whole-second one. A new SimpleDateFormat is made per call since
        // that class is not thread-safe.
        DateFormat dateFormat = new SimpleDateFormat(input.getTime() % 1000 == 0 ? wholeSecondDateFormat : millisDateFormat);
        // UTC makes the text independent of the JVM default time zone; parseDate uses the same
        // zone, so a written value reads back as the same instant.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(input);
    }

    /**
     * Accepts text in either pattern; a ParseException from the first attempt only leads on to the
     * second.
     */
    private Date parseDate(String input) {
        try {
            // DateFormat.parse(String) need not consume the whole text, so the order of attempts
            // decides which pattern claims a value both could read.
            DateFormat formatWithMillis = new SimpleDateFormat(millisDateFormat);
            formatWithMillis.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formatWithMillis.parse(input);
        } catch (ParseException ignored) {
        }

        try {
            DateFormat formatWithoutMillis = new SimpleDateFormat(wholeSecondDateFormat);
            formatWithoutMillis.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formatWithoutMillis.parse(input);
        } catch (ParseException ignored) {
        }

        // Reached only when neither pattern parses; it reuses the message given for a fact without
        // '='.
        throw new IllegalArgumentException(errorMessages[0]);
    }

    /**
     * The four predefined types are matched by name ignoring case and returned as the shared
     * constants themselves. Any other value must have the osName=name form; text with no '=' is
     * rejected with errorMessages[0].
     */
    private MLSEntry.Type parseType(String input) {
        boolean found =
                MLSEntry.Type.FILE.getName().equalsIgnoreCase(input);
        if (found)
            return MLSEntry.Type.FILE;

        found = MLSEntry.Type.CURRENT_DIRECTORY.getName().equalsIgnoreCase(input);
        if (found)
            return MLSEntry.Type.CURRENT_DIRECTORY;

        found = MLSEntry.Type.PARENT_DIRECTORY.getName().equalsIgnoreCase(input);
        if (found)
            return MLSEntry.Type.PARENT_DIRECTORY;

        found = MLSEntry.Type.DIRECTORY.getName().equalsIgnoreCase(input);
        if (found)
            return MLSEntry.Type.DIRECTORY;

        int equalsPos = input.indexOf(equalsChar);
        Checks.checkGreaterOrEqual(equalsPos, 0L, errorMessages[0]);
        String osName = input.substring(0, equalsPos);
        // Split at the first '=', so "x=y=z" gives OS name "x" and type name "y=z".
        String typeName = input.substring(equalsPos + 1);
        return new MLSEntry.Type(osName, typeName);
    }

    /**
     * Builds the allowed flags in a fixed order, e.g. listing, reading and writing allowed gives
     * "lrw"; with nothing allowed the result is an empty string.
     */
    private String formatPermissions(MLSEntry.Permissions permissions) {
        StringBuffer stringBuffer = new StringBuffer();

        boolean fileAppendAllowed = permissions.isFileAppendingAllowed();
        if (fileAppendAllowed)
            stringBuffer.append(appendFlag);

        boolean fileCreateAllowed = permissions.isFileCreationAllowed();
        if (fileCreateAllowed)
            stringBuffer.append(createFlag);

        boolean fileDeleteAllowed = permissions.isDeletionAllowed();
        if (fileDeleteAllowed)
            stringBuffer.append(deleteFlag);

        boolean enterDirAllowed = permissions.isDirectoryEnteringAllowed();
        if (enterDirAllowed)
            stringBuffer.append(enterFlag);

        boolean renameAllowed = permissions.isRenamingAllowed();
        if (renameAllowed)
            stringBuffer.append(renameFlag);

        boolean listAllowed = permissions.isListingAllowed();
        if (listAllowed)
            stringBuffer.append(listFlag);

        boolean mkdirAllowed = permissions.isDirectoryCreationAllowed();
        if (mkdirAllowed)
            stringBuffer.append(mkdirFlag);

        boolean purgeAllowed = permissions.isDirectoryPurgingAllowed();
        if (purgeAllowed)
            stringBuffer.append(purgeFlag);

        boolean readAllowed = permissions.isFileReadingAllowed();
        if (readAllowed)
            stringBuffer.append(readFlag);

        boolean writeAllowed = permissions.isFileWritingAllowed();
        if (writeAllowed)
            stringBuffer.append(writeFlag);

        return stringBuffer.toString();
    }

    /**
     * Each character is handled on its own, so order and repeats don't matter ("wr", "rw" and
     * "rrw" give the same result), and characters matching no flag are ignored. Flags not present
     * keep whatever value the Permissions constructor sets.
     */
    private MLSEntry.Permissions parsePermissions(String string) {
        MLSEntry.Permissions result = new MLSEntry.Permissions();

        int length = string.length();

        for (int i = 0; i < length; i++) {
            char flag = string.charAt(i);

            switch (flag) {
                case appendFlag:
                    result.setFileAppendingAllowed(true);
                    break;
                case createFlag:
                    result.setFileCreationAllowed(true);
                    break;
                case deleteFlag:
                    result.setDeletionAllowed(true);
                    break;
                case enterFlag:
                    result.setDirectoryEnteringAllowed(true);
                    break;
                case renameFlag:
                    result.setRenamingAllowed(true);
                    break;
                case listFlag:
                    result.setListingAllowed(true);
                    break;
                case mkdirFlag:
                    result.setDirectoryCreationAllowed(true);
                    break;
                case purgeFlag:
                    result.setDirectoryPurgingAllowed(true);
                    break;
                case readFlag:
                    result.setFileReadingAllowed(true);
                    break;
                case writeFlag:
                    result.setFileWritingAllowed(true);
                    break;
            }
        }

        return result;
    }

    // Decodes the fact names, date formats and messages with a repeating XOR key.
    static {
        // Each constant below comes from the same loop: character i is XORed with key byte i % 5,
        // and the result is interned so equal strings share one instance.
        java.lang.String encoded = "";
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        for (int i = 0; i < (length = length); i++) {
            char ch = chars[i];
            chars[i] = (char) (ch ^ new byte[]{73, 31, 65, 57, 5}[i % 5]);
        }
        sizeKey = new java.lang.String(chars).intern();
        encoded = "";
        chars = encoded.toCharArray();
        length = chars.length;
        for (int i = 0; i < (length = length); i++) {
            char ch = chars[i];
            chars[i] = (char) (ch ^ new byte[]{73, 31, 65, 57, 5}[i % 5]);
        }
        modifyKey = new java.lang.String(chars).intern();
        encoded = "";
        chars = encoded.toCharArray();
        length = chars.length;
        for (int i = 0; i < (length = length); i++) {
            char ch = chars[i];
            chars[i] = (char) (ch ^ new byte[]{73, 31, 65, 57, 5}[i % 5]);
        }
        createKey = new java.lang.String(chars).intern();
        encoded = "";
        chars = encoded.toCharArray();
        length = chars.length;
        for (int i = 0; i < (length = length); i++) {
            char ch = chars[i];
            chars[i] = (char) (ch ^ new byte[]{73, 31, 65, 57, 5}[i % 5]);
        }
        typeKey = new java.lang.String(chars).intern();
        encoded = "";
        chars = encoded.toCharArray();
        length = chars.length;
        for (int i = 0; i < (length = length); i++) {
            char ch = chars[i];
            chars[i] = (char) (ch ^ new byte[]{73, 31, 65, 57, 5}[i % 5]);
        }
        uniqueIdKey = new java.lang.String(chars).intern();
        encoded = "";
        chars = encoded.toCharArray();
        length = chars.length;
        for (int i = 0; i < (length = length); i++) {
            char ch = chars[i];
            chars[i] = (char) (ch ^ new byte[]{73, 31, 65, 57, 5}[i % 5]);
        }
        permissionsKey = new java.lang.String(chars).intern();
        encoded = "";
        chars = encoded.toCharArray();
        length = chars.length;
        for (int i = 0; i < (length = length); i++) {
            char ch = chars[i];
            chars[i] = (char) (ch ^ new byte[]{73, 31, 65, 57, 5}[i % 5]);
        }
        languageKey = new java.lang.String(chars).intern();
        encoded = "";
        chars = encoded.toCharArray();
        length = chars.length;
        for (int i = 0; i < (length = length); i++) {
            char ch = chars[i];
            chars[i] = (char) (ch ^ new byte[]{73, 31, 65, 57, 5}[i % 5]);
        }
        mediaTypeKey = new java.lang.String(chars).intern();
        encoded = "";
        chars = encoded.toCharArray();
        length = chars.length;
        for (int i = 0; i < (length = length); i++) {
            char ch = chars[i];
            chars[i] = (char) (ch ^ new byte[]{73, 31, 65, 57, 5}[i % 5]);
        }
        charsetKey = new java.lang.String(chars).intern();
        encoded = "";
        chars = encoded.toCharArray();
        length = chars.length;
        for (int i = 0; i < (length = length); i++) {
            char ch = chars[i];
            chars[i] = (char) (ch ^ new byte[]{73, 31, 65, 57, 5}[i % 5]);
        }
        wholeSecondDateFormat = new java.lang.String(chars).intern();
        encoded = "";
        chars = encoded.toCharArray();
        length = chars.length;
        for (int i = 0; i < (length = length); i++) {
            char ch = chars[i];
            chars[i] = (char) (ch ^ new byte[]{73, 31, 65, 57, 5}[i % 5]);
        }
        millisDateFormat = new java.lang.String(chars).intern();
        // Exactly two messages; restoreEntry, parseDate and parseType read index 0, and only
        // restoreEntry reads index 1.
        java.lang.String[] messages = new java.lang.String[2];
        encoded = "";
        chars = encoded.toCharArray();
        length = chars.length;
        for (int i = 0; i < (length = length); i++) {
            char ch = chars[i];
            chars[i] = (char) (ch ^ new byte[]{73, 31, 65, 57, 5}[i % 5]);
        }
        messages[0] = new java.lang.String(chars).intern();
        encoded = "";
        chars = encoded.toCharArray();
        length = chars.length;
        for (int i = 0; i < (length = length); i++) {
            char ch = chars[i];
            chars[i] = (char) (ch ^ new byte[]{73, 31, 65, 57, 5}[i % 5]);
        }
        messages[1] = new java.lang.String(chars).intern();
        // The array reaches the final field only after both entries are filled.
        errorMessages = messages;
    }
}
