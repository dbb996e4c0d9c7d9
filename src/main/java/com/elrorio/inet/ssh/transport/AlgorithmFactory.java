/*
 * Keeps named registries of SSH transport algorithms (key exchanges, compressions, ciphers, MACs,
 * host key formats, languages) and a second mapping from SSH key format names to key format names,
 * and turns a name into a ready object on request. Each category pairs a synchronized map or set
 * with a preferred name. The first name added becomes preferred, removing the preferred one falls
 * back to whichever name the hash-ordered key set yields first, and listings move the preferred
 * name to the front. createInitMessage gathers every listing into a key exchange init message. The
 * nested CipherEntry and MacEntry build JCE Cipher and Mac objects through the factory's current
 * provider name, or through the default lookup when that is null.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.transport.compression.Compression;
import com.elrorio.inet.ssh.transport.compression.NullCompression;
import com.elrorio.inet.ssh.transport.compression.zlib.ZlibCompression;
import com.elrorio.inet.ssh.transport.kex.DHKeyExchange;
import com.elrorio.inet.ssh.transport.kex.KeyExchange;
import com.elrorio.inet.ssh.transport.keyformat.DSSKeyFormat;
import com.elrorio.inet.ssh.transport.keyformat.KeyFormat;
import com.elrorio.inet.ssh.transport.keyformat.RSAKeyFormat;
import com.elrorio.inet.ssh.transport.mac.NullMac;
import com.elrorio.inet.ssh.transport.messages.SshMsgKexInit;
import com.elrorio.inet.ssh.types.SshNameList;
import com.elrorio.util.Checks;

import java.lang.reflect.Constructor;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NullCipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AlgorithmFactory {

    /**
     * Key algorithm names, compared after upper-casing, for which initCipher passes no IV; built
     * once when the class loads, and fixed-size as Arrays.asList over an array gives.
     */
    private static final List<String> noIvCiphers;

    static {
        // This block runs before the DEFAULT_ALGORITHM initialiser further down, since static
        // initialisers run in source order, so that field would still be null if read here.
        noIvCiphers = Arrays.asList(
                new String[] { decodeChars(stringToChars("")) });
    }

    /**
     * JCE provider name used for every Cipher and Mac lookup; null means the platform's default
     * provider search. Entries read it when they create objects, so setProvider affects later
     * getCipher and getMac calls, while a cipher's block length is fixed with the provider in
     * force when it was added.
     */
    private String provider;

    /**
     * SSH compression name to implementation class, instantiated anew by each getCompression call.
     */
    private Map compressions;

    private String preferredCompression;

    private Map macs;

    private String preferredMac;

    /**
     * SSH cipher name to a CipherEntry holding the JCE transformation, key length and measured
     * block length.
     */
    private Map ciphers;

    private String preferredCipher;

    /**
     * SSH key exchange name to a class that getKeyExchange builds through a public constructor
     * taking a Transport.
     */
    private Map keyExchanges;

    private String preferredKeyExchange;

    private Map keyFormats;

    private String preferredKeyFormat;

    /**
     * Language tags; neither constructor adds any, so the list stays empty and preferredLanguage
     * null until addLanguage is called.
     */
    private Set languages;

    private String preferredLanguage;

    /**
     * SSH key format name to the name of an entry in keyFormats, resolved in two steps by
     * getSshKeyFormat.
     */
    private Map sshKeyFormats;

    public AlgorithmFactory() {
        this(null);
    }

    public AlgorithmFactory(String provider) {
        super();

        this.provider = provider;

        // Each registry is a synchronized wrapper, so every single call on it, and on its key set
        // view, locks the same wrapper object.
        compressions = Collections.synchronizedMap(new HashMap());
        macs = Collections.synchronizedMap(new HashMap());
        ciphers = Collections.synchronizedMap(new HashMap());
        keyExchanges = Collections.synchronizedMap(new HashMap());
        keyFormats = Collections.synchronizedMap(new HashMap());
        languages = Collections.synchronizedSet(new HashSet());
        sshKeyFormats = Collections.synchronizedMap(new HashMap());

        // Registration order matters here: with every preferred field still null, the first add in
        // each category makes that name the preferred one.
        addKeyExchange(decodeChars(stringToChars("")), DHKeyExchange.class);

        addCompression(decodeChars(stringToChars("")), NullCompression.class);
        addCompression(decodeChars(stringToChars("")), ZlibCompression.class);

        // Building each CipherEntry instantiates its JCE cipher to read the block length, so a
        // transformation the platform lacks makes construction fail with IllegalArgumentException.
        addCipher(decodeChars(stringToChars("")), decodeChars(stringToChars("")), 16);
        addCipher(decodeChars(stringToChars("")), decodeChars(stringToChars("")), 24);
        addCipher(decodeChars(stringToChars("")), DEFAULT_ALGORITHM, 0);

        addMac(decodeChars(stringToChars("")), decodeChars(stringToChars("")), 16);
        addMac(decodeChars(stringToChars("")), decodeChars(stringToChars("")), 20);
        addMac(decodeChars(stringToChars("")), DEFAULT_ALGORITHM, 0);

        addKeyFormat(decodeChars(stringToChars("")), RSAKeyFormat.class);
        addKeyFormat(decodeChars(stringToChars("")), DSSKeyFormat.class);
        addSshKeyFormat(decodeChars(stringToChars("")), decodeChars(stringToChars("")));
        addSshKeyFormat(decodeChars(stringToChars("")), decodeChars(stringToChars("")));
    }

    /**
     * Same setup as the provider constructor, except that provider is null and the cipher registry
     * holds only the caller's cipher, which therefore becomes the preferred cipher.
     */
    public AlgorithmFactory(String name, String javaAlgorithm, int keyLength) {
        super();

        provider = null;

        compressions = Collections.synchronizedMap(new HashMap());
        macs = Collections.synchronizedMap(new HashMap());
        ciphers = Collections.synchronizedMap(new HashMap());
        keyExchanges = Collections.synchronizedMap(new HashMap());
        keyFormats = Collections.synchronizedMap(new HashMap());
        languages = Collections.synchronizedSet(new HashSet());
        sshKeyFormats = Collections.synchronizedMap(new HashMap());

        addKeyExchange(decodeChars(stringToChars("")), DHKeyExchange.class);

        addCompression(decodeChars(stringToChars("")), NullCompression.class);
        addCompression(decodeChars(stringToChars("")), ZlibCompression.class);

        addCipher(name, javaAlgorithm, keyLength);

        addMac(decodeChars(stringToChars("")), decodeChars(stringToChars("")), 16);
        addMac(decodeChars(stringToChars("")), decodeChars(stringToChars("")), 20);
        addMac(decodeChars(stringToChars("")), DEFAULT_ALGORITHM, 0);

        addKeyFormat(decodeChars(stringToChars("")), RSAKeyFormat.class);
        addKeyFormat(decodeChars(stringToChars("")), DSSKeyFormat.class);
        addSshKeyFormat(decodeChars(stringToChars("")), decodeChars(stringToChars("")));
        addSshKeyFormat(decodeChars(stringToChars("")), decodeChars(stringToChars("")));
    }

    /**
     * An existing entry under the same name is replaced, with a block length freshly read from the
     * JCE cipher, and the preferred cipher stays as it was.
     */
    public void addCipher(String name, String javaAlgorithm, int keyLength) {
        Checks.checkNotNull(name);
        Checks.checkNotNull(javaAlgorithm);
        Checks.checkNotLessThan(keyLength, 0L, decodeChars(stringToChars("")) + keyLength);

        // The entry keeps this factory so it can read the provider name when ciphers are created
        // later.
        ciphers.put(name, new CipherEntry(this, javaAlgorithm, keyLength));

        // Only the first cipher added becomes preferred this way; later adds never change the
        // preference.
        if (preferredCipher == null) {
            setPrefferedCipher(name);
        }
    }

    public String getProvider() {
        return provider;
    }

    /**
     * Applies to objects created afterwards; block lengths of ciphers already added are not
     * recomputed.
     */
    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * The class is only instantiated in getCompression, through its public no-argument
     * constructor, so an unusable class fails there rather than here.
     */
    public void addCompression(String name, Class implClass) {
        Checks.checkNotNull(name);
        Checks.checkNotNull(implClass);

        compressions.put(name, implClass);

        if (preferredCompression == null) {
            setPrefferedCompression(name);
        }
    }

    /**
     * Removing an absent name changes nothing. Removing the preferred one picks the first name of
     * the hash-ordered key set, which need not be the earliest added, or null when nothing
     * remains.
     */
    public void removeCompression(String name) {
        Checks.checkNotNull(name);

        compressions.remove(name);

        if (name.equals(preferredCompression)) {
            preferredCompression = firstName(compressions.keySet());
        }
    }

    public boolean containsCompression(String name) {
        Checks.checkNotNull(name);

        return compressions.containsKey(name);
    }

    /**
     * Returns a new instance on each call, initialised with level before it is returned; any
     * failure in creating or initialising it, whatever the exception type, arrives wrapped in
     * TransportException.
     */
    public Compression getCompression(String name, int level)
            throws TransportException {
        Checks.checkArgument(containsCompression(name), decodeChars(stringToChars("")));

        Class implClass = (Class) compressions.get(name);

        try {
            Compression compression = (Compression) implClass.newInstance();

            compression.init(level);

            return compression;
        } catch (Exception ex) {
            throw new TransportException(ex);
        }
    }

    public String getPrefferedCompression() {
        return preferredCompression;
    }

    public void setPrefferedCompression(String compression) {
        // The name is checked against the registry before it is stored as preferred.
        Checks.checkArgument(containsCompression(compression), decodeChars(stringToChars("")) + compression);

        preferredCompression = compression;
    }

    /**
     * The key set is copied into a new array, so reordering for the preferred name leaves the map
     * untouched; if the array comes out as [a, b] and b is preferred, the list is [b, a].
     */
    public SshNameList getAllCompressions() {
        Set s = compressions.keySet();

        String[] compressionsAsArray = (String[]) s.toArray(new String[s.size()]);

        preferFirst(preferredCompression, compressionsAsArray);

        return new SshNameList(compressionsAsArray);
    }

    /**
     * keyLength is only stored for callers of getMacKeyLength; createMac keys the Mac with
     * whatever bytes it is given.
     */
    public void addMac(String name, String javaAlgorithm, int keyLength) {
        Checks.checkNotNull(name);
        Checks.checkNotNull(javaAlgorithm);
        Checks.checkNotLessThan(keyLength, 0L, decodeChars(stringToChars("")) + keyLength);

        macs.put(name, new MacEntry(this, javaAlgorithm, keyLength));

        if (preferredMac == null) {
            setPrefferedMac(name);
        }
    }

    public void removeMac(String name) {
        Checks.checkNotNull(name);

        macs.remove(name);

        if (name.equals(preferredMac)) {
            preferredMac = firstName(macs.keySet());
        }
    }

    public boolean containsMac(String name) {
        Checks.checkNotNull(name);

        return macs.containsKey(name);
    }

    /**
     * Builds a new Mac keyed with sharedKey on each call.
     */
    public Mac getMac(String name, byte[] sharedKey)
            throws TransportException {
        Checks.checkArgument(containsMac(name), decodeChars(stringToChars("")) + name);

        MacEntry macEntry = (MacEntry) macs.get(name);
        return macEntry.createMac(sharedKey);
    }

    /**
     * Returns the registered length, not a value read from the JCE Mac.
     */
    public int getMacKeyLength(String name) {
        Checks.checkArgument(containsMac(name), decodeChars(stringToChars("")) + name);

        MacEntry macEntry = (MacEntry) macs.get(name);
        return macEntry.keyLength;
    }

    public String getPrefferedMac() {
        return preferredMac;
    }

    public void setPrefferedMac(String mac) {
        Checks.checkArgument(containsMac(mac), decodeChars(stringToChars("")) + mac);

        preferredMac = mac;
    }

    public SshNameList getAllMacs() {
        Set s = macs.keySet();

        String[] macsAsArray = (String[]) s.toArray(new String[s.size()]);

        preferFirst(preferredMac, macsAsArray);

        return new SshNameList(macsAsArray);
    }

    /**
     * Removing the preferred cipher makes the first name left in the hash-ordered key set
     * preferred, or null if none is left.
     */
    public void removeCipher(String name) {
        Checks.checkNotNull(name);

        ciphers.remove(name);

        if (name.equals(preferredCipher)) {
            resetPreferredCipher();
        }
    }

    public boolean containsCipher(String name) {
        Checks.checkNotNull(name);

        return ciphers.containsKey(name);
    }

    /**
     * direction is passed straight to Cipher.init, so it takes the JCE mode constants such as
     * Cipher.ENCRYPT_MODE; each call returns a new, initialised Cipher.
     */
    public Cipher getCipher(String name, byte[] bKey, byte[] iv,
            int direction) throws TransportException {
        Checks.checkArgument(containsCipher(name), decodeChars(stringToChars("")) + name);

        CipherEntry cipherEntry = (CipherEntry) ciphers.get(name);
        return cipherEntry.createCipher(bKey, iv, direction);
    }

    public int getCipherKeyLength(String name) {
        Checks.checkArgument(containsCipher(name), decodeChars(stringToChars("")) + name);

        CipherEntry cipherEntry = (CipherEntry) ciphers.get(name);
        return cipherEntry.keyLength;
    }

    /**
     * The size the JCE cipher reported when the entry was added; a cipher that is not a block
     * cipher reports 0.
     */
    public int getCipherBlockLength(String name) {
        Checks.checkArgument(containsCipher(name), decodeChars(stringToChars("")) + name);

        CipherEntry cipherEntry = (CipherEntry) ciphers.get(name);
        return cipherEntry.blockLength;
    }

    public String getPrefferedCipher() {
        return preferredCipher;
    }

    public void setPrefferedCipher(String cipher) {
        Checks.checkArgument(containsCipher(cipher), decodeChars(stringToChars("")) + cipher);

        preferredCipher = cipher;
    }

    public SshNameList getAllCiphers() {
        Set s = ciphers.keySet();

        String[] ciphersAsArray = (String[]) s.toArray(new String[s.size()]);

        preferFirst(preferredCipher, ciphersAsArray);

        return new SshNameList(ciphersAsArray);
    }

    /**
     * implClass must have a public constructor taking a Transport, since getKeyExchange looks it
     * up by that exact signature.
     */
    public void addKeyExchange(String name, Class implClass) {
        Checks.checkNotNull(name);
        Checks.checkNotNull(implClass);

        keyExchanges.put(name, implClass);

        if (preferredKeyExchange == null) {
            setPrefferedKeyExchange(name);
        }
    }

    public void removeKeyExchange(String name) {
        Checks.checkNotNull(name);

        keyExchanges.remove(name);

        if (name.equals(preferredKeyExchange)) {
            preferredKeyExchange = firstName(keyExchanges.keySet());
        }
    }

    public boolean containsKeyExchange(String name) {
        Checks.checkNotNull(name);

        return keyExchanges.containsKey(name);
    }

    /**
     * getConstructor finds only a public constructor whose single parameter type is exactly
     * Transport; a missing constructor, an abstract class or an exception thrown by the
     * constructor all arrive as TransportException.
     */
    public KeyExchange getKeyExchange(String name, Transport transport)
            throws TransportException {
        Checks.checkArgument(containsKeyExchange(name), decodeChars(stringToChars("")) + name);

        Class implClass = (Class) keyExchanges.get(name);

        Class[] signature = new Class[] { Transport.class };

        try {
            Constructor constructor = implClass.getConstructor(signature);

            return (KeyExchange) constructor.newInstance(transport);
        } catch (Exception ex) {
            throw new TransportException(ex);
        }
    }

    public String getPrefferedKeyExchange() {
        return preferredKeyExchange;
    }

    public void setPrefferedKeyExchange(String keyExchange) {
        Checks.checkArgument(containsKeyExchange(keyExchange), decodeChars(stringToChars("")) + keyExchange);

        preferredKeyExchange = keyExchange;
    }

    public SshNameList getAllKeyExchanges() {
        Set s = keyExchanges.keySet();

        String[] keyExchangesAsArray = (String[]) s.toArray(new String[s.size()]);

        preferFirst(preferredKeyExchange, keyExchangesAsArray);

        return new SshNameList(keyExchangesAsArray);
    }

    /**
     * Unlike the other add methods, the first name is stored as preferred directly, which has the
     * same effect as calling the setter right after the put.
     */
    public void addKeyFormat(String name, Class implClass) {
        Checks.checkNotNull(name);
        Checks.checkNotNull(implClass);

        keyFormats.put(name, implClass);

        if (preferredKeyFormat == null) {
            preferredKeyFormat = name;
        }
    }

    public void removeKeyFormat(String name) {
        Checks.checkNotNull(name);

        keyFormats.remove(name);

        if (name.equals(preferredKeyFormat)) {
            preferredKeyFormat = firstName(keyFormats.keySet());
        }
    }

    public boolean containsKeyFormat(String name) {
        Checks.checkNotNull(name);

        return keyFormats.containsKey(name);
    }

    /**
     * Each call builds a new instance through the class's public no-argument constructor.
     */
    public KeyFormat getKeyFormat(String name) throws TransportException {
        Checks.checkArgument(containsKeyFormat(name), decodeChars(stringToChars("")) + name);

        Class implClass = (Class) keyFormats.get(name);

        try {
            return (KeyFormat) implClass.newInstance();
        } catch (Exception ex) {
            throw new TransportException(ex);
        }
    }

    public void setPrefferedKeyFormat(String name) {
        Checks.checkArgument(containsKeyFormat(name), decodeChars(stringToChars("")) + name);

        preferredKeyFormat = name;
    }

    public String getPrefferedFormat() {
        return preferredKeyFormat;
    }

    public SshNameList getAllKeyFormats() {
        Set s = keyFormats.keySet();

        String[] keyFormatsAsArray = (String[]) s.toArray(new String[s.size()]);

        preferFirst(preferredKeyFormat, keyFormatsAsArray);

        return new SshNameList(keyFormatsAsArray);
    }

    /**
     * Languages are plain strings with no implementation behind them; adding one twice leaves a
     * single entry in the set.
     */
    public void addLanguage(String language) {
        Checks.checkNotNull(language);

        languages.add(language);

        if (preferredLanguage == null) {
            setPrefferedLanguage(language);
        }
    }

    /**
     * firstName gets the set itself here, as languages have no map key set.
     */
    public void removeLanguage(String language) {
        Checks.checkNotNull(language);

        languages.remove(language);

        if (language.equals(preferredLanguage)) {
            preferredLanguage = firstName(languages);
        }
    }

    public boolean containsLanguage(String language) {
        Checks.checkNotNull(language);

        return languages.contains(language);
    }

    public String getPrefferedLanguage() {
        return preferredLanguage;
    }

    public void setPrefferedLanguage(String language) {
        Checks.checkArgument(containsLanguage(language), decodeChars(stringToChars("")) + language);

        preferredLanguage = language;
    }

    public SshNameList getAllLanguages() {
        String[] languagesAsArray = (String[]) languages.toArray(new String[languages.size()]);

        preferFirst(preferredLanguage, languagesAsArray);

        return new SshNameList(languagesAsArray);
    }

    /**
     * The target name is not checked against keyFormats when stored; containsSshKeyFormat checks
     * it at lookup, so a mapping whose target is later removed stops resolving.
     */
    public void addSshKeyFormat(String format, String keyFormat) {
        Checks.checkNotNull(format);
        Checks.checkNotNull(keyFormat);

        sshKeyFormats.put(format, keyFormat);
    }

    public void removeSshKeyFormat(String format) {
        Checks.checkNotNull(format);

        sshKeyFormats.remove(format);
    }

    /**
     * True only when format maps to a name and that name is still registered in keyFormats.
     */
    public boolean containsSshKeyFormat(String format) {
        Checks.checkNotNull(format);

        String keyFormat = (String) sshKeyFormats.get(format);

        return keyFormat != null && containsKeyFormat(keyFormat);
    }

    /**
     * Resolves format to a key format name, then builds the class registered under that name
     * through getKeyFormat.
     */
    public KeyFormat getSshKeyFormat(String format)
            throws TransportException {
        Checks.checkArgument(containsSshKeyFormat(format), decodeChars(stringToChars("")) + format);

        String keyFormat = (String) sshKeyFormats.get(format);

        return getKeyFormat(keyFormat);
    }

    /**
     * Each getAll call builds a new list, so both directions of every category advertise the same
     * names in the same order, with the preferred one first; the host key list comes from
     * keyFormats, not sshKeyFormats.
     */
    protected SshMsgKexInit createInitMessage() {
        SshMsgKexInit init = new SshMsgKexInit();

        init.setKexAlgorithms(getAllKeyExchanges());
        init.setServerHostKeyAlgorithms(getAllKeyFormats());
        init.setClientServerEncryptionAlgorithms(getAllCiphers());
        init.setServerClientEncryptionAlgorithms(getAllCiphers());
        init.setClientServerMacAlgorithms(getAllMacs());
        init.setServerClientMacAlgorithms(getAllMacs());
        init.setClientServerCompressionAlgorithms(getAllCompressions());
        init.setServerClientCompressionAlgorithms(getAllCompressions());
        init.setClientServerLanguages(getAllLanguages());
        init.setServerClientLanguages(getAllLanguages());

        return init;
    }

    /**
     * Read only by constructors, which run after class initialisation has completed, so it is set
     * by the time they use it.
     */
    private static final String DEFAULT_ALGORITHM = decodeChars(stringToChars(""));

    private void resetPreferredCipher() {
        preferredCipher = firstName(ciphers.keySet());
    }

    // The first of the names left, or null if none is left.
    private static String firstName(Set s) {
        // For a hash-backed set the first array element follows hash order, not insertion order.
        String[] list = (String[]) s.toArray(new String[s.size()]);
        return list.length != 0 ? list[0] : null;
    }

    // Puts the preferred name first if the list holds it, moving the former first entry into its old slot.
    private void preferFirst(String name, String[] list) {
        if (list.length != 0 && name != null) {
            String oldPreferred = list[0];

            // The search starts at index 1 because a match at index 0 needs no move. For example,
            // [a, b, c] with name c stops at i = 2 and gives [c, b, a]; with name a, or a name not
            // present, i reaches 3 and the array is unchanged.
            int i = 1;
            while (i < list.length
                    && !name.equals(list[i])) {
                ++i;
            }

            if (i < list.length) {
                list[0] = name;
                list[i] = oldPreferred;
            }
        }
    }

    /**
     * Package-level accessor through which CipherEntry and MacEntry read the provider at the
     * moment they create objects.
     */
    static String providerOf(AlgorithmFactory factory) {
        return factory.provider;
    }

    /**
     * Returns the shared fixed-size list itself; initCipher only queries it with contains.
     */
    static List getNoIvCiphers() {
        return noIvCiphers;
    }

    /**
     * XOR with the same key restores the input, so this one helper turns a value both ways.
     */
    private static char decodeChar(char ch, char key) {
        return (char) (ch ^ key);
    }

    /**
     * A one-character string has that character XORed with a fixed key; longer strings come back
     * as a new String with the same characters.
     */
    private static final String stringToChars(String string) {
        char[] result = string.toCharArray();
        if (result.length < 2) {
            result[0] = decodeChar(result[0], (char) 0x79);
        }
        return String.valueOf(result);
    }

    /**
     * Each character is XORed with one of five key values picked by its index modulo 5, so index 7
     * uses the third key. The result is interned, so equal outputs are the same String instance.
     */
    private static String decodeChars(final String data) {
        char[] result = data.toCharArray();
        for (int i = 0, s = result.length; i < s; i++) {
            switch(i % 5) {
                case 0 : result[i] = decodeChar(result[i], (char) 0x1a);
                    break;
                case 1 : result[i] = decodeChar(result[i], (char) 0x3e);
                    break;
                case 2:  result[i] = decodeChar(result[i], (char) 0x53);
                    break;
                case 3:  result[i] = decodeChar(result[i], (char) 0x23);
                    break;
                default: result[i] = decodeChar(result[i], (char) 0x79);
            }
        }
        return new String(result).intern();
    }

    /**
     * Describes one registered cipher with final fields; the block length is measured once at
     * construction, while the key length is only stored for callers of getCipherKeyLength.
     */
    public static class CipherEntry {

        public final String javaAlgorithm;

        public final int keyLength;

        public final int blockLength;

        final AlgorithmFactory factory;

        public CipherEntry(AlgorithmFactory factory, String javaAlgorithm, int keyLength) {
            super();

            this.factory = factory;
            this.javaAlgorithm = javaAlgorithm;
            this.keyLength = keyLength;

            // Runs last, since computeBlockLength reads javaAlgorithm and factory, which are set
            // just above.
            blockLength = computeBlockLength();
        }

        public Cipher createCipher(byte[] bKey, byte[] iv,
                int direction) throws TransportException {
            // A transformation equal to a fixed name yields a NullCipher, which passes data
            // through unchanged and is returned without using the key or IV.
            if (javaAlgorithm.equals(decode(""))) {
                return new NullCipher();
            }
            try {
                Cipher cipher;

                // The provider name is read on each call, so a change made through setProvider
                // applies to ciphers created afterwards.
                if (AlgorithmFactory.providerOf(factory) != null) {
                    cipher = Cipher.getInstance(javaAlgorithm, AlgorithmFactory.providerOf(factory));
                } else {
                    cipher = Cipher.getInstance(javaAlgorithm);
                }

                initCipher(cipher, direction, bKey, iv);

                return cipher;
            } catch (Exception ex) {
                throw new TransportException(ex);
            }
        }

        /**
         * Creates and discards a JCE cipher only to ask its block size; any lookup failure becomes
         * IllegalArgumentException, thrown out of the constructor and so out of addCipher.
         */
        private int computeBlockLength() {
            if (javaAlgorithm.equals(decode(""))) {
                return new NullCipher().getBlockSize();
            }
            try {
                Cipher cipher;
                if (AlgorithmFactory.providerOf(factory) != null) {
                    cipher = Cipher.getInstance(javaAlgorithm, AlgorithmFactory.providerOf(factory));
                } else {
                    cipher = Cipher.getInstance(javaAlgorithm);
                }

                return cipher.getBlockSize();
            } catch (Exception ex) {
                throw new IllegalArgumentException(
                        decode("") + javaAlgorithm);
            }
        }

        /**
         * Upper-casing means both SecretKeySpec and the no-IV lookup see the name in capitals, so
         * noIvCiphers entries must be upper case to match.
         */
        private void initCipher(Cipher cipher, int direction, byte[] bKey, byte[] iv) throws Exception {
            // The key algorithm is the transformation without its mode and padding parts.
            String algName = cipher.getAlgorithm();
            algName = algName.toUpperCase();
            // The check is pos > 0 rather than >= 0, so a name starting with '/' is kept whole;
            // for example, abc/cbc/pkcs5padding becomes ABC.
            int pos = algName.indexOf('/');
            if (pos > 0) {
                algName = algName.substring(0, pos);
            }

            // The key bytes are used as given; if their length does not suit the algorithm,
            // cipher.init throws, and createCipher wraps that in TransportException.
            Key key = new SecretKeySpec(bKey, algName);

            // Algorithms listed as taking no IV are initialised without one.
            AlgorithmParameterSpec spec = AlgorithmFactory.getNoIvCiphers().contains(algName)
                    ? null : new IvParameterSpec(iv);

            cipher.init(direction, key, spec);
        }

        /**
         * Same XOR helper as the outer class, used by decode below.
         */
        private static char decodeChar(char ch, char key) {
            return (char) (ch ^ key);
        }

        /**
         * Same five-key XOR scheme as the outer decodeChars, but with its own key values.
         */
        private static String decode(final String data) {
            char[] result = data.toCharArray();
            for (int i = 0, s = result.length; i < s; i++) {
                switch(i % 5) {
                    case 0 : result[i] = decodeChar(result[i], (char) 0x06);
                        break;
                    case 1 : result[i] = decodeChar(result[i], (char) 0x5a);
                        break;
                    case 2:  result[i] = decodeChar(result[i], (char) 0x78);
                        break;
                    case 3:  result[i] = decodeChar(result[i], (char) 0x5f);
                        break;
                    default: result[i] = decodeChar(result[i], (char) 0x03);
                }
            }
            return new String(result).intern();
        }

    }

    /**
     * Describes one registered MAC; unlike CipherEntry it does no JCE lookup at construction, so
     * an unavailable algorithm only fails when getMac is called.
     */
    public static class MacEntry {

        public final String javaAlgorithm;

        public final int keyLength;

        final AlgorithmFactory factory;

        public MacEntry(AlgorithmFactory factory, String javaAlgorithm, int keyLength) {
            super();

            this.factory = factory;
            this.javaAlgorithm = javaAlgorithm;
            this.keyLength = keyLength;
        }

        public Mac createMac(byte[] sharedKey) throws TransportException {
            // A fixed name selects NullMac, which is returned without using sharedKey.
            if (javaAlgorithm.equals(decode("")))
                return new NullMac();

            try {
                Mac mac;

                // As for ciphers, the provider is read on each call, so later setProvider changes
                // apply.
                if (AlgorithmFactory.providerOf(factory) != null) {
                    mac = Mac.getInstance(javaAlgorithm, AlgorithmFactory.providerOf(factory));
                } else {
                    mac = Mac.getInstance(javaAlgorithm);
                }

                initMac(mac, sharedKey);

                return mac;
            } catch (Exception ex) {
                throw new TransportException(ex);
            }
        }

        /**
         * The key is labelled with the Mac's own algorithm name, and its length is whatever
         * sharedKey holds, whatever keyLength was registered.
         */
        private void initMac(Mac mac, byte[] sharedKey) throws Exception {
            Key key = new SecretKeySpec(sharedKey, mac.getAlgorithm());

            mac.init(key);
        }

        private static char decodeChar(char ch, char key) {
            return (char) (ch ^ key);
        }

        /**
         * Same five-key XOR scheme, with a third set of key values.
         */
        private static String decode(final String data) {
            char[] result = data.toCharArray();
            for (int i = 0, s = result.length; i < s; i++) {
                switch(i % 5) {
                    case 0 : result[i] = decodeChar(result[i], (char) 0x53);
                        break;
                    case 1 : result[i] = decodeChar(result[i], (char) 0x04);
                        break;
                    case 2:  result[i] = decodeChar(result[i], (char) 0x78);
                        break;
                    case 3:  result[i] = decodeChar(result[i], (char) 0x2d);
                        break;
                    default: result[i] = decodeChar(result[i], (char) 0x28);
                }
            }
            return new String(result).intern();
        }

    }
}
