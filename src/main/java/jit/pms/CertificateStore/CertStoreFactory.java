/*
 * Creates an unconfigured LDAPCertStore when the type is LDAP in any letter case. Any other type,
 * null included, raises PMSException.
 */
package jit.pms.CertificateStore;

import jit.pms.PMSException;

/**
 * 证书库工厂，目前只支持"LDAP"
 */
public class CertStoreFactory
{
    public static LDAPCertStore generateCertStore(String type) throws PMSException
    {
        if (!"LDAP".equalsIgnoreCase(type))
        {
            throw new PMSException("不支持的证书库类型[" + type + "]", "jit.pms.CertificateStore.CertStoreFactory");
        }
        return new LDAPCertStore();
    }
}
