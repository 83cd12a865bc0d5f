/*
 * Checks VariableResolver's ${...} expansion against a map holding an Integer and a File: map
 * keys, getter chains, method calls with literal arguments, text mixing several variables, and the
 * nulls and errors for unknown names.
 */
package com.lornelix.commons.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lornelix.commons.BadConfigException;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class VariableResolverTest {

    private final VariableResolver resolver = new VariableResolver();

    private Map<String, Object> vars() {
        Map<String, Object> m = new HashMap<>();
        m.put("amount", 42);
        m.put("file", new File("/opt/app/Report-2024.txt"));
        return m;
    }

    @Test
    public void resolvesMapKeysGettersAndMethodCalls() throws Exception {
        // A lone variable, even with spaces around it, keeps its type: 42 comes back as an
        // Integer, not as text.
        assertEquals(42, resolver.translateVariables(" ${amount} ", vars()));
        // "Report-2024.txt".substring(0,6) is "Report", upper-cased to "REPORT".
        assertEquals("REPORT", resolver.translateVariables("${file.name.substring(0,6).toUpperCase()}", vars()));
        assertEquals("Report-2024.txt_bak", resolver.translateVariables("${file.name.concat('_bak')}", vars()));
        // Inside text an unresolved variable becomes empty, while a lone unresolved one gives
        // null.
        assertEquals("n=42, f=Report-2024.txt, x=",
                resolver.translateVariables("n=${amount}, f=${file.name}, x=${none.a}", vars()));
        // A name under dbfunction resolves to the part after that prefix.
        assertEquals("sysdate", resolver.translateVariables("${dbfunction.sysdate}", vars()));
        assertNull(resolver.translateVariables("${none.name}", vars()));
    }

    @Test
    public void actualVarNameOfASingleVariable() {
        assertEquals("a.b", resolver.getActualVarName(" ${a.b} "));
        // Two variables in one string, or none, give no single name.
        assertNull(resolver.getActualVarName("${a}${b}"));
        assertNull(resolver.getActualVarName("a"));
    }

    @Test(expected = BadConfigException.class)
    public void unknownMethodIsABadConfig() throws Exception {
        // A method the target object lacks raises BadConfigException.
        resolver.translateVariables("${file.noSuchMethod()}", vars());
    }
}
