/*
 * Reads pairs of resource and action from the PMI directory that LDAPConfig names. The environment
 * is built once, in the constructor, from LDAPConfig's values at that moment, so later setHost or
 * setPort calls do not change an existing worker. Each query opens its own context and closes it
 * in finally.
 */
package jit.pms.certdistribution;

import com.talvevo.util.LDAPReader;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * PMI目录数据读取者，使用LDAPConfig中的目录
 */
public class PMIDataWorker
{
    private Hashtable env = null;

    /**
     * @throws LDAPException 目录无法连接时
     */
    public PMIDataWorker() throws LDAPException
    {
        env = LDAPReader.buildLDAPEnv(LDAPConfig.getHost(), LDAPConfig.getPort());
        // Opening and closing once makes an unreachable directory fail at construction with
        // LDAPConnectException rather than at the first query.
        close(open());
    }

    private DirContext open() throws LDAPException
    {
        try
        {
            return new InitialDirContext(env);
        }
        catch (NamingException e)
        {
            throw new LDAPException("LDAPConnectException", "jit.pms.certdistribution.PMIDataWorker",
                "连接PMI目录[" + env.get("java.naming.provider.url") + "]失败:" + e);
        }
    }

    private void close(DirContext ctx)
    {
        try
        {
            // A failing close is ignored so that it never masks the query's result or error.
            ctx.close();
        }
        catch (NamingException e)
        {
        }
    }

    /**
     * 查询基点子树中cn为info的条目的资源及操作
     * @return 每个同时含有resoid及action的条目一个Hashtable{"resoid","action"}
     */
    public Vector getOneUserInfo(String queryDN, String info) throws LDAPException
    {
        Vector res = new Vector();
        DirContext ctx = open();
        try
        {
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            sc.setReturningAttributes(new String[] { "resoid", "action" });
            // info fills the {0} argument, which JNDI escapes, so an info of "*" matches literally
            // instead of acting as a wildcard.
            NamingEnumeration ne = ctx.search(queryDN, "(cn={0})", new Object[] { info }, sc);
            while (ne.hasMore())
            {
                Attributes atts = ((SearchResult) ne.next()).getAttributes();
                // Entries lacking either attribute are dropped, and only the first value of each
                // attribute is kept.
                if (atts.get("resoid") == null || atts.get("action") == null)
                    continue;
                Hashtable ht = new Hashtable();
                ht.put("resoid", atts.get("resoid").get());
                ht.put("action", atts.get("action").get());
                res.add(ht);
            }
        }
        catch (NamingException e)
        {
            throw new LDAPException("LDAPSearchException", "jit.pms.certdistribution.PMIDataWorker",
                "查询[" + queryDN + "]出错:" + e);
        }
        finally
        {
            close(ctx);
        }
        return res;
    }
}
