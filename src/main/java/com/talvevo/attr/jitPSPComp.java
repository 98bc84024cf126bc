/*
 * Looks up a certificate holder's roles and privileges kept in an LDAP directory under a
 * per-application entry. Each public lookup returns "" for any null or empty required argument,
 * then runs init, which chooses one directory server and caches it in static fields shared by all
 * instances. Roles come from attribute certificates whose holder serial equals the user
 * certificate's serial in hex. Privileges come from PMIDataWorker records rewritten as
 * "resource|action" items. Results are ":"-joined strings. Some directory failures clear the
 * cached host, choose a server again and retry once.
 */
package com.talvevo.attr;

import com.talvevo.util.GetMinConnect;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import jit.pms.ACCert.AttributeCertificate;
import jit.pms.ACCert.X509Role;
import jit.pms.CertificateStore.AttrCertAndInfo;
import jit.pms.CertificateStore.CertStoreFactory;
import jit.pms.CertificateStore.LDAPCertStore;
import jit.pms.CertificateStore.LDAPCertStoreParameters;
import jit.pms.CertificateStore.X509ACFilter;
import jit.pms.certdistribution.LDAPConfig;
import jit.pms.certdistribution.LDAPException;
import jit.pms.certdistribution.PMIDataWorker;

/**
 * LDAPIp and LDAPPort hold comma-separated candidate lists for this instance. finalIp, finalPort
 * and initFlag are static and shared: initLdapConfig fills them, and a true initFlag makes every
 * instance skip init.
 */
public class jitPSPComp {
  // PMS3.0的LDAP目录服务IP
  private String LDAPIp;
  // PMS3的LDAP目录服务端口
  private String LDAPPort;

  /**
   * 最优服务器IP
   */
  private static String finalIp = "";
  /**
   * 最优服务器Port
   */
  private static String finalPort = "";

  /**
   * 初始化参数
   */
  private static boolean initFlag = false;
  public jitPSPComp() {

  }

  /**
   * 获取角色，角色之间使用":"分开
   * @param queryDN String 查找基点
   * @param cert byte[] 用户证书
   * @param appCode String 应用代码
   * @param localCode String
   * @return String
   * @throws LDAPException
   */
  public String getRoleValue(String queryDN, byte[] cert, String appCode,
                             String localCode) throws LDAPException {
    // Missing input gives an empty result instead of an exception.
    if (queryDN == null) {
      return "";
    }
    if (queryDN.length() == 0) {
      return "";
    }
    if (cert == null) {
      return "";
    }
    if (cert.length == 0) {
      return "";
    }
    if (appCode == null) {
      return "";
    }
    if (appCode.length() == 0) {
      return "";
    }
    // Because initFlag is static, a successful init in any instance serves this one too.
    if(!this.initFlag)
    {
      try
      {
        this.init();
      }
      catch(LDAPException e)
      {
        throw e;
      }
    }
    String priv = "";
    CertificateFactory factory = null;
    ByteArrayInputStream in = null;
    X509Certificate inCert = null;
    try {
      // The bytes are parsed as an X.509 certificate and handed to the certificate overload. Any
      // failure, including an LDAPException from that call, is rewrapped with the cause's message.
      factory = CertificateFactory.getInstance("X.509");
      in = new ByteArrayInputStream(cert);
      inCert = (X509Certificate) factory.generateCertificate(in);
      priv = this.getRoleValue(queryDN, inCert, appCode, localCode);
    }
    catch (Exception e)
    {
      throw new LDAPException("IllegalArgumentException", "", e.getMessage());
    }
    return priv;
  }

