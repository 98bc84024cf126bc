/*
 * Runs ConfigKit's console check on certificate files that StandIn wrote into the test home and
 * checks the printout. For the valid user it also waits for StandIn's audit server to receive a
 * record carrying the privileges and the role.
 */
package com.talvevo.util;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandIn;
import standin.TestHome;

public class ConfigKitConsoleTest {
    static StandIn standIn;

    @BeforeClass
    public static void home() throws Exception {
        standIn = TestHome.start();
    }

    /**
     * Captures what doConsoleTest prints for <user>.cer. home() must have run first, so that the
     * certificate files exist.
     */
    static String console(final String user) throws Exception {
        return TestHome.printed(new TestHome.Run() {
            public void run() {
                ConfigKit.doConsoleTest(TestHome.file(user + ".cer").getPath(), "13000", "420000");
            }
        });
    }

    @Test
    public void printsThePrivilegesOfAValidUserAndSendsTheAudit() throws Exception {
        String out = console("zhang");
        assertTrue(out, out.indexOf("get Privilege successful") != -1);
        // 1001:1002 come from the C01 group certificate and 2001 from zhang's own certificate in
        // StandIn's directory.
        assertTrue(out, out.indexOf("The Privilege is[1001:1002:2001]") != -1);
        assertTrue(standIn.waitAudit("|13000|1001:1002:2001|C01|", 5000));
    }

    @Test
    public void printsTheFailureOfARevokedUser() throws Exception {
        String out = console("wang");
        assertTrue(out, out.indexOf("get Privilege failed") != -1);
        assertTrue(out, out.indexOf("The Privilege is[]") != -1);
    }
}
