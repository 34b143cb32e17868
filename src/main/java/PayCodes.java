/*
 * Builds SMS payment details from a line-based key:value resource, /dcn.bin. createPayInfo
 * validates the ids, resolves SMS codes and, when the chosen destination starts with X, also
 * resolves DJ free codes. Codes and destinations are decoded with rotateChars before use. Entries
 * holding several ';'-separated choices are picked by the current time modulo their count. Code
 * strings must contain '|', where the ids are inserted.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class PayCodes {
    private static String[] resolveDjCodes(String cpId, String gameId, String actionId, String machineId, String amount) {
        try {
            String config = readConfig();
            String code = rotateChars(findConfigValue(config, "DJFreeCode"));
            String dest = rotateChars(findConfigValue(config, "DJFreeDest"));
            // With several choices, the code, destination and description lists must be
            // index-aligned, since one index selects from each.
            if (code.indexOf(';') > 0) {
                String[] codes = splitString(code, ";");
                String[] dests = splitString(dest, ";");
                int index = (int) (System.currentTimeMillis() % codes.length);
                code = codes[index];
                dest = dests[index];
            }
            int sep = code.indexOf('|');
            // The ids go where '|' was, and "-amount" is appended. A code without '|' makes
            // substring throw, and any such failure is reported as the exception below.
            String payCode = new StringBuffer().append(code.substring(0, sep)).append(cpId).append(gameId).append(actionId).append(machineId).append(code.substring(sep + 1)).append("-").append(amount).toString();
            return new String[]{dest, payCode};
        } catch (Exception e) {
            throw new IllegalArgumentException("未找到免费代码！");
        }
    }

    private static String[] resolveSmsCodes(String cpId, String gameId, String actionId, String machineId) {
        try {
            String config = readConfig();
            String code1 = findConfigValue(config, "DJSMSCode1");
            String code2 = findConfigValue(config, "DJSMSCode2");
            if ((code1 == null || code1.length() == 0) && (code2 == null || code2.length() == 0)) {
                throw new IllegalArgumentException("必须提供至少一个收费代码！");
            }
            // When both codes are configured, code 2 is chosen about seven times in ten.
            if (((code2 == null || code2.length() <= 0) || (System.currentTimeMillis() % 10L >= 7L)) && (code1 != null && code1.length() != 0)) {
                String code = rotateChars(code1);
                String dest = rotateChars(findConfigValue(config, "DJSMSDest1"));
                String desc = findConfigValue(config, "DJSMSDesc1");
                String shortCode = findConfigValue(config, "DJSMSShortCode1");
                boolean shortFlag = "1".equals(shortCode);
                if (code.indexOf(';') > 0) {
                    String[] codes = splitString(code, ";");
                    String[] dests = splitString(dest, ";");
                    String[] descs = splitString(desc, ";");
                    int index = (int) (System.currentTimeMillis() % codes.length);
                    if (shortCode != null && shortCode.length() > 0) {
                        shortFlag = "1".equals(splitString(shortCode, ";")[index]);
                    }
                    code = codes[index];
                    dest = dests[index];
                    desc = descs[index];
                }
                // A destination starting with X sends only the code prefix; the X is stripped in
                // the result and flagged "true".
                boolean startsWithX = dest.toUpperCase().startsWith("X");
                int sep = code.indexOf('|');
                String payCode;
                if (startsWithX) {
                    payCode = code.substring(0, sep);
                } else if (shortFlag) {
                    payCode = new StringBuffer().append(code.substring(0, sep)).append(buildCpCode(cpId, gameId, code.substring(sep + 1))).toString();
                } else {
                    payCode = new StringBuffer().append(code.substring(0, sep)).append(cpId).append(gameId).append(actionId).append(machineId).append(code.substring(sep + 1)).toString();
                }
                // Result layout: destination, pay code, which code set was used ("1" or "2"),
                // description, X flag. createPayInfo reads these by position.
                return new String[]{startsWithX ? dest.substring(1) : dest, payCode, "1", desc, startsWithX ? "true" : "false"};
            } else {
                String code = rotateChars(code2);
                String dest = rotateChars(findConfigValue(config, "DJSMSDest2"));
                String desc = findConfigValue(config, "DJSMSDesc2");
                String shortCode = findConfigValue(config, "DJSMSShortCode2");
                boolean shortFlag = "1".equals(shortCode);
                if (code.indexOf(';') > 0) {
                    String[] codes = splitString(code, ";");
                    String[] dests = splitString(dest, ";");
                    String[] descs = splitString(desc, ";");
                    int index = (int) (System.currentTimeMillis() % codes.length);
                    if (shortCode != null && shortCode.length() > 0) {
                        shortFlag = "1".equals(splitString(shortCode, ";")[index]);
                    }
                    code = codes[index];
                    dest = dests[index];
                    desc = descs[index];
                }
                int sep = code.indexOf('|');
                boolean startsWithX = dest.toUpperCase().startsWith("X");
                String payCode;
                if (startsWithX) {
                    payCode = code.substring(0, sep);
                } else if (shortFlag) {
                    payCode = new StringBuffer().append(code.substring(0, sep)).append(buildCpCode(cpId, gameId, code.substring(sep + 1))).toString();
                } else {
                    payCode = new StringBuffer().append(code.substring(0, sep)).append(cpId).append(gameId).append(actionId).append(machineId).append(code.substring(sep + 1)).toString();
                }
                return new String[]{startsWithX ? dest.substring(1) : dest, payCode, "2", desc, startsWithX ? "true" : "false"};
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("未找到收费代码！");
        }
    }

    public static PayResult createPayInfo(String cpId, String gameId, String actionId, String machineId, String amount) {
        validateParams(cpId, gameId, actionId, machineId, amount);
        PayResult payResult = new PayResult();
        // Missing action and machine ids default to "00" and "000", matching the lengths
        // validateParams requires.
        String machine = machineId == null ? "000" : machineId;
        String action = actionId == null ? "00" : actionId;
        int totalAmount = Integer.parseInt(amount);
        String[] codes = resolveSmsCodes(cpId, gameId, action, machine);
        // count comes from the code-set number, 1 or 2. The even-amount rule means totalAmount /
        // count never truncates, e.g. 10 gives 10 or 5.
        int count = Integer.parseInt(codes[2]);
        payResult.setDescription(codes[0]);
        payResult.setDestination(codes[1]);
        payResult.setCount(count);
        payResult.setShortCode(codes[3]);
        payResult.setPrice(totalAmount / count);
        // Only for X destinations are the DJ free values fetched and stored as well.
        if (codes[4].equals("true")) {
            String[] djCodes = resolveDjCodes(cpId, gameId, action, machine, amount);
            payResult.setPayCode(djCodes[0]);
            payResult.setChannel(djCodes[1]);
        }
        return payResult;
    }

    private static boolean isNumeric(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void validateParams(String cpId, String gameId, String actionId, String machineId, String amount) {
        // cpId and gameId must be three digits, actionId two, machineId three. amount may have at
        // most two characters and must be even.
        if (cpId == null || gameId == null || cpId.length() != 3 || gameId.length() != 3 || !isNumeric(cpId) || !isNumeric(gameId)) {
            throw new IllegalArgumentException("无效厂商、游戏ID！");
        }
        if (actionId != null && (actionId.length() != 2 || !isNumeric(actionId))) {
            throw new IllegalArgumentException("无效动作ID！");
        }
        if (machineId != null && (machineId.length() != 3 || !isNumeric(machineId))) {
            throw new IllegalArgumentException("无效机型ID！");
        }
        if (amount == null || amount.length() > 2 || !isNumeric(amount)) {
            throw new IllegalArgumentException("无效计费金额！");
        }
        if (Integer.parseInt(amount) % 2 != 0) {
            throw new IllegalArgumentException("无效计费金额！");
        }
    }

    private static String readConfig() throws IOException {
        StringBuffer buffer = new StringBuffer();
        InputStream stream = null;
        try {
            // The resource is read in 512-byte chunks and decoded as UTF-8. Carriage returns
            // become spaces so trim removes them from each line.
            stream = new Object().getClass().getResourceAsStream("/dcn.bin");
            byte[] chunk = new byte[512];
            int offset = 0;
            int read;
            while ((read = stream.read(chunk)) > 0) {
                buffer.append(new String(chunk, 0, read, "UTF-8"));
            }
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        return buffer.toString().replace('\r', ' ');
    }

    private static String findConfigValue(String content, String key) {
        // Lines are matched by prefix, so a key that is the start of a longer key matches that
        // line too. The value is everything after the first ':'. Text after the last newline is
        // never examined, and null is returned when nothing matches.
        int newline = content.indexOf("\n");
        int start = 0;
        String line = null;
        while (newline > 0) {
            line = content.substring(start, newline).trim();
            if (line.startsWith(key)) {
                return line.substring(line.indexOf(':') + 1);
            }
            start = newline + 1;
            newline = content.indexOf("\n", start);
        }
        return null;
    }

    private static String[] splitString(String text, String delimiter) {
        Vector vector = new Vector();
        int delimLength = delimiter.length();
        int start;
        int idx;
        // Empty fields are kept, e.g. "a;;b" gives {"a", "", "b"}, and a trailing delimiter adds a
        // final "".
        for (start = 0; text.indexOf(delimiter, start) >= start; start = idx + delimLength) {
            idx = text.indexOf(delimiter, start);
            if (idx == start) {
                vector.addElement("");
            } else {
                vector.addElement(text.substring(start, idx));
            }
        }
        if (start < text.length()) {
            vector.addElement(text.substring(start));
        } else {
            vector.addElement("");
        }
        String[] parts = new String[vector.size()];
        vector.copyInto(parts);
        return parts;
    }

    // Drops the last character and shifts digits and capital letters back by three, wrapping around.
    private static String rotateChars(String text) {
        // Letters outside A-Z and non-digit bytes pass through unchanged, e.g. 'D' gives 'A' and
        // '1' gives '8'.
        byte[] raw = text.substring(0, text.length() - 1).getBytes();
        byte[] rotated = new byte[raw.length];
        for (int i = 0; i < raw.length; i++) {
            byte ch = raw[i];
            if (ch >= '0' && ch <= '9') {
                ch = (byte) (ch + (ch <= '2' ? '\007' : -3));
            } else if (ch >= 'A' && ch <= 'Z') {
                ch = (byte) (ch + (ch <= 'C' ? '\027' : -3));
            }
            rotated[i] = ch;
        }
        return new String(rotated);
    }

    // Encodes the joined ids in base 62, padded with leading zeros to five characters.
    private static String buildCpCode(String cpId, String gameId, String channelId) {
        int value = Integer.parseInt(new StringBuffer().append(cpId).append(gameId).append(channelId).toString());
        // 916132831 is 62^5 - 1, the largest value that fits in five base-62 digits.
        if (value > 916132831) {
            throw new IllegalArgumentException(new StringBuffer("cpId:").append(cpId).append("gameId:").append(gameId).append("channelId:").append(channelId).append(", too large! unsupports!@_@").toString());
        }
        byte[] digits = new byte[200];
        int pos = 0;
        while (true) {
            int digit = value % 62;
            byte ch;
            // 0-9 map to '0'-'9', 10-35 to 'A'-'Z' and 36-61 to 'a'-'z'. Digits are produced least
            // significant first.
            if (digit >= 10 && digit < 36) {
                ch = (byte) ((digit - 10 + 65));
            } else if (digit >= 36 && digit < 62) {
                ch = (byte) ((digit - 36 + 97));
            } else {
                ch = (byte) ((digit - 0 + 48));
            }
            digits[pos++] = ch;
            // Example: 100 gives 38 ('c'), then (100-38)/62 = 1 ('1'). The digits reverse to "1c",
            // which is padded to "0001c".
            if (value < 62) {
                String encoded = new String(compactBytes(digits));
                int padding = 5 - encoded.length();
                if (padding == 0) {
                    return encoded;
                }
                StringBuffer buffer = new StringBuffer();
                for (int k = 0; k < padding; k++) {
                    buffer.append('0');
                }
                buffer.append(encoded);
                return buffer.toString();
            }
            value = (value - digit) / 62;
        }
    }

    // Returns the written (positive) bytes in reverse order.
    private static byte[] compactBytes(byte[] input) {
        // Relies on unwritten slots staying 0 while written digits are positive ASCII. Reversing
        // puts the written bytes at the end, where they are copied from.
        byte[] reversed = new byte[input.length];
        int count = 0;
        for (int index = 0; index < input.length; index++) {
            byte b1 = input[index];
            if (b1 > 0) {
                count++;
            }
            reversed[input.length - index - 1] = b1;
        }
        byte[] trimmed = new byte[count];
        for (int index = 0; index < count; index++) {
            trimmed[index] = reversed[reversed.length - count + index];
        }
        return trimmed;
    }
}