  /**
   * 获取角色，角色之间使用":"分开
   * @param queryDN String 查找基点
   * @param cert X509Certificate 用户证书
   * @param appCode String 应用代码
   * @param localCode String
   * @return String
   * @throws LDAPException
   */
  public String getRoleValue(String queryDN, X509Certificate cert,
                             String appCode, String localCode) throws
      LDAPException {
    if (queryDN == null) {
      return "";
    }
    if (queryDN.length() == 0) {
      return "";
    }
    if (cert == null) {
      return "";
    }
    if (appCode == null) {
      return "";
    }
    if (appCode.length() == 0) {
      return "";
    }
    if (!this.initFlag) {
      try {
        this.init();
      }
      catch (LDAPException e) {
        throw e;
      }
    }
    String priv = "";
    byte[] temp = null;
    Vector collect = null;
    StringBuffer sBuffer = new StringBuffer();
    try {
      // The serial is rendered as lowercase hex without leading zeros, so serial 255 becomes "ff".
      collect = (Vector) this.downLoadAC(queryDN, appCode,
                                cert.getSerialNumber().toString(16));
      String tempPriv = null;
      if (collect.size() > 0) {
        for (int i = 0; i < collect.size(); i++) {
          AttrCertAndInfo tmpAtt = (AttrCertAndInfo) collect.get(i);
          temp = tmpAtt.getCert();
          tempPriv = this.acParser(temp);
          if (tempPriv != null) {
            if (tempPriv.length() > 0) {
              sBuffer.append(tempPriv);
            }
          }
        }
        // Each acParser result ends in ":", so the joined text does too: roles "a:" and "b:c:"
        // give "a:b:c:", which becomes "a:b:c". When no certificates are found, priv stays "".
        priv = sBuffer.toString();
        if (priv != null) {
          if (priv.length() > 0) {
            priv = priv.substring(0, priv.lastIndexOf(":"));
          }
        }
      }
    }
    catch (Exception e) {
        // Every failure, whether from downloading or decoding, surfaces as LDAPException carrying
        // the cause's toString.
        throw new LDAPException("IllegalArgumentException", "", e.toString());
    }

    return priv;
  }
  /**
   * 获取角色权限相关的信息。
   * @param queryDN String 属性证书所在的基点
   * @param roleName String 角色名称
   * @param appCode String 应用代码
   * @param localCode String
   * @return String
   * @throws LDAPException
   */
  public String getRolePriv(String queryDN, String roleName, String appCode,
                            String localCode) throws LDAPException
  {
    try
    {
      // The role name is used as the info key in getPrivInfo, on the same path the user lookup
      // takes with a hex serial.
      return this.getPrivInfo(queryDN, roleName, appCode, localCode);
    }
    catch(LDAPException e)
    {
      throw e;
    }
  }

  /**
   * 获取证书持有者的权限
   * @param queryDN String 属性证书所在基点
   * @param cert X509Certificate
   * @param appCode String 应用代码
   * @param localCode String
   * @return String
   * @throws LDAPException
   */
  public String getUserPriv(String queryDN, X509Certificate cert,
                            String appCode, String localCode) throws
      LDAPException
  {
    try
    {
      if(cert == null)
      {
        return "";
      }

      if(queryDN == null)
      {
        return "";
      }
      if(queryDN.length() == 0)
      {
        return "";
      }
      if(appCode == null)
      {
        return "";
      }
      if(appCode.length() == 0)
      {
        return "";
      }

      // The holder's hex serial is the key for the holder's own privileges; getPrivInfo runs init
      // itself.
      return this.getPrivInfo(queryDN, cert.getSerialNumber().toString(16),
                              appCode, localCode);
    }
    catch(LDAPException e)
    {
      throw e;
    }
  }

  /**
   * 获取证书持有者的权限
   * @param queryDN String 属性证书所在基点
   * @param cert byte[]
   * @param appCode String 应用代码
   * @param localCode String
   * @return String
   * @throws LDAPException
   */
  public String getUserPriv(String queryDN, byte[] cert, String appCode,
                            String localCode)
      throws LDAPException
  {
    if (queryDN == null) {
      return "";
    }
    if (queryDN.length() == 0) {
      return "";
    }
    if (cert == null) {
      return "";
    }
    if (cert.length == 0) {
      return "";
    }
    if (appCode == null) {
      return "";
    }
    if (appCode.length() == 0) {
      return "";
    }

    String priv = "";
    if(!this.initFlag)
    {
      try
      {
        this.init();
      }
      catch(LDAPException e)
      {
        throw e;
      }
    }

    CertificateFactory factory = null;
    ByteArrayInputStream in = null;
    X509Certificate inCert = null;
    try
    {
      factory = CertificateFactory.getInstance("X.509");
      in = new ByteArrayInputStream(cert);
      inCert = (X509Certificate) factory.generateCertificate(in);
      // The stream is closed after parsing. IO and certificate errors become LDAPException, while
      // an LDAPException from the delegate passes through unchanged.
      in.close();
      priv = this.getUserPriv(queryDN, inCert, appCode, localCode);
    }
    catch (IOException e)
    {
      throw new LDAPException("IllegalArgumentException", "", "");
    }
    catch (CertificateException e)
    {
      throw new LDAPException("IllegalArgumentException", "", "");
    }
    catch(LDAPException e)
    {
      throw e;
    }
    return priv;
  }

