/*
 * Builds a version 2 attribute certificate with Bouncy Castle, signed by a fresh 1024-bit RSA key.
 * It checks that CertificateFactory.generateAttributeCertificate reads back the validity dates,
 * the serial number and two roles, one without and one with a role authority. It also checks that
 * an empty format name, and bytes that do not decode, both give PMSException.
 */
package jit.pms.ACCert;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.util.Date;

import jit.pms.PMSException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.RoleSyntax;
import org.bouncycastle.asn1.x509.X509AttributeIdentifiers;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class CertificateFactoryTest {

    @Test
    public void readsDatesSerialAndRolesOfADerAttributeCertificate() throws Exception {
        // Fixed instants let the dates be compared exactly after the round trip.
        Date notBefore = new Date(1700000000000L);
        Date notAfter = new Date(1800000000000L);
        X509v2AttributeCertificateBuilder builder = new X509v2AttributeCertificateBuilder(
            new AttributeCertificateHolder(new X500Name("CN=user")),
            new AttributeCertificateIssuer(new X500Name("CN=AA")), new BigInteger("1f2e", 16), notBefore, notAfter);
        // role1 has no roleAuthority, so getRoleAuthority gives an empty array, not null. role2's
        // authority, auth2, is a URI general name.
        builder.addAttribute(X509AttributeIdentifiers.id_at_role, new ASN1Encodable[] {
            new RoleSyntax("role1"),
            new RoleSyntax(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, "auth2")),
                new GeneralName(GeneralName.uniformResourceIdentifier, "role2")) });
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        // The signing key is made only to sign and is then dropped; only the encoded bytes are
        // read.
        byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(kpg.generateKeyPair().getPrivate()))
            .getEncoded();

        AttributeCertificate ac = CertificateFactory.generateAttributeCertificate(der, "der");
        assertEquals(notBefore, ac.getNotBefore());
        assertEquals(notAfter, ac.getNotAfter());
        assertEquals(new BigInteger("1f2e", 16), ac.getSerialNumber());
        X509Role[] roles = ac.getRoles();
        assertEquals(2, roles.length);
        assertEquals("role1", roles[0].getRoleName());
        assertEquals(0, roles[0].getRoleAuthority().length);
        assertEquals("role2", roles[1].getRoleName());
        assertArrayEquals(new String[] { "auth2" }, roles[1].getRoleAuthority());

        try {
            // The format must be named: an empty string is refused just like undecodable bytes.
            CertificateFactory.generateAttributeCertificate(der, "");
            fail();
        } catch (PMSException expected) {
        }
        try {
            CertificateFactory.generateAttributeCertificate(new byte[] { 1, 2, 3 }, "der");
            fail();
        } catch (PMSException expected) {
        }
    }
}
