/*
 * Searches an LDAP directory for attribute certificates: the parameters give the host, port and
 * base DN, and the filter gives one attribute and its value. getCertificates opens a fresh
 * context, collects the matches and closes the context. Both setters must be called first, or the
 * null field raises an exception that surfaces as PMSException.
 */
package jit.pms.CertificateStore;

import com.talvevo.util.LDAPReader;

import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import jit.pms.PMSException;

/**
 * LDAP中的属性证书库：在基点的子树中按条件查询属性证书
 */
public class LDAPCertStore
{
    private LDAPCertStoreParameters params = null;
    private X509ACFilter filter = null;

    public void setCertStoreParameters(LDAPCertStoreParameters params)
    {
        this.params = params;
    }

    public void setFilter(X509ACFilter filter)
    {
        this.filter = filter;
    }

    /**
     * @return 每个符合条件且含有attributeCertificateAttribute的条目一个AttrCertAndInfo
     */
    public Vector getCertificates() throws PMSException
    {
        Vector certs = new Vector();
        DirContext ctx = null;
        try
        {
            ctx = new InitialDirContext(LDAPReader.buildLDAPEnv(params.getHost(), String.valueOf(params.getPort())));
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // Only the certificate and the filter attribute are fetched, which is all each result
            // needs.
            sc.setReturningAttributes(new String[] { "attributeCertificateAttribute", filter.getAttribute() });
            // The value fills the {0} filter argument, so JNDI escapes characters such as '*' or
            // ')' in it instead of letting them change the filter.
            NamingEnumeration ne = ctx.search(params.getLDAPBaseDN(), "(" + filter.getAttribute() + "={0})",
                new Object[] { filter.getValue() }, sc);
            while (ne.hasMore())
            {
                Attributes atts = ((SearchResult) ne.next()).getAttributes();
                Attribute certAtt = atts.get("attributeCertificateAttribute");
                if (certAtt == null)
                    continue;
                AttrCertAndInfo acInfo = new AttrCertAndInfo();
                // Only the first value of each attribute is taken, so further certificates in the
                // same entry are not returned.
                acInfo.setCert((byte[]) certAtt.get());
                acInfo.setInfo((String) atts.get(filter.getAttribute()).get());
                certs.add(acInfo);
            }
        }
        catch (Exception ex)
        {
            throw new PMSException("查询属性证书出错", "jit.pms.CertificateStore.LDAPCertStore", ex.toString());
        }
        finally
        {
            // Close errors are swallowed so they cannot replace the search result or the exception
            // already being thrown.
            try
            {
                if (ctx != null)
                    ctx.close();
            }
            catch (Exception e)
            {
            }
        }
        return certs;
    }
}
