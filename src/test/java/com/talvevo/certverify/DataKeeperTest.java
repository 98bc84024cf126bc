/*
 * Starts DataKeeper with no cache file, so it rebuilds one from the directory, then checks the
 * daily refresh and the two certificate verifiers that use its data. All tests share the static
 * keeper built in @BeforeClass, whose CRL has a next update already an hour past.
 */
package com.talvevo.certverify;

import static org.junit.Assert.*;
import static standin.TestHome.cert;

import com.talvevo.attr.jitCertVerify;
import com.talvevo.exception.GACertCRLException;
import com.talvevo.exception.GACertSignException;

import java.io.File;
import java.lang.reflect.Field;
import java.security.cert.X509CRL;
import java.util.Date;

import jit.pms.app.rolerules.RoleMatcher;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandIn;
import standin.TestHome;

public class DataKeeperTest {
    static StandIn standIn;
    static DataKeeper dk;
    /**
     * nextUpdate is compared in whole seconds because the CRL keeps its times only to the second.
     */
    static Date pastDue = new Date(System.currentTimeMillis() - 3600000L);

    @BeforeClass
    public static void rebuildFromTheDirectory() throws Exception {
        standIn = TestHome.start();
        assertFalse(TestHome.file("cacheFile").exists());
        // The CRL is published before getInstance so that the first build loads this past-due one.
        standIn.publishCrl(pastDue);
        dk = DataKeeper.getInstance("127.0.0.1", "1389", "127.0.0.1", "1389", "13000", "420000");
    }

    static Date nextUpdate() {
        return ((X509CRL) dk.getCRLMap().get(StandIn.CHILD_CA_DN)).getNextUpdate();
    }

    @Test
    public void rebuildsTheFileThenTheDailyTaskRefreshesCrlAndRoleMatchers() throws Exception {
        assertTrue(TestHome.file("cacheFile").exists());
        assertTrue(dk.getCertMap().containsKey("CN=RootCA, O=GA, C=CN"));
        assertEquals(pastDue.getTime() / 1000, nextUpdate().getTime() / 1000);

        Date fresh = new Date(System.currentTimeMillis() + 2 * 86400000L);
        standIn.publishCrl(fresh);
        RoleMatcher before = dk.getRoleMatcher("13000", "420000");
        assertNotNull(before);
        // role matchers are rebuilt at most every 5 minutes: make the last build older than that
        Field last = DataKeeper.class.getDeclaredField("lastUpdateTime");
        last.setAccessible(true);
        last.setLong(null, System.currentTimeMillis() - 600000L);
        // the refreshed cache cannot be written (its temporary file is a folder): the old file stays
        File tmp = TestHome.file("cacheFile.tmp");
        long saved = TestHome.file("cacheFile").length();
        // A folder named cacheFile.tmp blocks the temporary write, and the delete in finally
        // removes the empty folder for later tests.
        assertTrue(tmp.mkdir());
        try {
            dk.dayAutoTask();
        } finally {
            tmp.delete();
        }
        // The refresh took the new CRL and new matchers into memory even though saving failed,
        // while the file on disk kept its old size.
        assertEquals(fresh.getTime() / 1000, nextUpdate().getTime() / 1000);
        assertNotSame(before, dk.getRoleMatcher("13000", "420000"));
        assertTrue(TestHome.file("cacheFile").isFile());
        assertEquals(saved, TestHome.file("cacheFile").length());
    }

    @Test
    public void checkOldWalksTheChainToTheRootAndChecksTheCrl() throws Exception {
        CertVerifier verifier = new CertVerifier();
        // The verifier gets this keeper's certificates and CRLs through the static setter before
        // any check.
        CertVerifier.setDataKeeper(dk);
        verifier.check_old(cert("zhang"), "path");
        verifier.check_old(cert("zhang"), "crl");
        try {
            verifier.check_old(cert("forged"), "path");
            fail();
        } catch (GACertSignException expected) {
        }
        try {
            verifier.check_old(cert("wang"), "crl");
            fail();
        } catch (GACertCRLException expected) {
        }
    }

    @Test
    public void jitCertVerifyChecksChainAndCrl() throws Exception {
        jitCertVerify verify = new jitCertVerify();
        verify.setParameter("127.0.0.1", "1389");
        verify.verify(cert("zhang"), true, true);
        // The second argument switches the CRL check and the third the chain check: the revoked
        // certificate passes with the CRL check off and fails with it on.
        verify.verify(cert("wang"), false, true);
        try {
            verify.verify(cert("wang"), true, false);
            fail();
        } catch (GACertCRLException expected) {
        }
        try {
            verify.verify(cert("forged"), false, true);
            fail();
        } catch (GACertSignException expected) {
        }
    }
}
