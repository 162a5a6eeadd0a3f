/*
 * Converts bytes to and from base-58 text, using an alphabet and a reverse lookup table built once
 * in the static initializer, and adds checked forms that append or verify the first four bytes of
 * a double digest. It also derives a string from the installed app: it reads a named entry from
 * the APK, keeps at most 638 bytes, digests that twice and base-58 encodes the result. All state
 * is static, and the initializer must fill constants, then strings, then the alphabet tables,
 * because every later step reads them.
 */
package com.quanetia.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.jar.JarFile;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Base64 {
    public static final char[] ALPHABET;
    private static String[] strings;
    private static int[] constants;
    /**
     * Reverse table with 128 slots, indexed by character code and holding that character's digit,
     * or -1 for a character outside the alphabet.
     */
    private static final int[] INDEXES;
    /**
     * The first alphabet character, which stands for one leading zero byte.
     */
    private static final char ENCODED_ZERO;

    static {
        // Order matters: initStrings and every later line index through constants, and ALPHABET is
        // read from strings.
        initConstants();
        initStrings();
        ALPHABET = strings[constants[0]].toCharArray();
        ENCODED_ZERO = ALPHABET[constants[0]];
        INDEXES = new int[constants[1]];
        // Starting every slot at -1 is what lets decode reject unknown characters.
        Arrays.fill(INDEXES, constants[2]);

        for (int i = constants[0]; isLess(i, ALPHABET.length); i++) {
            // Alphabet characters must have codes below 128, or this store throws
            // ArrayIndexOutOfBoundsException.
            INDEXES[ALPHABET[i]] = i;
        }
    }

    private static boolean isLess(int a, int b) {
        return a < b;
    }

    private static boolean isNonNegative(int a) {
        return a >= 0;
    }

    private static boolean isGreater(int a, int b) {
        return a > b;
    }

    public static byte[] readFully(InputStream in) throws IOException {
        // Reads in 8192-byte chunks until read returns -1.
        byte[] buffer = new byte[constants[8]];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int read;
        while (!isEqual(read = in.read(buffer), constants[2])) {
            out.write(buffer, constants[0], read);
        }
        byte[] result = out.toByteArray();
        // Only the first part of the stream is kept
        if (isGreater(result.length, constants[9])) {
            byte[] trimmed = new byte[constants[9]];
            for (int j = constants[0]; isLess(j, constants[9]); j++) trimmed[j] = result[j];
            result = trimmed;
        }
        return result;
    }

    private static boolean isNull(Object a) {
        return a == null;
    }

    private static boolean isZero(int a) {
        return a == 0;
    }

    private static boolean isEqual(int a, int b) {
        return a == b;
    }

    /**
     * Treats number from firstDigit onward as big-endian digits in the given base, divides that
     * value by divisor in place and returns the remainder. For {1, 0} in base 256 divided by 58,
     * the value 256 becomes digits {0, 4} and 24 is returned.
     */
    private static byte divmod(byte[] number, int firstDigit, int base, int divisor) {
        int remainder = constants[0];
        for (int i = firstDigit; isLess(i, number.length); i++) {
            int digit = number[i] & constants[10];
            int temp = remainder * base + digit;
            number[i] = (byte) (temp / divisor);
            remainder = temp % divisor;
        }
        return (byte) remainder;
    }

    // Hashes an entry of the app's own APK and encodes the digest
    public static String GetDecoder(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), constants[1]);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        byte[] dexData = null;
        String entryName = strings[constants[4]];
        InputStream in = null;

        try {
            JarFile jar = new JarFile(info.applicationInfo.sourceDir);
            try {
                in = jar.getInputStream(jar.getEntry(entryName));
            } catch (IOException ignored) {
            }
            dexData = readFully(in);
            jar.close();
            in.close();
        } catch (IOException ignored) {
        } finally {
            try {
                if (isNotNull(in)) in.close();
            } catch (IOException ignored) {
            }
        }

        // Reached when the APK entry could not be read; bytes of a fixed string are digested
        // instead.
        if (isNull(dexData)) {
            dexData = strings[constants[7]].getBytes();
        }

        // The inner call digests the bytes twice, and the outer call turns that digest into
        // base-58 text.
        return encode(encode(dexData, constants[0]));
    }

    private static boolean isNotNull(Object a) {
        return a != null;
    }

    private static boolean isNegative(int a) {
        return a < 0;
    }

    public static byte[] decodeChecked(String input) throws Exception {
        byte[] decoded = decode(input);
        // Input must hold at least the four checksum bytes.
        if (isLess(decoded.length, constants[11])) throw new Exception();
        byte[] data = Arrays.copyOfRange(decoded, constants[0], decoded.length - constants[11]);
        byte[] checksum = Arrays.copyOfRange(decoded, decoded.length - constants[11], decoded.length);
        // The checksum is the first four bytes of the double digest of the data part; a 25-byte
        // decode gives 21 data bytes and 4 checksum bytes.
        byte[] expected = Arrays.copyOfRange(hashTwice(data, constants[0], data.length), constants[0], constants[11]);
        if (!Arrays.equals(checksum, expected)) throw new Exception();
        return data;
    }

    public static BigInteger decodeToBigInteger(String input) throws Exception {
        // Signum 1 makes the result non-negative; empty input decodes to zero.
        return new BigInteger(constants[3], decode(input));
    }

    private static String decryptDes(String s, String k) {
        try {
            byte[] hash = MessageDigest.getInstance("").digest(k.getBytes(StandardCharsets.UTF_8));
            // The DES key is the first eight bytes of the digest of k.
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(hash, constants[14]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(constants[4], key);
            return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure is printed and the method returns null.
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] decode(String encoded) throws Exception {
        if (isZero(encoded.length())) return new byte[constants[0]];
        byte[] input = new byte[encoded.length()];
        for (int i = constants[0]; isLess(i, encoded.length()); i++) {
            char c = encoded.charAt(i);
            // Characters with codes of 128 or more, and unknown characters, both map to -1 and
            // raise an exception.
            int digit = (isLess(c, constants[1])) ? INDEXES[c] : constants[2];
            if (isNegative(digit)) throw new Exception();
            input[i] = (byte) digit;
        }

        int zeroCount = constants[0];
        // Each leading zero digit stands for a leading zero byte that the number conversion alone
        // would drop.
        for (int b = constants[0]; isLess(b, input.length) && isZero(input[b]); b++) {
            zeroCount++;
        }

        // One byte per character is always enough room, because 58 to any power is below 256 to
        // the same power.
        byte[] temp = new byte[encoded.length()];
        int j = temp.length;
        int startAt = zeroCount;
        while (isLess(startAt, input.length)) {
            // Divides the base-58 digits by 256, so each pass yields the next lowest output byte.
            byte mod = divmod(input, startAt, constants[6], constants[5]);
            if (isZero(input[startAt])) startAt++;
            temp[--j] = mod;
        }

        while (isLess(j, temp.length) && isZero(temp[j])) j++;
        // Stepping back zeroCount slots restores the leading zero bytes, since unused slots of
        // temp are still zero. A single zero-digit character gives zeroCount 1 and returns {0}.
        return Arrays.copyOfRange(temp, j - zeroCount, temp.length);
    }

    public static byte[] encode(byte[] input, int ignore) {
        // Returns the double digest of the whole array; the second argument is not read.
        return hashTwice(input, constants[0], input.length);
    }

    public static MessageDigest newDigest() {
        try {
            // A missing algorithm surfaces as an unchecked RuntimeException.
            return MessageDigest.getInstance(strings[constants[12]]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void initConstants() {
        constants = new int[15];
        constants[0] = 0;
        constants[1] = 128;
        constants[2] = -1;
        constants[3] = 1;
        constants[4] = 2;
        constants[5] = 256;
        constants[6] = 58;
        constants[7] = 3;
        constants[8] = 8192;
        constants[9] = 638;
        constants[10] = 255;
        constants[11] = 4;
        constants[12] = 5;
        constants[13] = 6;
        constants[14] = 8;
    }

    private static void initStrings() {
        strings = new String[constants[13]];
        strings[constants[0]] = decryptDes("", "");
        strings[constants[3]] = decryptDes("", "");
        strings[constants[4]] = decodeXor("", "");
        strings[constants[7]] = decodeXor("", "");
        strings[constants[11]] = decodeXor("", "");
        strings[constants[12]] = decryptDes("", "");
    }

    private static String decodeXor(String s, String k) {
        StringBuilder out = new StringBuilder();
        String decoded = new String(java.util.Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        char[] keyChars = k.toCharArray();
        int i = constants[0];
        for (char c : decoded.toCharArray()) {
            out.append((char) (c ^ keyChars[i++ % keyChars.length]));
        }
        return String.valueOf(out);
    }

    public static byte[] hashTwice(byte[] input, int offset, int length) {
        MessageDigest md = newDigest();
        md.update(input, offset, length);
        // digest() resets md, so the second pass hashes only the first digest.
        return md.digest(md.digest());
    }

    public static String encode(byte[] input) {
        // Empty input returns a fixed string rather than running the conversion.
        if (isZero(input.length)) return strings[constants[3]];

        int zeros = constants[0];
        for (int k = constants[0]; isLess(k, input.length) && isZero(input[k]); k++) {
            zeros++;
        }

        // The copy keeps the caller's array intact, because divmod overwrites its argument.
        input = Arrays.copyOf(input, input.length);
        // Two characters per byte is enough, as one byte needs about 1.37 base-58 digits.
        char[] encoded = new char[input.length * constants[4]];
        int startAt = zeros;
        int outIndex = encoded.length;
        while (!isEqual(startAt, input.length)) {
            byte mod = divmod(input, startAt, constants[5], constants[6]);
            if (isZero(input[startAt])) startAt++;
            encoded[--outIndex] = ALPHABET[mod];
        }

        // Drops zero digits left over from the conversion before the counted prefix is written.
        while (isLess(outIndex, encoded.length) && isEqual(encoded[outIndex], ENCODED_ZERO)) {
            outIndex++;
        }

        // Writes one zero character per leading zero byte; {0, 1} encodes as the zero character
        // followed by ALPHABET[1].
        while (isNonNegative(--zeros)) {
            encoded[--outIndex] = ENCODED_ZERO;
        }

        return new String(encoded, outIndex, encoded.length - outIndex);
    }

    public static String encodeChecked(int versionByte, byte[] data) {
        // The version must fit in one unsigned byte, 0 to 255.
        if (isNegative(versionByte) || isGreater(versionByte, constants[10])) {
            throw new IllegalArgumentException(strings[constants[11]]);
        }

        // Layout is one version byte, then the data, then four checksum bytes; 20 data bytes give
        // 25 bytes.
        byte[] combined = new byte[constants[3] + data.length + constants[11]];
        combined[constants[0]] = (byte) versionByte;

        System.arraycopy(data, constants[0], combined, constants[3], data.length);

        // The checksum covers the version byte and the data, not the checksum slots.
        byte[] hash = hashTwice(combined, constants[0], data.length + constants[3]);
        System.arraycopy(hash, constants[0], combined, data.length + constants[3], constants[11]);
        return encode(combined);
    }
}
