/*
 * Checks the format name and parses DER bytes into an AttributeCertificate. Any parse failure
 * becomes a PMSException that carries the original exception's text.
 */
package jit.pms.ACCert;

import jit.pms.PMSException;

/**
 * 属性证书工厂：从编码数据生成属性证书对象(RFC 3281)
 */
public class CertificateFactory
{
    /**
     * @param data 属性证书编码
     * @param format 编码格式，目前只支持"der"
     */
    public static AttributeCertificate generateAttributeCertificate(byte[] data, String format)
        throws PMSException
    {
        // The comparison ignores case, so "DER" is accepted, while a null format fails here.
        if (!"der".equalsIgnoreCase(format))
        {
            throw new PMSException("不支持的属性证书格式[" + format + "]", "jit.pms.ACCert.CertificateFactory");
        }
        try
        {
            return new AttributeCertificate(org.bouncycastle.asn1.x509.AttributeCertificate.getInstance(data));
        }
        catch (Exception ex)
        {
            throw new PMSException("属性证书解析错误", "jit.pms.ACCert.CertificateFactory", ex.toString());
        }
    }
}