  /**
   * Each record is a Hashtable whose "resoid" and "action" values go through InfoConversion. A
   * null or empty vector gives "".
   */
  private String dataParse(Vector data)
  {
    String temp = "";
    String action = "";
    String resName = "";
    StringBuffer sBuffer = new StringBuffer();

    if (data != null) {
      if (data.size() > 0) {
        Hashtable ht = null;
        for (int i = 0; i < data.size(); i++) {
          ht = (Hashtable) data.get(i);
          action = (String) ht.get("action");
          resName = (String) ht.get("resoid");
          sBuffer.append(this.InfoConversion(resName, action));
        }
        temp = sBuffer.toString();
        // Every non-empty InfoConversion result ends in ":", so this removes only the trailing
        // separator.
        if (temp.length() > 0) {
          temp = temp.substring(0, temp.lastIndexOf(":"));
        }
      }
    }

    return temp;
  }

  /**
   * Only the text after the first "|" in the action is used; it is split on commas and each
   * trimmed item is paired with the resource. For example, "r1" with "x|read, write" gives
   * "r1|read:r1|write:". Since indexOf must be above 0, an action that starts with "|" or has no
   * "|" yields "".
   */
  private String InfoConversion(String resName, String actionName)
  {
    StringBuffer d = new StringBuffer();

    if(resName != null)
    {
      if(actionName != null)
      {
        if(actionName.indexOf("|") > 0)
        {
          actionName = actionName.substring(actionName.indexOf("|") + 1);
          StringTokenizer st = new StringTokenizer(actionName, ",");
          while(st.hasMoreTokens())
          {
            d.append(resName).append("|").append(st.nextToken().trim()).append(
                ":");
          }
        }
      }
    }
    return d.toString();
  }

  /**
   * This does nothing once initFlag is true. Otherwise it needs both candidate lists and runs
   * server selection only when no host or port is cached; a selection failure becomes
   * LDAPException.
   */
  private void init() throws LDAPException
  {
    if(!initFlag)
    {
      if(LDAPIp == null || LDAPPort == null)
      {
        throw new LDAPException("IllegalArgumentException", "", "");
      }
      else  {
        if(finalIp == null || finalIp.length() == 0 || finalPort == null ||
           finalPort.length() == 0) {
          try
          {
            initLdapConfig();
          }
          catch (Exception ex)
          {
            throw new LDAPException("IllegalArgumentException", "", "");
          }
        }
      }
    }
  }

  /**
   * 获取LDAP服务器的IP
   * @return String
   */
  public String getLDAPIp() {
    return LDAPIp;
  }

  /**
   * 获取LDAP服务器的端口
   * @return String
   */
  public String getLDAPPort() {
    return LDAPPort;
  }

