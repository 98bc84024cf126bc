/*
 * Checks GARoleMatcher on a small rule text with one role in each of the global, extended and
 * custom sets. It tests which roles a map of values matches, with their order and type. It also
 * tests that one matcher used by two threads keeps each call's values apart, and that rules in a
 * string do not depend on the default charset. Broken rules must give MatchException. main is the
 * child program of the charset test.
 */
package jit.pms.app.rolerules;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class GARoleMatcherTest {

    /**
     * G1 needs Province EQ 01 and Position UNEQ 0002. E1 needs City EQ 01 or LocalCode EQ 010000.
     * C1 needs City UNEQ 01.
     */
    static final String RULES = "<RoleRules><RoleSet>"
        + "<GlobalRoleSet><Role Code='G1' Name='g' Operater='AND'>"
        + "<Province Operater='EQ'>01</Province><Position Operater='UNEQ'>0002</Position></Role></GlobalRoleSet>"
        + "<ExtendedRoleSet><Role Code='E1' Name='e' Operater='OR'>"
        + "<City Operater='EQ'>01</City><LocalCode Operater='EQ'>010000</LocalCode></Role></ExtendedRoleSet>"
        + "<CustomRoleSet><Role Code='C1' Name='c' Operater='AND'><City Operater='UNEQ'>01</City></Role></CustomRoleSet>"
        + "</RoleSet></RoleRules>";

    @Test
    public void matchesRolesOfEachSetInOrderWithTheirTypes() throws Exception {
        HashMap values = new HashMap();
        values.put(GARoleMatcher.PROVINCE, "01");
        values.put(GARoleMatcher.POSITION, "0001");
        values.put(GARoleMatcher.LOCAL_CODE, "010000");
        // Province 01 and Position 0001 satisfy G1, and LocalCode 010000 satisfies E1 through OR
        // even though City is absent. C1 needs City, which the map lacks. Types 0 and 1 follow the
        // global and extended sets.
        Role[] roles = new GARoleMatcher(RULES).match(values);
        assertEquals(2, roles.length);
        assertEquals("G1", roles[0].getCode());
        assertEquals(0, roles[0].getType());
        assertEquals("E1", roles[1].getCode());
        assertEquals(1, roles[1].getType());

        // a missing value fails UNEQ as well as EQ; nothing matched gives null
        values.put(GARoleMatcher.PROVINCE, "02");
        // Now G1 fails on Province 02, E1 has neither City nor LocalCode, and C1 still lacks City.
        values.remove(GARoleMatcher.LOCAL_CODE);
        assertNull(new GARoleMatcher(RULES).match(values));
    }

    @Test
    public void twoThreadsMatchingOnOneMatcherKeepTheirOwnValues() throws Exception {
        // The second map has Position 0002, so G1 fails; with no City or LocalCode, nothing
        // matches and the result is null. firstRole is G1 only if the first call still matches its
        // own values after the second call has run in the middle of it.
        final GARoleMatcher matcher = new GARoleMatcher(RULES);
        final CountDownLatch firstReads = new CountDownLatch(1), secondReads = new CountDownLatch(1);
        // the first map's first read waits (up to 1 s) until the second thread's matching reads its own map
        final HashMap first = new HashMap() {
            public Object get(Object key) {
                if (firstReads.getCount() > 0) {
                    firstReads.countDown();
                    try {
                        secondReads.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                return super.get(key);
            }
        };
        first.put(GARoleMatcher.PROVINCE, "01");
        first.put(GARoleMatcher.POSITION, "0001");
        HashMap second = new HashMap() {
            public Object get(Object key) {
                secondReads.countDown();
                return super.get(key);
            }
        };
        second.put(GARoleMatcher.PROVINCE, "01");
        second.put(GARoleMatcher.POSITION, "0002");
        final String[] firstRole = new String[1];
        Thread thread = new Thread() {
            public void run() {
                try {
                    // A MatchException, or no match at all, leaves firstRole null, and the last
                    // assertion then fails.
                    firstRole[0] = matcher.match(first)[0].getCode();
                } catch (MatchException e) {
                }
            }
        };
        thread.start();
        // Starts the second match only once the first thread is blocked inside its first read, so
        // the two calls overlap.
        firstReads.await();
        assertNull(matcher.match(second));
        thread.join();
        assertEquals("G1", firstRole[0]);
    }

    /** exits 0 when a Chinese role name of rules given as a string survives the JVM's default charset */
    public static void main(String[] args) throws Exception {
        HashMap values = new HashMap();
        values.put(GARoleMatcher.PROVINCE, "01");
        Role[] roles = new GARoleMatcher("<?xml version='1.0' encoding='UTF-8'?><RoleRules><RoleSet><GlobalRoleSet>"
            + "<Role Code='G1' Name='省厅领导' Operater='AND'><Province Operater='EQ'>01</Province></Role>"
            + "</GlobalRoleSet></RoleSet></RoleRules>").match(values);
        System.exit(roles != null && "省厅领导".equals(roles[0].getName()) ? 0 : 1);
    }

    @Test
    public void rulesInAStringDoNotDependOnTheDefaultCharset() throws Exception {
        // The child parses rules that declare UTF-8, while its default charset is ISO-8859-1,
        // which has no Chinese characters. Exit status 0 means 省厅领导 came back unchanged.
        Process p = new ProcessBuilder("java", "-Dfile.encoding=ISO-8859-1", "-cp", System.getProperty("java.class.path"),
            GARoleMatcherTest.class.getName()).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    @Test
    public void refusesBadRules() throws Exception {
        try {
            // An unclosed root element is refused already in the constructor.
            new GARoleMatcher("<RoleRules>");
            fail();
        } catch (MatchException expected) {
        }
        try {
            // The constructor accepts a root named R. The unknown operator XOR only surfaces on
            // match, with its name in the description.
            new GARoleMatcher("<R><RoleSet><GlobalRoleSet><Role Code='1' Name='n' Operater='XOR'/>"
                + "</GlobalRoleSet></RoleSet></R>").match(new HashMap());
            fail();
        } catch (MatchException expected) {
            assertTrue(expected.getDesc().indexOf("XOR") != -1);
        }
    }
}
