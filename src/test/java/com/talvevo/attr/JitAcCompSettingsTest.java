/*
 * Edits the test home's pmiToolkits.ini once before the tests run, then checks how JitAcComp
 * behaves with the edited file.
 */
package com.talvevo.attr;

import static org.junit.Assert.*;
import static standin.TestHome.cert;
import static standin.TestHome.sorted;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandIn;
import standin.TestHome;

/** JitAcComp with settings that leave out DownLoadInterval and useDefaultPrivilege and switch audit off */
public class JitAcCompSettingsTest {
    static StandIn standIn;

    @BeforeClass
    public static void home() throws Exception {
        standIn = TestHome.start();
        Path ini = TestHome.file("pmiToolkits.ini").toPath();
        // ISO-8859-1 maps each byte to one char and back, so apart from the edits the file is
        // rewritten byte for byte.
        String settings = new String(Files.readAllBytes(ini), "ISO-8859-1");
        // (?m) lets ^ match at every line start, so each whole DownLoadInterval or
        // useDefaultPrivilege line, newline included, is removed.
        settings = settings.replaceAll("(?m)^(DownLoadInterval|useDefaultPrivilege)=.*\n", "")
            .replace("IsAudit=true", "IsAudit=false");
        Files.write(ini, settings.getBytes("ISO-8859-1"));
    }

    @Test
    public void missingSettingsKeepTheChecksAndAuditOffSendsNothing() throws Exception {
        try {
            new JitAcComp().getPrivList(cert("wang"));
            fail();
        } catch (Exception expected) {
            // The CRL check stays in force, and the refusal message must name the CRL.
            assertTrue(expected.getMessage(), expected.getMessage().indexOf("CRL") != -1);
        }
        JitAcComp comp = JitAcComp.getInstance();
        assertEquals("1001:1002:2001", sorted(comp.getPrivilegeList(cert("zhang"), "10.0.0.9")));
        // waitAudit returning false after one second shows that no audit record with the
        // application code arrived.
        assertFalse(standIn.waitAudit("|13000|", 1000));

        // with the directory gone, li gets no privileges, not those of the user before
        standIn.directory.shutDown(true);
        assertNull(comp.getPrivilegeList(cert("li"), "10.0.0.9"));
    }
}
