/*
 * A thin read-only view of one RoleSyntax value, created by AttributeCertificate.getRoles and
 * returning the role name and authority as strings.
 */
package jit.pms.ACCert;

import org.bouncycastle.asn1.x509.RoleSyntax;

/**
 * 属性证书中的一个角色(RoleSyntax)
 */
public class X509Role
{
    private RoleSyntax role = null;

    X509Role(RoleSyntax role)
    {
        this.role = role;
    }

    public String getRoleName()
    {
        return role.getRoleNameAsString();
    }

    /**
     * 角色权威名称，没有时为空数组
     */
    public String[] getRoleAuthority()
    {
        return role.getRoleAuthorityAsString();
    }
}
