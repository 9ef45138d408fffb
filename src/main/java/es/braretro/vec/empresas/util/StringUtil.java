package es.braretro.vec.empresas.util;

public class StringUtil {

    /**
     * Replace patterns on a string.
     *
     * @param str
     *            String to be modified.
     * @param patterns
     *            The values that replace {0}, {1}, ... on the string.
     * @return Modified string.
     */
    public static String fill(String str, String[] patterns) {
        String modifiedStr = str;

        // Placeholders are replaced in index order, so text inserted earlier is scanned again. For
        // example, "{0}-{1}" with ["{1}", "x"] gives "x-x".
        for (int i = 0; i < patterns.length; i++) {
            modifiedStr = replace(modifiedStr, "{" + i + "}", patterns[i]);
        }

        return modifiedStr;
    }

    /**
     * Replace all the instances of <code>token</code> on <code>src</code> for
     * <code>substitution</code>.
     *
     * @param src
     *            The original string.
     * @param token
     *            The value to be replaced on the string.
     * @param substitution
     *            The value with will be replaced <code>token</code>.
     * @return The modified string.
     */
    public static String replace(String src, String token, String substitution) {
        String r = src;
        // Each pass searches from just after the inserted substitution. The token must be
        // non-empty, otherwise the loop may never end.
        int offset = r.indexOf(token);

        while (offset != -1) {
            String firstPortion = r.substring(0, offset);
            // Example: replacing "{0}" in "a{0}b" gives "a" + substitution + "b".
            String lastPortion = r.substring(offset + token.length());

            r = firstPortion + substitution + lastPortion;
            offset = r.indexOf(token, offset + substitution.length());
        }
        return r;
    }

    // Removes every occurrence of ch from str
    public static String remove(String str, char ch){
        String newStr;

        // When ch is absent, the same instance is returned without copying.
        if(str.indexOf(ch) != -1){

            newStr = "";
            char[] cArr = str.toCharArray();
            for(int i = 0; i < cArr.length; i++){
                if(cArr[i] != ch){
                    newStr += cArr[i];
                }
            }
        }else{
            newStr = str;
        }
        return newStr;
    }

}
