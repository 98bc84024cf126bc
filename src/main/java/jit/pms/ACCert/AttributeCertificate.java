/*
 * Reads the validity period, serial number and role attributes from the info part of a Bouncy
 * Castle attribute certificate. Only that info is kept, so the outer signature fields are dropped
 * at construction. The constructor is package-private and is reached through CertificateFactory.
 */
package jit.pms.ACCert;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.AttCertValidityPeriod;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AttributeCertificateInfo;
import org.bouncycastle.asn1.x509.RoleSyntax;
import org.bouncycastle.asn1.x509.X509AttributeIdentifiers;

/**
 * 属性证书：有效期、序列号及角色属性(2.5.4.72)
 */
public class AttributeCertificate
{
    private AttributeCertificateInfo acInfo = null;

    AttributeCertificate(org.bouncycastle.asn1.x509.AttributeCertificate ac)
    {
        this.acInfo = ac.getAcinfo();
    }

    public Date getNotBefore() throws ParseException
    {
        AttCertValidityPeriod period = acInfo.getAttrCertValidityPeriod();
        // getDate parses the stored GeneralizedTime, which is why these getters declare
        // ParseException.
        return period.getNotBeforeTime().getDate();
    }

    public Date getNotAfter() throws ParseException
    {
        AttCertValidityPeriod period = acInfo.getAttrCertValidityPeriod();
        return period.getNotAfterTime().getDate();
    }

    public BigInteger getSerialNumber()
    {
        return acInfo.getSerialNumber().getValue();
    }

    /**
     * 每个角色属性值一个角色，按证书中的顺序
     */
    public X509Role[] getRoles()
    {
        Vector roles = new Vector();
        for (int i = 0; i < acInfo.getAttributes().size(); i++)
        {
            Attribute att = Attribute.getInstance(acInfo.getAttributes().getObjectAt(i));
            // Attributes of any other type are skipped, so a certificate without a role attribute
            // yields an empty array, not null.
            if (!X509AttributeIdentifiers.id_at_role.equals(att.getAttrType()))
                continue;
            ASN1Encodable[] values = att.getAttributeValues();
            for (int j = 0; j < values.length; j++)
            {
                // One role attribute may carry several values, and each value is parsed as
                // RoleSyntax and becomes its own X509Role.
                roles.add(new X509Role(RoleSyntax.getInstance(values[j])));
            }
        }
        X509Role[] res = new X509Role[roles.size()];
        roles.toArray(res);
        return res;
    }
}
