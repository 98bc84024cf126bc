package com.talvevo.util;

import com.talvevo.attr.JMConfig;
import com.talvevo.attr.JitAcComp;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.CannotProceedException;
import javax.naming.CommunicationException;
import javax.naming.InsufficientResourcesException;
import javax.naming.InterruptedNamingException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import jit.pms.CertificateStore.AttrCertAndInfo;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LDAPReader
{
    private static Logger autoTaskLogger = null;

    static
    {
        autoTaskLogger = Logger.getLogger("autoTaskLogger");
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
        {
                JMConfig.configLog4J();
                autoTaskLogger = Logger.getLogger("autoTaskLogger");
        }
    }

    private static SimpleDateFormat sdf = null;

    static
    {
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    private static int connTimeOut = 15;
    private static int readTimeOut = 120;
    private static String retryTimes = "3";
    private DirContext dirContext = null;
    private Hashtable ldapEnv = null;

    public void setLDAPEnv(String ip, String port)
    {
        this.ldapEnv = buildLDAPEnv(ip, port);
    }

    public void setLDAPEnv(Object obj)
    {
        String[] tmpA = (String[])obj;
        this.ldapEnv = buildLDAPEnv(tmpA[0],tmpA[1]);
    }

    public void setLDAPEnv(Hashtable ldapEnv) {
        this.ldapEnv = ldapEnv;
    }

    public LDAPReader()
    {
    }

    public LDAPReader(Hashtable ldapEnv)
    {
        this.ldapEnv = ldapEnv;
    }

    public LDAPReader(String ip, String port)
    {
        this.ldapEnv = buildLDAPEnv(ip, port);
    }

    public static String[] strSplit(String str, String delim) {
        if (str == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(str, delim);
        int len = st.countTokens();
        String[] a = new String[len];
        for (int i = 0; i < len; ++i) {
            a[i] = st.nextToken();
        }
        return a;
    }

    public static void setTimeOutParam(String connTimeOut, String readTimeOut, String retryTimes) {
        try { LDAPReader.connTimeOut = Integer.parseInt(connTimeOut); } catch (Exception ignored) { }
        try { LDAPReader.readTimeOut = Integer.parseInt(readTimeOut); } catch (Exception ignored) { }
        LDAPReader.retryTimes = retryTimes;
    }

    public static Hashtable buildLDAPEnv(String ip, String port)
    {
        Hashtable env = new Hashtable();

        env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");

        env.put("java.naming.provider.url", "ldap://" + ip + ":" + port);

        env.put("java.naming.security.authentication", "simple");

        env.put("java.naming.referral", "follow");

        env.put("com.sun.jndi.ldap.connect.timeout", 
                String.valueOf(connTimeOut * 1000));

        env.put("com.sun.jndi.ldap.read.timeout", 
                String.valueOf(readTimeOut * 1000));

        env.put("com.sun.jndi.dns.timeout.retries", retryTimes);

        env.put("java.naming.ldap.attributes.binary", 
                "attributeCertificateAttribute");
        return env;
    }

    public static Hashtable buildTestConnEnv(String ip, String port) {
        Hashtable env = new Hashtable();

        env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");

        env.put("java.naming.provider.url", "ldap://" + ip + ":" + port);

        env.put("java.naming.security.authentication", "simple");

        env.put("com.sun.jndi.ldap.connect.timeout", "500");
        return env;
    }

    public void open()
    {
        try
        {
            this.dirContext = new InitialDirContext(this.ldapEnv);
        }
        catch (NamingException e)
        {
            this.dirContext = null;
            autoTaskLogger.error("连接LDAP[" + this.ldapEnv.get("java.naming.provider.url") + "]时发生错误：" + e);
        }
    }

    public void close()
    {
        try
        {
            if (this.dirContext != null)
                this.dirContext.close();
        }
        catch (NamingException e)
        {
            autoTaskLogger.error("断开LDAP连接时发生错误：" + e);
        }
    }

    private List searchNodeName(String baseDN, String filter, SearchControls searchControls)
    {
        if (this.dirContext == null)
            return null;

        long searchTime = System.currentTimeMillis();
        NamingEnumeration neResults = null;
        try {
            neResults = this.dirContext.search(baseDN, filter, null, searchControls);
        }
        catch (Exception e)
        {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            autoTaskLogger.error("异常堆栈:\r\n" + sw.toString());

            String eInfo = e.toString();
            if (eInfo.indexOf("LdapReferralException") != -1)
            {
                autoTaskLogger.warn("目录服务器引用异常(连接异常)" + e);
                return null;
            }
            if ((e instanceof CannotProceedException) || (e instanceof CommunicationException) || (e instanceof InsufficientResourcesException) || (e instanceof InterruptedNamingException) || (e instanceof NoInitialContextException))
            {
                autoTaskLogger.warn("执行LDAP查询过滤时出现已知异常：" + e);
                return null;
            }

            autoTaskLogger.error("执行LDAP查询过滤时出现未知异常" + eInfo);
            return null;
        }

        searchTime = System.currentTimeMillis() - searchTime;
        autoTaskLogger.debug("执行LDAP查询过滤完毕，耗时[" + searchTime + "]毫秒");

        Vector nodeNameList = new Vector();
        try
        {
            SearchResult sSearchRel = null;
            while (neResults != null && neResults.hasMore())
            {
                sSearchRel = (SearchResult)neResults.next();
                nodeNameList.add(sSearchRel.getName() + "," + baseDN.toUpperCase());
            }
        }
        catch (Exception e)
        {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            autoTaskLogger.error("异常堆栈:\r\n" + sw.toString());

            if ((e instanceof CannotProceedException) || (e instanceof CommunicationException) || (e instanceof InsufficientResourcesException) || (e instanceof InterruptedNamingException) || (e instanceof NoInitialContextException))
            {
                autoTaskLogger.warn("解析从LDAP查询过滤到的结果集时出现已知异常：" + e);
                return null;
            }

            autoTaskLogger.error("解析从LDAP查询过滤到的结果集时出现未知异常" + e);
            return null;
        }
        return nodeNameList;
    }

    private Vector search(String baseDN, String filter, String[] attrs, SearchControls searchControls)
    {
        if (this.dirContext == null)
            return null;

        long searchTime = System.currentTimeMillis();
        NamingEnumeration neResults = null;
        try {
            neResults = this.dirContext.search(baseDN, filter, attrs, searchControls);
        }
        catch (Exception e)
        {
            String eInfo = e.toString();
            if (eInfo.indexOf("LdapReferralException") != -1)
            {
                autoTaskLogger.warn("目录服务器引用异常(连接异常)" + e);
                return null;
            }
            if ((e instanceof CannotProceedException) || (e instanceof CommunicationException) || (e instanceof InsufficientResourcesException) || (e instanceof InterruptedNamingException) || (e instanceof NoInitialContextException))
            {
                autoTaskLogger.warn("执行LDAP查询过滤时出现已知异常：" + e);
                return null;
            }

            autoTaskLogger.error("执行LDAP查询过滤时出现未知异常" + eInfo);
            return null;
        }

        searchTime = System.currentTimeMillis() - searchTime;
        autoTaskLogger.debug("执行LDAP查询过滤完毕，耗时[" + searchTime + "]毫秒");

        long getInfoTime = System.currentTimeMillis();
        Vector objectList = new Vector();
        try
        {
            SearchResult sSearchRel = null;
            while (neResults != null && neResults.hasMore())
            {
                sSearchRel = (SearchResult)neResults.next();
                objectList.add(sSearchRel.getAttributes());
            }
        }
        catch (Exception e)
        {
            if ((e instanceof CannotProceedException) || (e instanceof CommunicationException) || (e instanceof InsufficientResourcesException) || (e instanceof InterruptedNamingException) || (e instanceof NoInitialContextException))
            {
                autoTaskLogger.warn("解析从LDAP查询过滤到的结果集时出现已知异常：" + e);
                return null;
            }

            autoTaskLogger.error("解析从LDAP查询过滤到的结果集时出现未知异常" + e);
            return null;
        }

        if (objectList.isEmpty())
        {
            String tmpAtts = "";
            if (attrs != null)
            {
                for (int i = 0; i < attrs.length; ++i)
                {
                    tmpAtts = tmpAtts + attrs[i] + ",";
                }
            }
            autoTaskLogger.warn("未能提取到指定的属性[" + tmpAtts + "]，请检查过滤条件[" + filter + "]");
        }

        getInfoTime = System.currentTimeMillis() - getInfoTime;

        autoTaskLogger.debug("解析结果集完毕，耗时[" + getInfoTime + "]毫秒");
        return objectList;
    }

    private Vector search(String baseDN, String filter, String[] attrs)
    {
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        return search(baseDN, filter, attrs, searchControls);
    }

    public List getGARoleAC(String baseDN)
    {
        String filter = "(&(objectClass=x509AC)(|(x509acHolderPKCSerialNumber=13579BDF02468ACE13579BDF02468ACE000)(x509acHolderPKCSerialNumber=13579BDF02468ACE13579BFD02468ACE000)))";

        String[] attrs = { "attributeCertificateAttribute", 
                "x509acHolderPKCSerialNumber" };

        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchControls.setReturningAttributes(attrs);

        Vector result = search(baseDN, filter, attrs, searchControls);
        if (result == null) {
            return null;
        }

        int size = result.size();
        Attributes atts = null;
        Attribute att = null;
        List acList = new Vector();
        byte[] certCode = null;
        for (int i = 0; i < size; ++i)
        {
            atts = (Attributes)result.get(i);
            att = atts.get("attributeCertificateAttribute");
            if (att == null)
                continue;
            try {
                certCode = (byte[])att.get(0);
            }
            catch (NamingException e)
            {
                autoTaskLogger.error("提取属性证书内容时发生错误:" + e);
                continue;
            }

            if (certCode != null)
                acList.add(certCode);
        }
        return acList;
    }

    // Escapes the characters that have a special meaning in an LDAP search filter value.
    private static String escapeFilterValue(String value)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); ++i)
        {
            char c = value.charAt(i);
            switch (c)
            {
            case '\\': sb.append("\\5c"); break;
            case '*': sb.append("\\2a"); break;
            case '(': sb.append("\\28"); break;
            case ')': sb.append("\\29"); break;
            case '\u0000': sb.append("\\00"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public List getGAPrivilegeAC(String baseDN, String filterValues)
    {
        String filter = "(|";
        int iSignal = 0;
        JitAcComp tmpaccomp = new JitAcComp();
        String[] tmpA = strSplit(filterValues, tmpaccomp.strsplitsignal);
        for (int i = 0; i < tmpA.length; ++i)
        {
            if (tmpA[i].toUpperCase().indexOf("CN=") == -1)
                filter = filter + "(x509acHolderPKCSerialNumber=" + escapeFilterValue(tmpA[i]) + ")";
            else
            {
                filter = filter + "(x509acHolderDN=" + escapeFilterValue(tmpA[i]) + ")";
                iSignal = 1;
            }
        }
        filter = filter + ")";

        String[] attrs = new String[2];
        attrs[0] = "attributeCertificateAttribute";

        if (iSignal > 0)
            attrs[1] = "x509acHolderDN";
        else {
            attrs[1] = "x509acHolderPKCSerialNumber";
        }
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchControls.setReturningAttributes(attrs);

        Vector result = search(baseDN, filter, attrs, searchControls);
        if (result == null) {
            return null;
        }
        List acList = new Vector();
        byte[] certCode = null;
        Attribute certAtt;
		Attribute snAtt;
        int len = result.size();
        Attributes atts = null;
        for (int i = 0; i < len; ++i)
        {
            atts = (Attributes)result.get(i);
            certAtt = atts.get("attributeCertificateAttribute");

            if (iSignal > 0)
                snAtt = atts.get("x509acHolderDN");
            else {
                snAtt = atts.get("x509acHolderPKCSerialNumber");
            }
            if ((certAtt == null) || (snAtt == null)) {
                continue;
            }try
            {
                certCode = (byte[])certAtt.get();

                AttrCertAndInfo acInfo = new AttrCertAndInfo();
                if (certCode != null)
                {
                    acInfo.setCert(certCode);
                    acInfo.setInfo((String)snAtt.get());
                }
                acList.add(acInfo);
            } catch (NamingException e) {
                autoTaskLogger.error("提取权限属性证书内容时发生错误:" + e);
            }
        }

        return acList;
    }

    private List getCADNList(String baseDN) {
        String filter = "(&(jitcertpos=0)(objectClass=jitca))";
        String[] attrs = null;

        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        searchControls.setTimeLimit(readTimeOut * 1000);

        searchControls.setReturningAttributes(attrs);
        return searchNodeName(baseDN, filter, searchControls);
    }

    private Map getCAMap(List dnList)
    {
        if ((dnList == null) || (dnList.isEmpty())) {
            return null;
        }
        Map certMap = new Hashtable();
        String tmpDN = "";
        X509Certificate tmpCert = null;
        int len = dnList.size();
        for (int i = 0; i < len; ++i)
        {
            tmpDN = dnList.get(i).toString();
            autoTaskLogger.debug("正在查询下载根证[" + tmpDN + "]...");
            tmpCert = getCACert(tmpDN);
            if (tmpCert != null)
            {
                certMap.put(tmpCert.getSubjectDN().getName(), tmpCert);
                autoTaskLogger.debug("根证[" + tmpDN + "]被正确下载！");
            }
            else
            {
                autoTaskLogger.warn("未下载到根证[" + tmpDN + "]!");
            }
        }

        return certMap;
    }

    public X509Certificate getCACert(String baseDN)
    {
        String filter = "(objectClass=jitca)";
        String[] attrs = { "cACertificate;binary" };

        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);

        searchControls.setTimeLimit(readTimeOut * 1000);

        searchControls.setReturningAttributes(attrs);

        Vector result = search(baseDN, filter, attrs, searchControls);
        if ((result == null) || (result.isEmpty())) {
            return null;
        }
        Attributes atts = (Attributes)result.get(0);

        Attribute att = atts.get("cACertificate;binary");
        if (att == null) {
            return null;
        }
        byte[] certContent = null;
        try {
            certContent = (byte[])att.get(0);
        }
        catch (NamingException e) {
            autoTaskLogger.error("提取证书编码时发生错误:" + e);

            certContent = null;
        }

        return certContent != null ? PKIKit.getX509Cert(certContent) : null;
    }

    public Map getChildCAList(String baseDN)
    {
        String filter = "(objectClass=jitca)";
        String[] attrs = { "cACertificate;binary" };

        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        searchControls.setTimeLimit(readTimeOut * 1000);

        searchControls.setReturningAttributes(attrs);

        Vector result = search(baseDN, filter, attrs, searchControls);
        if (result == null) {
            return null;
        }
        Map certMap = new HashMap();
        int size = result.size();
        Attributes atts = null;
        Attribute att = null;
        X509Certificate tmpCert = null;
        String certDN = null;
        for (int i = 0; i < size; ++i)
        {
            atts = (Attributes)result.get(i);
            att = atts.get("cACertificate;binary");

            if (att == null)
                continue;
            byte[] certContent = null;
            try {
                certContent = (byte[])att.get(0);
            }
            catch (NamingException e) {
                autoTaskLogger.error("提取属性内容时发生错误:" + e);
            }

            tmpCert = certContent != null ? PKIKit.getX509Cert(certContent) : null;

            if (tmpCert != null)
            {
                certDN = tmpCert.getSubjectDN().getName();
                certMap.put(certDN, tmpCert);
            }
        }
        return certMap;
    }

    public byte[] getCRLCode(String baseDN)
    {
        String filter = "(&(objectClass=cRLDistributionPoint)(CN=crl))";

        String[] attrs = { "certificateRevocationList;binary" };

        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);

        Vector result = search(baseDN, filter, attrs, searchControls);
        if ((result == null) || (result.isEmpty())) {
            return null;
        }
        Attributes atts = (Attributes)result.lastElement();

        Attribute att = atts.get("certificateRevocationList;binary");
        if (att == null) {
            return null;
        }
        byte[] crlContent = null;
        try {
            crlContent = (byte[])att.get(0);
        }
        catch (NamingException e) {
            autoTaskLogger.error("提取CRL内容时发生错误：" + e);

            crlContent = null;
        }
        return crlContent;
    }

    public static List buildLDAPList(String ipList, String portList)
    {
        if ((ipList == null) || (ipList.equals("")) || (portList == null) || (portList.equals("")))
        {
            return new Vector();
        }

        List list = new Vector();
        if (ipList.indexOf(',') != -1)
        {
            String[] ipA = strSplit(ipList, ",");
            String[] portA = strSplit(portList, ",");

            int len = Math.min(ipA.length, portA.length);
            for (int i = 0; i < len; ++i)
            {
                list.add(new String[] { ipA[i], 
                        portA[i] });
            }

            return list;
        }
        list.add(new String[] { ipList, 
                portList });
        return list;
    }

    public static List getOptLDAPList(List ldapList)
    {
        int len = ldapList.size();
        if (len == 0) {
            return new Vector();
        }
        int minIndex = 0;
        int canConnectNumber = 0;
        // a connect time of 0 marks a server that could not be reached
        long[] connectTime = new long[len];

        for (int i = 0; i < len; ++i)
        {
            String[] tmpA = (String[])ldapList.get(i);
            Hashtable lce = buildTestConnEnv(tmpA[0], tmpA[1]);
            long startTime = System.currentTimeMillis();
            DirContext ctx = null;
            try
            {
                ctx = new InitialDirContext(lce);
                if (ctx != null)
                {
                    long endTime = System.currentTimeMillis();
                    connectTime[i] = (endTime - startTime);
                    ++canConnectNumber;
                    ctx.close();
                }
                else
                {
                    connectTime[i] = 0L;
                }
            }
            catch (NamingException e)
            {
                connectTime[i] = 0L;
            }
        }

        if (canConnectNumber == 0) {
            autoTaskLogger.warn("测试LDAP连接速度时发现:所有给定LDAP都无法连接!!!");
        }

        long minTime = connectTime[0];
        for (int i = 0; i < len; ++i)
        {
            if ((minTime != 0L) && (
                    (connectTime[i] == 0L) || (minTime <= connectTime[i])))
                continue;
            minIndex = i;
            minTime = connectTime[i];
        }

        // fastest server first, the others keep their order
        List newList = new Vector();
        newList.add(ldapList.get(minIndex));
        for (int i = 0; i < len; ++i)
        {
            if (i == minIndex)
                continue;
            newList.add(ldapList.get(i));
        }

        return newList;
    }

    private static void initLog4J()
    {
        try
        {
            PropertyConfigurator.configure(System.getProperty("java.home") + File.separator + "log4j.config");
        }
        catch (Exception ex)
        {
            System.out.println("没有找到配置文件，系统使用默认配置...");
            BasicConfigurator.configure();
        }
    }
}
