package com.elrorio.util;

import java.util.Date;
import java.util.StringTokenizer;

public class LicenseChecker {

    private String token = "";
    private char key = 'j';
    private StringBuffer log;

    public LicenseChecker() {
        this.log = new StringBuffer();
    }

    public boolean checkLicense() {
        String decrypted = null;
        String customer = null;
        Date expDate = null;
        boolean isActive = true;
        boolean isExpired = false;

        try {
            if (this.token.length() == 9 && this.token.endsWith(strings[7])) {
                return true;
            } else {
                decrypted = decrypt(token, key);
            }

            StringTokenizer stringTok = new StringTokenizer(decrypted, "");
            if (stringTok.countTokens() == 4) {
                customer = stringTok.nextToken();
                String specialRef = stringTok.nextToken();
                Date startDate = new Date(Long.parseLong(stringTok.nextToken()));
                expDate = new Date(Long.parseLong(stringTok.nextToken()));
                Date sysDate = new Date();

                if (expDate.before(startDate)) {
                    isActive = false;
                    log.append(strings[4] + expDate.toString() + strings[3]);
                }

                if (specialRef.equals("")) {
                    if (sysDate.after(expDate))
                        isExpired = true;
                    else {
                        // an expiry date more than 60 days ahead is rejected
                        long diff = expDate.getTime() - sysDate.getTime();
                        if (diff > 60L * 24 * 3600 * 1000) {
                            isActive = false;
                            log.append(strings[2] + sysDate.toString() + strings[8]);
                        }
                    }
                }
            } else {
                isExpired = false;
                isActive = false;
            }
        } catch (NumberFormatException nfe) {
            isActive = false;
        } catch (Exception e) {
            isActive = false;
        }

        if (isExpired) {
            log.append(strings[6] + customer + strings[1]);
            log.append(expDate.toString());
            log.append(strings[5]);
            return false;
        }
        if (!isActive) {
            log.append(strings[6] + customer + strings[0]);
            return false;
        }

        return true;
    }

    public String xorWith(String text, char key) {
        char[] arr = text.toCharArray();
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (char) (arr[i] ^ key);
        }

        return new String(arr);
    }

    public String decrypt(String text, char key) {
        return this.xorWith(text, key);
    }

    public String getLog() {
        return this.log.toString();
    }

    private static final String[] strings;

    static {
        String[] values = new String[9];
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ "Y\u0005H&m".charAt(i % 5));
        }
        values[0] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ "Y\u0005H&m".charAt(i % 5));
        }
        values[1] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ "Y\u0005H&m".charAt(i % 5));
        }
        values[2] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ "Y\u0005H&m".charAt(i % 5));
        }
        values[3] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ "Y\u0005H&m".charAt(i % 5));
        }
        values[4] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ "Y\u0005H&m".charAt(i % 5));
        }
        values[5] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ "Y\u0005H&m".charAt(i % 5));
        }
        values[6] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ "Y\u0005H&m".charAt(i % 5));
        }
        values[7] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ "Y\u0005H&m".charAt(i % 5));
        }
        values[8] = new String(chars).intern();
        strings = values;
    }
}
