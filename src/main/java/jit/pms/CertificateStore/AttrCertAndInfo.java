/*
 * A plain holder that pairs one encoded attribute certificate with the matched search value;
 * LDAPCertStore.getCertificates fills one for each result entry.
 */
package jit.pms.CertificateStore;

/**
 * 属性证书编码及其查询信息(持有者序列号或DN等)
 */
public class AttrCertAndInfo
{
    private byte[] cert = null;
    private String info = null;

    public byte[] getCert()
    {
        return cert;
    }

    public void setCert(byte[] cert)
    {
        this.cert = cert;
    }

    public String getInfo()
    {
        return info;
    }

    public void setInfo(String info)
    {
        this.info = info;
    }
}