  /**
   * 根据LDAP服务器的IP和端口列表，选取最优服务器。
   *
   * @throws Exception
   */
  private void initLdapConfig() throws Exception
  {
    try
    {
      // Hosts and ports are split on commas, trimmed and paired by position. Extra ports are
      // ignored, while fewer ports than hosts makes get throw, which the outer catch rewraps.
      StringTokenizer st=
	  new StringTokenizer(LDAPIp, ",");
      String dnPart = "";
      Vector tempLdapIP = new Vector();
      while (st.hasMoreTokens())
      {
        dnPart = st.nextToken();
        dnPart = dnPart.trim();
        tempLdapIP.add(dnPart);
      }
      StringTokenizer st1 =
	  new StringTokenizer(LDAPPort, ",");
      Vector tempLdapPort = new Vector();
      while (st1.hasMoreTokens())
      {
        dnPart = st1.nextToken();
        dnPart = dnPart.trim();
        tempLdapPort.add(dnPart);
      }
      String pdLdapInfo[][] = new String[tempLdapIP.size()][2];

      for (int i = 0; i < tempLdapIP.size(); i++)
      {
        pdLdapInfo[i][0] = (String) tempLdapIP.get(i);
        pdLdapInfo[i][1] = (String) tempLdapPort.get(i);
      }

      // The class lock lets only one thread choose a server. The emptiness recheck inside means a
      // thread that waited reuses the choice already made.
      synchronized (jitPSPComp.class)
      {
        if (finalIp == null || finalIp.length() == 0)
        {
          GetMinConnect min = new GetMinConnect();
          // Result element 0 is taken as the host and element 1 as the port. If nothing is
          // returned, the cached values stay as they were, and an empty finalPort makes parseInt
          // throw before initFlag is set.
          String[] LdapInfo = min.getConnection(pdLdapInfo, "");
          if (LdapInfo != null)
          {
            if (LdapInfo.length > 0)
            {
              finalIp = LdapInfo[0];
              finalPort = LdapInfo[1];
            }
          }

          /**
           * 设置LDAP服务器的信息
           */
          LDAPConfig config = new LDAPConfig();
          // initFlag turns true only after the port parses and both values are set on the
          // LDAPConfig.
          config.setPort(Integer.parseInt(finalPort));
          config.setHost(finalIp);
          initFlag = true;
        }
      }
    }
    catch (Exception e)
    {
        // The cause is not attached; only its toString survives in the new message.
        throw new Exception("" +
                                                e.toString());
    }
  }

  /**
   * Returns the attribute-certificate entries whose holder serial matches userInfo.
   */
  private Collection downLoadAC(String baseDN, String appCode, String userInfo)
      throws Exception
  {
    LDAPCertStore certStore = null;
    Collection certs = null;
    String findCondition = "";
    LDAPCertStoreParameters csp = null;
    X509ACFilter acfilter = null;
    try
    {
      findCondition = userInfo;
      acfilter = new X509ACFilter();
      acfilter.setCondition("x509acHolderPKCSerialNumber", findCondition);
      certs = new Vector();
    }
    catch (Exception ex)
    {
      throw new Exception("jit.attr.JitAcCommp.getRoleAttCertX509" +
                          ex.toString());
    }
    // For example, appCode "app1" with baseDN "O=org" searches under "CN=app1,O=org".
    baseDN = "CN=" + appCode + "," + baseDN;
    try
    {
      String ip = "";
      String port = "";
      try
      {
        ip = this.finalIp;
        port = this.finalPort;
        // Only null triggers selection here. An empty cached host or port fails at parseInt or
        // during store setup and moves to the retry below.
        if (ip == null || port == null)
        {
          this.initLdapConfig();
          ip = this.finalIp;
          port = this.finalPort;
        }
        int portNumber = Integer.parseInt(port, 10);
        csp = new LDAPCertStoreParameters();
        csp.setParameters(ip, portNumber);
        csp.setLDAPBaseDN(baseDN);
        certStore = CertStoreFactory.
                    generateCertStore("LDAP");
        certStore.setCertStoreParameters(csp);
      }
      catch (Exception e)
      {
        // The retry clears the cached host, chooses a server again and rebuilds the store once. A
        // second failure leaves through the Throwable catch as a plain Exception.
        System.out.println("");
        this.finalIp="";
        this.initLdapConfig();
        ip = this.finalIp;
        port = this.finalPort;
        int portNumber = Integer.parseInt(port, 10);
        csp = new LDAPCertStoreParameters();
        csp.setParameters(ip, portNumber);
        csp.setLDAPBaseDN(baseDN);
        certStore = CertStoreFactory.
                    generateCertStore("LDAP");
        certStore.setCertStoreParameters(csp);
      }
    }
    catch (Throwable e) {
      throw new Exception(e.toString());
    }
    // The filter and query run outside the retry, so query errors reach the caller unchanged.
    certStore.setFilter(acfilter);
    certs = certStore.getCertificates();
    return certs;
  }

