/*
 * Wraps one X509Certificate and reads from it the serial number, subject and issuer DN, validity
 * dates, encoded and Base64 forms, and four custom extensions named by fixed OIDs. It also splits
 * the subject DN into name, ID and unit through GADN. The certificate is set by a constructor or a
 * setCert overload, and byte and file-name inputs go through PKIKit. Getters for certificate
 * fields and extensions return an empty string when no certificate is held; getCertCode returns
 * null instead.
 */
package com.talvevo.util;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import java.util.Base64;

import org.bouncycastle.asn1.ASN1OctetString;

/**
 * 该类用于解析公安业务证书。
 */
public class GACertParser {
    /** 日期输出格式 */
    private final SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    /** 证书 */
    private X509Certificate x509Cert = null;
    // 用户证书扩展项OID
    /** 所属用户单位代码扩展项OID */
    private static final String stationExt = "1.2.86.53525105.0.1";
    /** 公安职务级别扩展项OID */
    private static final String dutyLevelExt = "1.2.86.53525105.0.2";
    /** 公安警种类型扩展项OID */
    private static final String policeTypeExt = "1.2.86.53525105.0.3";
    /** 公安警责描述扩展项OID */
    private static final String chargeExt = "1.2.86.53525105.0.4";

    public GACertParser() {
    }

    /**
     * 初始化构造函数。
     *
     * @param certCode
     *            用户证书byte[]数组
     */
    public GACertParser(byte[] certCode) {
        setCert(certCode);
    }

    /**
     * 初始化构造函数。
     *
     * @param certFileName
     *            用户证书文件名
     */
    public GACertParser(String certFileName) {
        setCert(certFileName);
    }

    /**
     * 初始化构造函数。
     *
     * @param x509Cert
     *            用户证书
     */
    public GACertParser(X509Certificate x509Cert) {
        this.x509Cert = x509Cert;
    }

    /**
     * 把用户证书存放到对象，以便解析。
     *
     * @param x509Cert
     *            用户证书
     */
    public void setCert(X509Certificate x509Cert) {
        this.x509Cert = x509Cert;
    }

    /**
     * 把用户证书存放到对象，以便解析。
     *
     * @param certCode
     *            用户证书文件内容
     */
    public void setCert(byte[] certCode) {
        this.x509Cert = PKIKit.getInstance().getX509Cert(certCode);
    }

    /**
     * 把用户证书存放到对象，以便解析。
     *
     * @param certFileName
     *            用户证书文件名
     */
    public void setCert(String certFileName) {
        this.x509Cert = PKIKit.getInstance().getX509Cert(certFileName);
    }

