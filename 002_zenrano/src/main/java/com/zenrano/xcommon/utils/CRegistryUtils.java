/*
 * Reads one Windows registry value by running reg query through CRuntimeUtils and cutting the
 * value text out of the command's printed output, using the token for the requested type.
 */
package com.zenrano.xcommon.utils;

public class CRegistryUtils {
    static public final short TYPE_REG_SZ = 1;
    static public final short TYPE_REG_EXPAND_SZ = 2;
    static public final short TYPE_REG_DWORD = 3;
    static final private String REG_SZ_TOKEN = "REG_SZ";
    static final private String REG_EXPAND_SZ_TOKEN = "REG_EXPAND_SZ";
    static final private String REG_DWORD_TOKEN = "REG_DWORD";

    public static String getRegistryValue(String regKey, short regType)
    {
        String regOutput;
        int index;

        // The result is everything after the first occurrence of the type's token, to the end of
        // the joined output, trimmed. For output "Name    REG_SZ    abc" this gives "abc". Null is
        // returned when the token is absent, when the command failed and output is "", or when
        // regType is unknown.
        regOutput = CRuntimeUtils.returnOutputStreamCodeFromExec("cmd /c reg query " + regKey);

        switch (regType)
        {
            case TYPE_REG_SZ:
                index = regOutput.indexOf(REG_SZ_TOKEN);
                if (index < 0) {
                    return null;
                }
                return regOutput.substring(index + REG_SZ_TOKEN.length()).trim();
            case TYPE_REG_EXPAND_SZ:
                index = regOutput.indexOf(REG_EXPAND_SZ_TOKEN);
                if (index < 0) {
                    return null;
                }
                return regOutput.substring(index + REG_EXPAND_SZ_TOKEN.length()).trim();
            case TYPE_REG_DWORD:
                index = regOutput.indexOf(REG_DWORD_TOKEN);
                if (index < 0) {
                    return null;
                }
                return regOutput.substring(index + REG_DWORD_TOKEN.length()).trim();
            default:
                break;
        }

        return null;
    }
}
