/*
 * Accepts names ending in .htm, .html, .xhtm or .xhtml in any letter case, e.g. page.HTML, and the
 * whole name must match.
 */
package tdg.cedar.experiments;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class HtmlFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        assert file != null;
        
        return Pattern.matches("^.*?\\.[Xx]?[Hh][Tt][Mm][Ll]?",file.getName());
    }
    
}