    /**
     * 把用户证书存放到对象，以便解析。
     *
     * @param base64Code
     *            用户证书Base64编码串
     */
    public void setCertInBase64(String base64Code) {
        try {
            // The MIME decoder ignores line breaks and other characters outside the Base64
            // alphabet, so wrapped text decodes. A malformed string is printed and leaves the
            // current certificate unchanged.
            byte[] certCode = Base64.getMimeDecoder().decode(base64Code);
            if (null != certCode) {
                setCert(certCode);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得用户证书。
     *
     * @return 用户证书
     */
    public X509Certificate getCert() {
        return x509Cert;
    }

    /**
     * 取得用户证书序列号。
     *
     * @return 用户证书序列号
     */
    public String getCertSN() {
        // The serial number is given in lower-case hexadecimal without leading zeros, e.g. 255
        // becomes ff.
        return x509Cert != null ? x509Cert.getSerialNumber().toString(16) : "";
    }

    /**
     * 取得用户证书DN。
     *
     * @return 用户证书DN
     */
    public String getCertDN() {
        // The provider's string form of the subject DN, which GADN later splits on commas.
        return x509Cert != null ? x509Cert.getSubjectDN().getName() : "";
    }

    /**
     * 取得用户证书签发者DN。
     *
     * @return 用户证书签发者DN
     */
    public String getIssuerDN() {
        return x509Cert != null ? x509Cert.getIssuerDN().getName() : "";
    }

    /**
     * 取得用户证书生效日期。
     *
     * @return 用户证书生效日期
     */
    public String getNotBefore() {
        return x509Cert != null ? sdf.format(x509Cert.getNotBefore()) : "";
    }

    /**
     * 取得用户证书失效日期。
     *
     * @return 用户证书失效日期
     */
    public String getNotAfter() {
        return x509Cert != null ? sdf.format(x509Cert.getNotAfter()) : "";
    }

    /**
     * 取得用户证书byte[]串。
     *
     * @return 用户证书byte[]串
     */
    public byte[] getCertCode() {
        try {
            // An encoding failure returns null just as a missing certificate does, so callers
            // cannot tell the two apart.
            return x509Cert != null ? x509Cert.getEncoded() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 取得用户证书Base64编码串。
     *
     * @return 用户证书Base64编码串
     */
    public String getCertBase64Code() {
        try {
            byte[] certCode = x509Cert != null ? x509Cert.getEncoded() : null;
            if (null == certCode) {
                return "";
            }
            // The MIME encoder inserts a line break after every 76 output characters.
            return Base64.getMimeEncoder().encodeToString(certCode);
        } catch (CertificateEncodingException e) {
            return "";
        }
    }

    /**
     * 公安证书DN解析。
     *
     * @return String[] String0=姓名 String1=身份证号 String2=单位串
     */
    public String[] getName_IDN_UID() {
        // 公安证书解析
        GADN dnParser = new GADN(getCertDN());
        // With no certificate the DN is empty, GADN leaves all three fields empty, and this
        // returns three empty strings.
        return new String[] {dnParser.name, dnParser.idn, dnParser.uid};
    }

    /**
     * 取得规整后证书DN。
     *
     * @return 规整后证书DN
     */
    public String getParseredDN() {
        // 公安证书解析
        GADN dnParser = new GADN(getCertDN());
        // The fields are joined with commas, so with no certificate or a DN of fewer than eight
        // parts the result is ,, rather than an empty string.
        return dnParser.name + "," + dnParser.idn + "," + dnParser.uid;
    }

    /**
     * 取得用户证书扩展项：所属用户单位代码。
     *
     * @return 用户证书扩展项：所属用户单位代码
     */
    public String getStation() {
        // These four getters differ only in the OID they pass to getExtensionValue.
        return getExtensionValue(stationExt);
    }

    /**
     * 取得用户证书扩展项：公安职务级别。
     *
     * @return 用户证书扩展项：公安职务级别
     */
    public String getDutyLevel() {
        return getExtensionValue(dutyLevelExt);
    }

    /**
     * 取得用户证书扩展项：公安警种类型。
     *
     * @return 用户证书扩展项：公安警种类型
     */
    public String getPoliceType() {
        return getExtensionValue(policeTypeExt);
    }

    /**
     * 取得用户证书扩展项：公安警责描述。
     *
     * @return 用户证书扩展项：公安警责描述
     */
    public String getCharge() {
        return getExtensionValue(chargeExt);
    }

    /**
     * 取得用户证书对应扩展项的内容。
     *
     * @param extensionKey
     *            用户证书扩展项KEY
     * @return 用户证书对应扩展项的内容
     */
    public String getExtensionValue(String extensionKey) {
        // getExtensionValue returns the extension value wrapped in a DER OCTET STRING, or null
        // when the certificate lacks that OID.
        byte[] ev = x509Cert != null ? x509Cert.getExtensionValue(extensionKey)
                : null;
        // getInstance strips that wrapper, and the inner bytes are decoded as UTF-8 and trimmed,
        // so an absent extension and a blank one both give an empty string.
        return ev != null ? new String(ASN1OctetString.getInstance(ev).getOctets(),
                StandardCharsets.UTF_8).trim() : "";
    }
}
