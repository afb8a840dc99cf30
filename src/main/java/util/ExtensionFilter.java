/*
 * Accepts every directory, and accepts a file only when the text after its last dot, lowercased,
 * is in the set given to the constructor; a name with no dot is rejected.
 */
package util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public class ExtensionFilter implements FilenameFilter {
    private HashSet extensions = new HashSet();

    public ExtensionFilter(String[] exts) {
        if (exts != null) {
            this.extensions.addAll(Arrays.asList(exts));
        }
    }

    /**
     * Entries are stored exactly as passed but the lookup is lowercased, so only lowercase entries
     * can ever match.
     */
    public boolean isAllowedExtension(String extension) {
        return this.extensions.contains(extension.toLowerCase(Locale.US));
    }

    @Override
    public boolean accept(File dir, String name) {
        File file = new File(dir + File.separator + name);
        if (file.isDirectory()) {
            return true;
        }
        int last = name.lastIndexOf('.');
        if (last != -1) {
            if (isAllowedExtension(((String) name.subSequence(last + 1, name.length())).toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }
}
