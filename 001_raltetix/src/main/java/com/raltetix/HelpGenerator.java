/*
 * Walks the webapp/xweb-res tree, relative to the working directory, and writes a properties file
 * with one line per .xwb resource. main opens the writer and starts the walk. walkContent recurses
 * depth-first in directory-listing order. formatFileHelp turns each absolute path into a dotted
 * name, or null for other files, and formatUrlHelp shortens that name to build the value.
 */
package com.raltetix;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class HelpGenerator {

    static String path = "webapp/xweb-res/FPM_HELP/helpLoaderMapping.properties";
    /**
     * The output file lies inside the walked tree but ends in .properties, so it is never written
     * as an entry. FileWriter empties it on every run.
     */
    static File file = new File(path);
    static String root = "webapp/xweb-res";
    static File xwebDir = new File(root);

    public static void main(String[] args) throws IOException {
        FileWriter fw = new FileWriter(file);
        HelpGenerator help = new HelpGenerator();
        help.walkContent(xwebDir, fw);
        fw.flush();
        fw.close();
    }

    private void walkContent(File dir, FileWriter fw) throws IOException {
        if (!dir.isDirectory()) {
            return;
        }
        // process dir
        String[] files = dir.list();
        for (String filename : files) {
            File item = new File(dir, filename);
            if (item.isDirectory()) {
                walkContent(item, fw);
            } else {
                String helpPath = item.getAbsolutePath();
                
                // A null result marks a file not ending in .xwb, and such files are skipped.
                helpPath = formatFileHelp(helpPath);

                if (helpPath != null) {
                    String urlHelp = formatUrlHelp(helpPath);
                    // Writes one key=value line. For example, the key "help.Main" gives the line
                    // "help.Main=help.Main".
                    fw.write(helpPath + "=" + urlHelp + "\n");
                }
            }
        }
    }

    private String formatUrlHelp(String helpPath) throws IOException {
        StringBuilder sb = new StringBuilder();
        // For example, "a.bcdef.Main" splits into three parts and becomes "a.bcd_Main". A name
        // with no dot has only one part, so it takes the first branch and ends with a dot, as in
        // "Main.".
        String[] urlParts = helpPath.split("\\.");
        int index = 0;
        for (String part : urlParts) {
            if (index == 0) {
                sb.append(urlParts[index] + ".");
            } else if (index == urlParts.length-1) {
                sb.append(urlParts[index]);
            } else {
                // middle segments are abbreviated to at most three characters
                sb.append(urlParts[index].substring(0, Math.min(3, urlParts[index].length())) + "_");
            }
            index++;
        }
        return sb.toString();
    }

    private String formatFileHelp(String helpPath) {
        if (!helpPath.endsWith(".xwb")) {
            return null;
        }
        // Cuts everything through "xweb-res" and the separator (9 characters) and the 4-character
        // ".xwb" suffix, so ".../xweb-res/help/Main.xwb" becomes "help/Main", then "help.Main".
        helpPath = helpPath.substring(helpPath.indexOf("xweb-res" + File.separator) + 9, helpPath.length() - 4);
        helpPath = helpPath.replace(File.separator, ".");

        return helpPath;
    }
}
