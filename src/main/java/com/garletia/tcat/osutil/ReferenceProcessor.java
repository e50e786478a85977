package com.garletia.tcat.osutil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves environment variable references in a value: <code>$NAME</code>, <code>${NAME}</code> and
 * <code>%NAME%</code>.
 */
public class ReferenceProcessor
{
    /**
     * The alternatives are tried in order, so "${A}" is read as a braced reference and not as "$"
     * followed by text. A name starts with a letter or underscore, so "$1" and "%%" are left as
     * they are.
     */
    private static final Pattern REFERENCE = Pattern.compile(
            "\\$\\{([A-Za-z_][A-Za-z0-9_]*)\\}|\\$([A-Za-z_][A-Za-z0-9_]*)|%([A-Za-z_][A-Za-z0-9_]*)%");

    private ReferenceProcessor()
    {
    }

    /**
     * Replaces the references to the variables in vars by their values, also inside those values when
     * recursive. A reference to a variable that vars does not hold is kept when keepUnknown, else it is
     * an IllegalArgumentException, as is a variable that refers to itself through others. Names are
     * case-insensitive on Windows.
     */
    public static String resolveRefs(String value, Map<String, String> vars, boolean recursive, boolean keepUnknown,
            String osName)
    {
        // osName must not be null. Any name starting with "Windows" makes the lookup
        // case-insensitive.
        return resolve(value, vars, recursive, keepUnknown, osName.startsWith("Windows"), new ArrayList<String>());
    }

    private static String resolve(String value, Map<String, String> vars, boolean recursive, boolean keepUnknown,
            boolean ignoreCase, List<String> resolving)
    {
        Matcher matcher = REFERENCE.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (matcher.find())
        {
            String name = name(matcher);
            String resolved = lookup(vars, name, ignoreCase);
            if (resolved == null)
            {
                if (!keepUnknown)
                {
                    throw new IllegalArgumentException("Unknown variable " + name + " in " + value);
                }
                // An unknown reference is put back in the form it was written.
                resolved = matcher.group();
            }
            else if (recursive)
            {
                // resolving holds the names, as written, on the current expansion path. E.g. A=$B
                // with B=$A throws on reaching A again.
                if (resolving.contains(name))
                {
                    throw new IllegalArgumentException("Cyclic reference to variable " + name);
                }
                resolving.add(name);
                resolved = resolve(resolved, vars, true, keepUnknown, ignoreCase, resolving);
                // Removed after use, so a later sibling reference to the same name is not taken
                // for a cycle.
                resolving.remove(resolving.size() - 1);
            }
            // quoteReplacement keeps "$" and "\" in values literal; without it appendReplacement
            // would read them as group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(resolved));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Rewrites the references left in value in the form of that OS's shell: %NAME% on Windows, ${NAME}
     * elsewhere.
     */
    public static String convertEnvVarRefs(String value, String osName)
    {
        boolean windows = osName.startsWith("Windows");
        Matcher matcher = REFERENCE.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (matcher.find())
        {
            String name = name(matcher);
            // Every form is rewritten, e.g. $HOME becomes %HOME% on Windows and ${HOME} elsewhere.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(windows ? "%" + name + "%" : "${" + name + "}"));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static String name(Matcher matcher)
    {
        // Exactly one group matched: 1 for ${NAME}, 2 for $NAME, 3 for %NAME%.
        for (int i = 1; i <= 3; i++)
        {
            if (matcher.group(i) != null)
            {
                return matcher.group(i);
            }
        }
        return null;
    }

    private static String lookup(Map<String, String> vars, String name, boolean ignoreCase)
    {
        // An exact key wins. The case-insensitive scan is only a fallback, and for keys that
        // differ only in case it returns the first the map iterates.
        if (!ignoreCase || vars.containsKey(name))
        {
            return vars.get(name);
        }
        for (Map.Entry<String, String> entry : vars.entrySet())
        {
            if (entry.getKey().equalsIgnoreCase(name))
            {
                return entry.getValue();
            }
        }
        return null;
    }
}
