package com.jalretia.modules.drive.utils.export;

import com.jalretia.lib.Optional;

/**
 * Strips or cuts characters in a file name so it can be used as an entry name in an exported
 * archive.
 */
public class DriveNameFormatter {

    /**
     * This function formats a filename cutting it if it is too long.
     *
     * @param maxLength the maximum accepted length
     * @param name      the file name
     */
    public String getFormattedName(
            final int maxLength,
            final String name
                                  ) {
        String extension = "";
        String baseName = name;
        // A name with no dot gets an empty extension. Otherwise the extension starts at the last
        // dot, so "a.b.txt" gives ".txt".
        if (name.matches(".*\\..*$")) {
            extension = name.substring(name.lastIndexOf("."));
            baseName = name.substring(0, name.lastIndexOf("."));
        }
        return getFormattedName(maxLength, baseName, extension);
    }

    /**
     * This function formats a filename cutting it if it is too long.
     *
     * @param maxLength the maximum accepted length
     * @param name      the file name
     * @param extension the file extension
     */
    public String getFormattedName(
            final int maxLength,
            final String name,
            final String extension
                                  ) {
        // Truncation runs before the removals below, so the result can end up shorter than
        // maxLength.
        String resultName = truncateName(maxLength, name, extension);
        resultName = replaceBackSlashWithUnderscore(resultName);
        resultName = replaceNotSupportedWin(resultName);
        resultName = replaceNotSupportedUnix(resultName);
        resultName = replaceSlashWithUnderscore(resultName);

        return resultName;
    }

    /**
     * Replaces an empty name and the characters / \ : ? + * % with underscores.
     *
     * @param text the name to be formatted
     */
    public static String normalizeNameForDrive(final String text) {
        return Optional.of(text).orElse("_").replaceAll("(^$|[/\\\\:?+*%])", "_");
    }

    private String truncateName(
            final int maxLength,
            String name,
            String extension
                               ) {
        if (name.length() > maxLength) {
            // Requires extension.length() <= maxLength, or substring throws. With maxLength 130
            // and extension " (2)", a 200-char name keeps 126 chars and " (2)" is re-added: 130 in
            // total.
            name = name.substring(0, maxLength - extension.length());
            extension = extension.trim();
            if (extension.startsWith("(")) {
                extension = " " + extension;
            }
            name += extension;
        } else {
            name += extension.trim();
        }
        return name;
    }

    /**
     * Replace slash with underscore
     */
    private String replaceSlashWithUnderscore(String resultName) {
        return resultName.replaceAll("/", "_");
    }

    private String replaceBackSlashWithUnderscore(String resultName) {
        // Backslashes are removed, not replaced.
        return resultName.replaceAll("\\\\", "");
    }

    private String replaceNotSupportedWin(String resultName) {

        // Each of these characters is removed, so a name made only of them becomes empty.
        resultName = resultName.replaceAll("~", "");
        resultName = resultName.replaceAll("\\?", "");
        resultName = resultName.replaceAll(":", "");
        resultName = resultName.replaceAll("\"", "");
        resultName = resultName.replaceAll("'", "");
        resultName = resultName.replaceAll("\\*", "");
        resultName = resultName.replaceAll("\\|", "");
        resultName = resultName.replaceAll("<", "");
        resultName = resultName.replaceAll(">", "");
        resultName = resultName.replaceAll("\\[", "");
        resultName = resultName.replaceAll("\\]", "");
        resultName = resultName.replaceAll("\\}", "");
        resultName = resultName.replaceAll("\\{", "");

        return resultName;
    }

    private String replaceNotSupportedUnix(String resultName) {
        resultName = resultName.replaceAll("\\&", "");
        return resultName;
    }
}
