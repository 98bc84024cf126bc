/*
 * A single attribute-equals-value condition: LDAPCertStore builds its search filter from the
 * attribute and binds the value as a filter argument.
 */
package jit.pms.CertificateStore;

/**
 * 属性证书查询条件：属性名=属性值
 */
public class X509ACFilter
{
    private String attribute = null;
    private String value = null;

    public void setCondition(String attribute, String value)
    {
        this.attribute = attribute;
        this.value = value;
    }

    String getAttribute()
    {
        return attribute;
    }

    String getValue()
    {
        return value;
    }
}
