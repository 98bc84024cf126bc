/*
 * Tests GenGACode's derivation of user type codes and DN fields from self-signed certificates,
 * each built from a subject DN and four extension values. Every case sets local code 420000
 * through gen, varies the DN, the extensions or the application code, and compares the resulting
 * strings. Parse problems must surface as GACertParseException.
 */
package com.talvevo.attr;

import static org.junit.Assert.*;
import static standin.TestHome.issuedOn;
import static standin.TestHome.selfSigned;

import com.talvevo.exception.GACertParseException;

import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;

import org.junit.Test;

public class GenGACodeTest {
    /**
     * Extension values in the order they are passed to selfSigned; the tests either change only
     * the fourth value or drop them all.
     */
    static final String[] EXT = {"01", "0002", "05", "0003"};
    /**
     * A country-first subject DN whose ST value, two L values and two OU values map onto the gax
     * getters checked below.
     */
    static final String CN_FIRST = "C=CN,ST=42,L=01,L=02,O=03,OU=04,OU=05,CN=张三 420101197001010011";

    static GenGACode gen(X509Certificate cert, String appCode) {
        GenGACode gen = new GenGACode();
        gen.setx509(cert);
        gen.setAppCode(appCode);
        gen.setLocalCode("420000");
        return gen;
    }

    @Test
    public void userTypeCodesOfACityUserWithItsPoliceType() throws Exception {
        GenGACode gen = gen(selfSigned(CN_FIRST, EXT), "13000");
        // Worked case: the common code here is the user type code with its last four digits
        // zeroed, so 22330500 becomes 22330000.
        assertEquals("22330500", gen.getUsertypeCode());
        assertEquals("22330000", gen.getCommonUserTypeCode());
        assertEquals("42", gen.getgaxS());
        assertEquals("01", gen.getgaxLCity());
        assertEquals("02", gen.getgaxLCounty());
        assertEquals("04", gen.getgaxOU9a());
        assertEquals("05", gen.getgaxOUbc());
    }

    @Test
    public void dnWithCFirstGivesTheSameFields() throws Exception {
        // The same RDNs listed CN first; the getters must not depend on the order in which the DN
        // is written.
        GenGACode gen = gen(selfSigned("CN=张三 420101197001010011,OU=05,OU=04,O=03,L=02,L=01,ST=42,C=CN", EXT), "13000");
        assertEquals("22330500", gen.getUsertypeCode());
        assertEquals("01", gen.getgaxLCity());
        assertEquals("02", gen.getgaxLCounty());
        assertEquals("04", gen.getgaxOU9a());
        assertEquals("05", gen.getgaxOUbc());
    }

    @Test
    public void provinceUsersAreLeadersByTheirPosition() throws Exception {
        String dn = "C=CN,ST=01,L=00,L=00,O=00,OU=00,OU=00,CN=a 1";
        // Only the fourth extension differs between these two calls, and the code's second digit
        // pair moves from 11 to 33.
        assertEquals("11110500", gen(selfSigned(dn, new String[] {"01", "0002", "05", "0001"}), "13000").getUsertypeCode());
        assertEquals("11330500", gen(selfSigned(dn, EXT), "13000").getUsertypeCode());
        // the police type matching the application's first two digits
        String unit = "C=CN,ST=01,L=00,L=00,O=03,OU=04,OU=00,CN=a 1";
        assertEquals("11220500", gen(selfSigned(unit, new String[] {"01", "0002", "05", "0001"}), "05000").getUsertypeCode());
        // a non-leader of another police type in a county unit
        assertEquals("11330500", gen(selfSigned("C=CN,ST=01,L=00,L=00,O=03,OU=00,OU=05,CN=a 1", EXT), "13000").getUsertypeCode());
    }

    @Test
    public void dnIssuedInTheTransitionWindowIsReordered() throws Exception {
        String dn = "C=CN,ST=11,L=01,L=02,O=03,OU=04,OU=05,CN=a 1";
        // Both certificates share one DN and differ only in issue time, so any change in the
        // fields comes from that time alone.
        GenGACode before = gen(issuedOn(dn, new GregorianCalendar(2004, 9, 15).getTime()), "13000");
        before.parserDN();
        assertEquals("02" + "01" + "04" + "05", before.getgaxLCounty() + before.getgaxLCity() + before.getgaxOU9a() + before.getgaxOUbc());
        GenGACode inside = gen(issuedOn(dn, new GregorianCalendar(2004, 10, 15).getTime()), "13000");
        inside.parserDN();
        assertEquals("CN=a 1, OU=04, OU=05, O=03, L=01, L=02, ST=11, C=CN", inside.getSubjectDN());
        // Inside the window the L pair and the OU pair are swapped, so the county reads 01 and
        // OU9a reads 05.
        assertEquals("01" + "02" + "05" + "04", inside.getgaxLCounty() + inside.getgaxLCity() + inside.getgaxOU9a() + inside.getgaxOUbc());
    }

    @Test
    public void missingPartsAreRefused() throws Exception {
        X509Certificate noExt = selfSigned(CN_FIRST, new String[0]);
        X509Certificate lLast = selfSigned("L=01,ST=42,O=03,OU=04,OU=05,CN=a 1", EXT);
        X509Certificate[] certs = {noExt, lLast};
        for (int i = 0; i < certs.length; i++) {
            try {
                gen(certs[i], "13000").getUsertypeCode();
                // The index in the failure message tells which certificate was wrongly accepted.
                fail(String.valueOf(i));
            } catch (GACertParseException expected) {
            }
        }
        try {
            gen(selfSigned(CN_FIRST, EXT), "").getCommonUserTypeCode();
            fail();
        } catch (GACertParseException expected) {
        }
    }
}
