package com.talvevo.attr;

import static org.junit.Assert.*;
import static standin.TestHome.cert;
import static standin.TestHome.sorted;

import java.security.cert.X509Certificate;

import jit.pms.certdistribution.LDAPException;
import jit.pms.certdistribution.test_2;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandIn;
import standin.TestHome;

public class JitPSPCompTest {
    static StandIn standIn;

    @BeforeClass
    public static void home() throws Exception {
        standIn = TestHome.start();
        // Loading the configuration here keeps its one-time output out of the text that test_2 is
        // later required not to print.
        JMConfig.getInstance(); // prints a line when first loaded
    }

    static jitPSPComp comp() {
        jitPSPComp comp = new jitPSPComp();
        comp.setLDAPIp("127.0.0.1");
        comp.setLDAPPort("1389");
        return comp;
    }

    @Test
    public void rolesOfTheUsersAttributeCertificates() throws Exception {
        X509Certificate zhang = cert("zhang");
        assertEquals("roleA:roleB", sorted(comp().getRoleValue("c=cn", zhang, "13000", "420000")));
        // The encoded form of the same certificate must give the same roles.
        assertEquals("roleA:roleB", sorted(comp().getRoleValue("c=cn", zhang.getEncoded(), "13000", "420000")));
        // A user without attribute certificates gets an empty string, not null.
        assertEquals("", comp().getRoleValue("c=cn", cert("li"), "13000", "420000"));
    }

    @Test
    public void privilegesOfARoleAndOfAUser() throws Exception {
        assertEquals("res1|read:res1|write", sorted(comp().getRolePriv("c=cn", "roleA", "13000", "420000")));
        X509Certificate zhang = cert("zhang");
        assertEquals("res3|print", comp().getUserPriv("c=cn", zhang, "13000", "420000"));
        assertEquals("res3|print", comp().getUserPriv("c=cn", zhang.getEncoded(), "13000", "420000"));
        assertEquals("", comp().getUserPriv("c=cn", cert("li"), "13000", "420000"));
        // a search that fails twice is an error, not an empty answer
        try {
            comp().getRolePriv("o=none", "roleA", "13000", "420000");
            fail();
        } catch (LDAPException expected) {
        }
    }

    @Test
    public void emptyArgumentsGiveEmptyAnswersAndBadBytesThrow() throws Exception {
        jitPSPComp comp = comp();
        assertEquals("", comp.getRoleValue("", cert("zhang"), "13000", "420000"));
        assertEquals("", comp.getRoleValue("c=cn", new byte[0], "13000", "420000"));
        assertEquals("", comp.getRolePriv("c=cn", "", "13000", "420000"));
        assertEquals("", comp.getUserPriv("c=cn", cert("zhang"), "", "420000"));
        assertEquals("", comp.getUserPriv("c=cn", (X509Certificate) null, "13000", "420000"));
        try {
            // Bytes that are not a certificate raise LDAPException instead of giving an empty
            // string.
            comp.getUserPriv("c=cn", new byte[] {1, 2, 3}, "13000", "420000");
            fail();
        } catch (LDAPException expected) {
        }
    }

    @Test
    public void test2IsQuietWhenTheDirectoryAnswersAndPrintsTheFailureWhenNot() throws Exception {
        TestHome.Run test2 = new TestHome.Run() {
            public void run() {
                test_2.main(new String[0]);
            }
        };
        // printed returns the output written while the runnable runs, so an empty string means
        // test_2 printed nothing.
        assertEquals("", TestHome.printed(test2));
        String printed;
        try {
            // LDAPConfig's port is static, so port 1 redirects every later lookup that reads it,
            // and finally restores 1389 so that other tests still reach the directory.
            new jit.pms.certdistribution.LDAPConfig().setPort(1);
            printed = TestHome.printed(test2);
        } finally {
            new jit.pms.certdistribution.LDAPConfig().setPort(1389);
        }
        // The printed failure must name the unreachable address.
        assertTrue(printed, printed.indexOf("127.0.0.1:1") != -1);
    }
}
