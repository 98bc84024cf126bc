/*
 * Holds the connection settings that LDAPCertStore reads through package-private getters. The port
 * defaults to 389, and the host and base DN stay null until they are set.
 */
package jit.pms.CertificateStore;

/**
 * LDAP证书库参数：地址、端口及查询基点
 */
public class LDAPCertStoreParameters
{
    private String host = null;
    private int port = 389;
    private String baseDN = null;

    public void setParameters(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public void setLDAPBaseDN(String baseDN)
    {
        this.baseDN = baseDN;
    }

    String getHost()
    {
        return host;
    }

    int getPort()
    {
        return port;
    }

    String getLDAPBaseDN()
    {
        return baseDN;
    }
}
