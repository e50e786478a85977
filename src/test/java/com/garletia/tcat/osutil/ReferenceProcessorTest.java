/*
 * Tests ReferenceProcessor over a map in which LOGS refers to BASE. The cases show the roles of
 * resolveRefs' arguments: with the third false, references inside a variable's value are left
 * unresolved, with the fourth true unknown references are kept, and with it false they throw. The
 * last argument names the operating system and decides name case and the output form of
 * convertEnvVarRefs.
 */
package com.garletia.tcat.osutil;

import static com.garletia.tcat.osutil.ReferenceProcessor.convertEnvVarRefs;
import static com.garletia.tcat.osutil.ReferenceProcessor.resolveRefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ReferenceProcessorTest {
    private final Map<String, String> vars = new HashMap<String, String>();

    {
        vars.put("BASE", "/srv");
        vars.put("LOGS", "${BASE}/logs");
    }

    @Test
    public void resolvesEveryFormRecursivelyKeepingUnknown() {
        // The $NAME, ${NAME} and %NAME% forms all resolve on Linux, and LOGS resolves again inside
        // to /srv/logs.
        assertEquals("/srv/logs:/srv:/srv", resolveRefs("$LOGS:${BASE}:%BASE%", vars, true, false, "Linux"));
        assertEquals("${BASE}/logs", resolveRefs("$LOGS", vars, false, false, "Linux"));
        // Unknown $NOPE is kept exactly as written.
        assertEquals("/srv/$NOPE", resolveRefs("$BASE/$NOPE", vars, true, true, "Linux"));
        // With a Windows name, %base% matches BASE regardless of case.
        assertEquals("/srv", resolveRefs("%base%", vars, true, false, "Windows 10"));
        // On Linux $base does not match BASE and is kept as unknown.
        assertEquals("$base", resolveRefs("$base", vars, true, true, "Linux"));
    }

    @Test
    public void rejectsCyclesAndUnknownVariables() {
        vars.put("A", "x$B");
        vars.put("B", "${A}");
        // The cycle A to B to A raises IllegalArgumentException, and so does the unknown NOPE when
        // unknowns are not kept.
        assertThrows(IllegalArgumentException.class, () -> resolveRefs("$A", vars, true, true, "Linux"));
        assertThrows(IllegalArgumentException.class, () -> resolveRefs("$BASE$NOPE", vars, true, false, "Linux"));
    }

    @Test
    public void convertsReferencesToTheShellForm() {
        // Every form becomes ${NAME} on Linux and %NAME% on Windows.
        assertEquals("${A}/${B}:${C}", convertEnvVarRefs("$A/${B}:%C%", "Linux"));
        assertEquals("%A%/%B%:%C%", convertEnvVarRefs("$A/${B}:%C%", "Windows 7"));
    }
}
