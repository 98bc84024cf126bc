package com.talvevo.attr;

import static org.junit.Assert.*;
import static standin.TestHome.cert;
import static standin.TestHome.sorted;

import com.talvevo.exception.ParameterException;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandIn;
import standin.TestHome;

public class JitAcCompTest {
    static StandIn standIn;

    @BeforeClass
    public static void home() throws Exception {
        standIn = TestHome.start();
    }

    static JitAcComp comp(int type) throws Exception {
        JitAcComp comp = new JitAcComp();
        comp.setParameter("127.0.0.1", "1389");
        comp.isCheckCertPath(true);
        comp.isCheckCRL(true);
        comp.setNeedAudit(false);
        comp.setPrivilegeSetType(type);
        return comp;
    }

    static String priv(JitAcComp comp, String user) throws Exception {
        comp.setPKICertificate(cert(user));
        return sorted(comp.getPrivilegeList("127.0.0.1", "1389", "13000", "420000"));
    }

    @Test
    public void everyPublicWayGivesThePrivilegesFromTheSettings() throws Exception {
        JitAcComp comp = JitAcComp.getInstance();
        assertEquals("1001:1002:2001", sorted(comp.getPrivilegeList(cert("zhang"), "10.0.0.9")));
        // The singleton path sends an audit record that contains the application code, and
        // waitAudit must see it within five seconds.
        assertTrue(standIn.waitAudit("|13000|", 5000));
        assertEquals("1001:1002", sorted(comp.getPrivilegeList(cert("li"), "10.0.0.9", "13000", "420000")));
        assertEquals("1001:1002:2001", sorted(new JitAcComp().getPrivList(cert("zhang"))));

        JitAcComp updated = comp(2);
        // updateParam with the same addresses and codes must leave the privilege answer unchanged.
        updated.updateParam("127.0.0.1", "1389", "127.0.0.1", "1389", "13000", "420000");
        assertEquals("1001:1002:2001", priv(updated, "zhang"));
    }

    @Test
    public void privilegeSetTypeSelectsPersonalGroupOrBoth() throws Exception {
        // Read together: the first user has 1001:1002 under type 1 and 2001 under types -1 and 0,
        // and type 2 returns both. The second user has nothing under -1 but 1001:1002 under 0.
        assertEquals("2001", priv(comp(-1), "zhang"));
        assertEquals("", priv(comp(-1), "li"));
        assertEquals("1001:1002", priv(comp(1), "zhang"));
        assertEquals("2001", priv(comp(0), "zhang"));
        assertEquals("1001:1002", priv(comp(0), "li"));
        assertEquals("1001:1002:2001", priv(comp(2), "zhang"));
    }

    @Test
    public void pathAndCrlChecksRefuseBadCertificates() throws Exception {
        String[] refused = {"stranger", "forged", "wang"};
        for (int i = 0; i < refused.length; i++) {
            try {
                priv(comp(2), refused[i]);
                fail(refused[i]);
            } catch (Exception expected) {
                // Any exception counts except ParameterException, which would mean the refusal
                // came from argument checks rather than from the path or CRL check.
                assertFalse(expected instanceof ParameterException);
            }
        }
        // without the checks the same certificates pass to the directory
        JitAcComp unchecked = comp(2);
        unchecked.isCheckCertPath(false);
        unchecked.isCheckCRL(false);
        // The certificate that the CRL check refused still has privileges in the directory once
        // both checks are off.
        assertEquals("1001:1002", priv(unchecked, "wang"));
    }

    @Test
    public void emptyParametersAreRefused() throws Exception {
        // One successful request for this application and local code comes first, because the null
        // results below depend on it.
        priv(comp(2), "zhang");
        String[][] params = {{"", "1389"}, {"127.0.0.1", ""}};
        for (int i = 0; i < params.length; i++) {
            try {
                comp(2).getPrivilegeList(params[i][0], params[i][1], "13000", "420000");
                fail(String.valueOf(i));
            } catch (ParameterException expected) {
            }
        }
        // once a JVM has served 13000420000, other codes (empty ones too) get no privileges
        assertNull(comp(2).getPrivilegeList("127.0.0.1", "1389", "", "420000"));
        assertNull(comp(2).getPrivilegeList("127.0.0.1", "1389", "13000", ""));
        try {
            // An empty audit address is refused even when a port is given.
            new JitAcComp().setAuditParameter("", "3000");
            fail();
        } catch (ParameterException expected) {
        }
    }

    @Test
    public void auditRecordsArriveByUdpAndByHttp() throws Exception {
        JitAcComp comp = comp(-1);
        comp.setAuditParameter("127.0.0.1", "3000");
        comp.setClientIP("10.1.2.3");
        priv(comp, "zhang");
        // The UDP record joins the subject DN, application code, privileges, the fixed field C01,
        // client IP and local code with '|'.
        assertTrue(standIn.waitAudit("UDP CN=张三 420101197001010011, OU=05, OU=04, O=03, L=02, L=01, ST=42, C=CN"
            + "|13000|2001|C01|10.1.2.3|420000", 5000));

        comp.setAuditMethod("http");
        priv(comp, "zhang");
        // Over HTTP the record is sent as a form post, and the space in the CN appears as '#'.
        assertTrue(standIn.waitAudit("HTTP POST dn=CN=张三#420101197001010011", 5000));

        // sendAuditInfo splits its fourth argument, 13000420000, into appCode 13000 and localCode
        // 420000, as the expected form fields show.
        comp.sendAuditInfo("CN=someone 1, C=CN", "T1", "10.9.9.9", "13000420000", "9001:9002");
        assertTrue(standIn.waitAudit("appCode=13000&privilege=9001:9002&userTypeCode=T1&userIP=10.9.9.9&localCode=420000",
            5000));
    }
}
