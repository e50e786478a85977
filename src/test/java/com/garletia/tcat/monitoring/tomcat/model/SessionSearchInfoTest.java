/*
 * Checks that each SessionSearchInfo criterion is used only when its text is valid: a bad regex, a
 * non-integer number of seconds, null or blank text each switch it off. With no valid criterion,
 * isUseSearch and isUseAttr are false as well. Valid values are then trimmed and parsed.
 */
package com.garletia.tcat.monitoring.tomcat.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SessionSearchInfoTest {
    @Test
    public void criteriaAreUsedOnlyWhenTheirTextIsValid() {
        SessionSearchInfo search = new SessionSearchInfo();
        search.setSessionId("[A-F");
        search.setAgeFrom("ten");
        search.setAgeTo(null);
        search.setIdleTimeFrom(" ");
        search.setIdleTimeTo("1.5");
        search.setLastIP("  ");
        // "[x" is an invalid regex, so the whole name list is unused even though "user" is valid.
        search.setAttrName("user,[x");
        assertFalse(search.isUseSessionId());
        assertFalse(search.isUseAgeFrom());
        assertFalse(search.isUseIdleTimeTo());
        assertFalse(search.isUseLastIP());
        assertFalse(search.isUseAttrName());
        assertFalse(search.isUseSearch());
        assertFalse(search.isUseAttr());

        // " 30 " trims to 30, and one valid criterion is enough to turn the search on.
        search.setAgeTo(" 30 ");
        assertTrue(search.isUseSearch());
        assertEquals(30, search.getAgeToSec());
        // Split on commas and trimmed; the empty entry after the last comma is dropped, leaving 2
        // patterns, and "cart.*" matches "cart1".
        search.setAttrName(" user , cart.* ,");
        assertEquals(2, search.getAttrNamePatterns().size());
        assertTrue(search.getAttrNamePatterns().get(1).matcher("cart1").matches());
        assertTrue(search.isUseAttr());
        search.setSessionId(" AB.* ");
        assertTrue(search.getSessionIdPattern().matcher("AB12").matches());
    }
}
