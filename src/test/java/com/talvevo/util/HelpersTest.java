/*
 * Checks helper classes one at a time against known input. GACertParser reads StandIn's zhang
 * certificate given four ways, and LDAPReader faces a directory whose searches never answer. GADN
 * splits DNs, DNTool checks, converts and compares them, and XMLKit reads and writes elements.
 * Only the first two tests start the test home; the rest use literal strings and files under
 * target.
 */
package com.talvevo.util;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;

import org.jdom.Element;
import org.junit.Test;

import standin.StandIn;
import standin.TestHome;

public class HelpersTest {

    @Test
    public void gaCertParserReadsTheStandInUserInEveryForm() throws Exception {
        TestHome.start();
        String file = TestHome.file("zhang.cer").getPath();
        X509Certificate cert = PKIKit.getX509Cert(file);
        GACertParser fromFile = new GACertParser(file);
        // The four parsers take the same certificate as a file path, as DER bytes, as an
        // X509Certificate, and as an empty parser fed the first's Base64 text. All four must give
        // the same fields.
        GACertParser[] parsers = {fromFile, new GACertParser(cert.getEncoded()), new GACertParser(cert),
            new GACertParser()};
        parsers[3].setCertInBase64(fromFile.getCertBase64Code());
        for (int i = 0; i < parsers.length; i++) {
            GACertParser p = parsers[i];
            assertEquals(cert.getSerialNumber().toString(16), p.getCertSN());
            // The subject reads in reverse of the order in which policeName builds it: CN first, C
            // last.
            assertEquals("CN=张三 420101197001010011, OU=05, OU=04, O=03, L=02, L=01, ST=42, C=CN", p.getCertDN());
            assertEquals(StandIn.CHILD_CA_DN, p.getIssuerDN());
            // Only the length of the start date is checked, since the certificate is made when the
            // test runs.
            assertEquals(19, p.getNotBefore().length());
            // The uid 420102030405 joins the DN's ST, L, L, O, OU, OU values 42, 01, 02, 03, 04,
            // 05, in that order.
            assertArrayEquals(new String[] {"张三", "420101197001010011", "420102030405"}, p.getName_IDN_UID());
            assertEquals("张三,420101197001010011,420102030405", p.getParseredDN());
            // Station, duty level, police type and charge are StandIn's USER_EXT values 01, 0002,
            // 05 and 0001, read back from extensions .0.1 to .0.4.
            assertEquals("01", p.getStation());
            assertEquals("0002", p.getDutyLevel());
            assertEquals("05", p.getPoliceType());
            assertEquals("0001", p.getCharge());
        }
        // Base64 read from a file is broken into lines with CRLF.
        assertTrue(fromFile.getCertBase64Code().indexOf("\r\n") != -1);
        // a long value in Chinese comes out whole
        String station = "湖北省武汉市公安局江岸区分局某某派出所第一警务室";
        // selfSigned stores the value as UTF-8 in the first extension. A long Chinese value shows
        // it is read back neither cut nor garbled.
        assertEquals(station, new GACertParser(TestHome.selfSigned("CN=a 1", new String[] {station})).getStation());
    }

    /**
     * The interceptor holds each search for 60 s, longer than the 30 s timeout. The test therefore
     * passes only if LDAPReader stops waiting sooner. Port 0 makes the server pick a free port,
     * read back through getListenPort.
     */
    @Test(timeout = 30000)
    public void ldapReaderGivesUpOnASearchThatDoesNotAnswer() throws Exception {
        TestHome.start();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("c=cn");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"),
            0, null));
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                }
            }
        });
        InMemoryDirectoryServer stalled = new InMemoryDirectoryServer(config);
        stalled.startListening();
        LDAPReader.setTimeOutParam("15", "1", "0");
        LDAPReader reader = new LDAPReader("127.0.0.1", String.valueOf(stalled.getListenPort()));
        reader.open();
        // A search that runs out of time gives null rather than throwing.
        assertNull(reader.getGAPrivilegeAC("c=cn", "1"));
        reader.close();
        stalled.shutDown(true);
    }

    @Test
    public void gadnSplitsNameIdAndUnitAndSkipsShortDNs() {
        // The DN has the same shape as StandIn's users. The CN has no space-separated id, so idn
        // comes out empty.
        GADN dn = new GADN("CN=李四, OU=05, OU=04, O=03, L=02, L=01, ST=42, C=CN");
        assertEquals("李四", dn.name);
        assertEquals("", dn.idn);
        assertEquals("420102030405", dn.uid);
        // With fewer RDNs than the police form has, name and uid are left empty.
        GADN shortDN = new GADN("CN=a 1, O=03, ST=42, C=CN");
        assertEquals("", shortDN.name);
        assertEquals("", shortDN.uid);
    }

    @Test
    public void dnToolChecksConvertsAndComparesDNs() throws Exception {
        DNTool tool = new DNTool();
        assertTrue(tool.dnCheck("cn=abc, o=acme"));
        assertFalse(tool.dnCheck("xx=abc"));
        // Types are upper-cased, and s becomes ST while e, t and c keep their letter. The order
        // and the repeated ST stay as given.
        assertEquals("ST=123,E=cn,T=jit,C=cn,ST=qqq", tool.DNConvert("s=123,e=cn,t=jit,c=cn,s=qqq"));
        // Both s values of the DN given to DNConvert just before are returned, in order.
        assertEquals(Arrays.asList(new String[] {"123", "qqq"}), tool.getDNInfo("s"));
        // Spaces around values and commas are dropped and types upper-cased, but values keep their
        // case.
        assertEquals("CN=ABC,O=ACME", tool.dnSort("cn=ABC , o=ACME"));
        // equals is overloaded: a String is compared with the normalised DN, and another DNTool
        // through equals(Object).
        assertTrue(new DNTool("cn=ABC, o=ACME").equals("CN=ABC,O=ACME"));
        assertFalse(new DNTool("cn=ABC, o=ACME").equals("CN=ABC,O=Other"));
        assertTrue(new DNTool("cn=ABC").equals((Object) new DNTool("CN=ABC")));
        DNTool.main(new String[0]);
    }

    @Test
    public void xmlKitParsesWritesAndReadsElements() throws Exception {
        Element e = XMLKit.parseElement("<Role Code='1'><LocalCode Operater='EQ'>420000</LocalCode></Role>");
        assertEquals("420000", e.getChildText("LocalCode"));
        File f = new File("target/xmlkit-test.xml");
        // detach takes the element off the document it was parsed into before it is written on its
        // own.
        XMLKit.writeElementToFile((Element) e.detach(), f);
        Element back = XMLKit.getRootElement(f);
        assertEquals("1", back.getAttributeValue("Code"));
        assertTrue(XMLKit.Element2Str(back, null).indexOf("<LocalCode Operater=\"EQ\">420000</LocalCode>") != -1);
        // A missing file gives null instead of an exception.
        assertNull(XMLKit.getRootElement(new File("target/no-such.xml")));
        try {
            // Writing to a directory's path fails with a RuntimeException.
            XMLKit.writeElementToFile(back, new File("target"));
            fail();
        } catch (RuntimeException expected) {
        }
        XMLKit.main(new String[0]);
    }
}
