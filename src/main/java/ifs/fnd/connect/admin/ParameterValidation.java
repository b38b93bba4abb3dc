/*
 * Checks that a method definition is two identifiers joined by a separator: '.' when oracle is
 * set, ':' otherwise. validateMethod splits at the first separator and hands both sides to
 * isIdentifier, and rejections are logged at debug level.
 */
package ifs.fnd.connect.admin;

import ifs.fnd.log.Logger;
import ifs.fnd.util.Str;

public class ParameterValidation {

    public static boolean validateMethod(String methDef, boolean oracle, Logger log) {
        if (Str.isEmpty(methDef)) {
            if (log.debug) {
                log.debug("Method name [&1] is empty", new Object[]{methDef});
            }
            return false;
        }
        final char sep = oracle ? '.' : ':';
        int ix = methDef.indexOf(sep);

        if (log.debug) {
            if (!(ix > 0 && ix < methDef.length() - 1)) {
                log.debug("Method name [&1] is invalid", new Object[]{methDef});
            }
        }

        // The separator needs at least one character on each side. With oracle set, "PKG.PROC"
        // splits at 3 into PKG and PROC, while ".P" and "P." fail here. A second separator, as in
        // "A.B.C", lands in the right part and fails the character check.
        return ix > 0 && ix < methDef.length() - 1 &&
                isIdentifier(methDef.substring(0, ix), oracle, log) &&
                isIdentifier(methDef.substring(ix + 1), oracle, log);
    }

    private static boolean isIdentifier(String str, boolean oracle, Logger log) {
        if (Str.isEmpty(str)) {
            if (log.debug) {
                log.debug("Invalid empty identifier", new Object[0]);
            }
            return false;
        }
        str = str.trim();
        if (oracle && str.length() > 128) {
            if (log.debug) {
                log.debug("Identifier [&1] is invalid: longer then 128 characters", new Object[]{str});
            }
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            final char ch = str.charAt(i);
            // The first character must be an ASCII letter; later ones may also be digits, '_', '$'
            // and, for oracle, '#'.
            if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')
                    || (i > 0 && ((ch >= '0' && ch <= '9') || ch == '_' || ch == '$' || (oracle && ch == '#')))) {
                continue;
            }
            if (log.debug) {
                log.debug("Identifier [&1] is invalid", new Object[]{str});
            }
            return false;
        }
        if (log.debug) {
            log.debug("Identifier [&1] is valid", new Object[]{str});
        }
        return true;
    }
}
