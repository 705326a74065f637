/* Stand-in for the maker's library com.mellano.config (not the real product): written from how AIF calls it. */
package com.mellano.config.core.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Path strings of a configuration tree. A reference node holds the path of the node it refers
 * to, relative to the reference node itself: from /A/Aif/Resources/Ejb/Connection the node
 * /A/Aif/Connections/Connection[2] is "../../../Connections/Connection[2]".
 */
public final class ConfigUtil {

    private ConfigUtil() {
    }

    /** The path that leads from the node at fromPath to the node at toPath (both absolute). */
    public static String absoluteToRelativeConfig(String fromPath, String toPath) {
        if (fromPath == null || toPath == null || !fromPath.startsWith("/") || !toPath.startsWith("/")) {
            return toPath;
        }
        List<String> from = steps(fromPath);
        List<String> to = steps(toPath);
        int common = 0;
        while (common < from.size() && common < to.size() && sameStep(from.get(common), to.get(common))) {
            common++;
        }
        List<String> result = new ArrayList<String>();
        for (int i = common; i < from.size(); i++) {
            result.add("..");
        }
        result.addAll(to.subList(common, to.size()));
        return result.isEmpty() ? "." : String.join("/", result);
    }

    /** The absolute path of relPath read from the node at basePath (relPath may be absolute). */
    public static String relativeToAbsoluteConfig(String basePath, String relPath) {
        if (relPath == null) {
            return basePath;
        }
        String rel = relPath.trim();
        List<String> result = rel.startsWith("/") || basePath == null ? new ArrayList<String>() : steps(basePath);
        for (String step : steps(rel)) {
            if ("..".equals(step)) {
                if (!result.isEmpty()) {
                    result.remove(result.size() - 1);
                }
            } else if (!".".equals(step)) {
                result.add(step);
            }
        }
        return "/" + String.join("/", result);
    }

    /** The steps of a path; a '/' inside [...] or quotes does not split. */
    private static List<String> steps(String path) {
        List<String> steps = new ArrayList<String>();
        StringBuilder step = new StringBuilder();
        int depth = 0;
        char quote = 0;
        for (char c : path.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == '/' && depth == 0) {
                if (step.length() > 0) {
                    steps.add(step.toString());
                }
                step.setLength(0);
                continue;
            }
            step.append(c);
        }
        if (step.length() > 0) {
            steps.add(step.toString());
        }
        return steps;
    }

    /** "Connection" and "Connection[1]" name the same step. */
    private static boolean sameStep(String a, String b) {
        return stripFirstIndex(a).equals(stripFirstIndex(b));
    }

    private static String stripFirstIndex(String step) {
        return step.endsWith("[1]") ? step.substring(0, step.length() - 3) : step;
    }
}