  /**
   * Decodes a DER attribute certificate and returns each role name followed by ":", or "" when
   * there are no roles. Any error is rethrown as Exception with the cause's text appended.
   */
  private String acParser(byte[] bytes) throws Exception
  {
    StringBuffer priv = new StringBuffer();
    try
    {
      AttributeCertificate acparser = jit.pms.ACCert.CertificateFactory.
                                      generateAttributeCertificate(bytes,
          "der");
      X509Role roles[] = acparser.getRoles();
      for (int i = 0; i < roles.length; i++)
      {
        priv.append(roles[i].getRoleName()).append(":");
      }

      return priv.toString();
    }
    catch (Exception e)
    {
      throw new Exception(
          "jit.attr.JitAcCommp.acParser\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05a4\ufffd\ufffd\ufffd\ufffd\ufffd" +
          e.toString());
    }
  }

  /**
   * Used for both role and user privileges: info is a role name or a hex serial, looked up under
   * "CN=" + appCode + "," + queryDN through PMIDataWorker.getOneUserInfo and formatted by
   * dataParse.
   */
  private String getPrivInfo(String queryDN, String info, String appCode,
			     String localCode) throws LDAPException
	{
		if (queryDN == null) {
			return "";
		}
		if (queryDN.length() == 0) {
			return "";
		}
		if (info == null) {
			return "";
		}
		if (info.length() == 0) {
			return "";
		}
		if (appCode == null) {
			return "";
		}
		if (appCode.length() == 0) {
			return "";
		}
		String priv = "";
		if (!this.initFlag) {
			try {
				this.init();
			} catch (LDAPException e) {
				throw e;
			}
		}
		queryDN = "CN=" + appCode + "," + queryDN;
		PMIDataWorker worker = new PMIDataWorker();
		Vector privInfo = null;
		try {
			try {
				privInfo = worker.getOneUserInfo(queryDN, info);
				if (privInfo != null) {
					if (privInfo.size() > 0) {
						priv = dataParse(privInfo);
					}
				}
			} catch (LDAPException ex) {
				// After an LDAPException, the cached host is cleared, a server is chosen again and
				// the query is retried once; a second failure becomes LDAPException.
				this.finalIp = "";
				try {
					this.initLdapConfig();
					privInfo = worker.getOneUserInfo(queryDN, info);
					if (privInfo != null) {
						if (privInfo.size() > 0) {
							priv = dataParse(privInfo);
						}
					}
				} catch (Exception e) {
					throw new LDAPException("IllegalArgumentException", "", "");
				}
			}
		} catch (LDAPException e) {
			throw e;
		} catch (Throwable e) {
		}
		// This point is also reached when the first attempt threw something other than
		// LDAPException, which is discarded. priv then keeps whatever was set, "" if parsing never
		// finished.
		if (privInfo != null) {
			privInfo.clear();
		}
		privInfo = null;
		worker = null;
		return priv;
	}

  /**
   * Fetches the holder's roles through getRoleValue, looks up each role's privileges through
   * getRolePriv, and rejoins the ":"-separated items with the final separator removed. appCode is
   * passed where localCode is expected.
   */
  private String getUserRolePriv(String queryDN,X509Certificate cert,String appCode, String localCode)
       throws LDAPException{
    String priv="", role="", temp="";
    StringTokenizer st=null;
    StringTokenizer st1=null;
    String tempPriv="";
    StringBuffer sBuffer=new StringBuffer();

    try {
      role=getRoleValue(queryDN,cert,appCode,appCode);
      st = new StringTokenizer(role, ":");
      while (st.hasMoreTokens()){
        temp=getRolePriv(queryDN,st.nextToken(),appCode,appCode);
        if(temp!=null){
          st1 = new StringTokenizer(temp, ":");
          while(st1.hasMoreTokens()){
            tempPriv=st1.nextToken();
            if(priv.indexOf(tempPriv)==-1)
              sBuffer.append(tempPriv).append(":");
          }
        }
      }
      priv=sBuffer.toString();
      if(priv.length()>0)
         priv=priv.substring(0,priv.lastIndexOf(":"));
    }
    catch (LDAPException e) {
      throw e;
    }
    return priv;
  }

  /**
   * 设置LDAP服务器的IP
   * @param LDAPIp String
   */
  public void setLDAPIp(String LDAPIp) {
    // Comma-separated host list that initLdapConfig pairs by position with the port list.
    this.LDAPIp = LDAPIp;
  }

  /**
   * 设置LDAP服务器的端口
   * @param LDAPPort String
   */
  public void setLDAPPort(String LDAPPort) {
    this.LDAPPort = LDAPPort;
  }
}
