/*
 * Checks X.509 certificates against a CA directory service and sets up log4j when an instance is
 * built. A caller first calls setParameter with comma-separated LDAP hosts and ports, which builds
 * a DataKeeper and installs it on CertVerifier through a static setter. The caller then calls
 * verify, which runs the chosen checks through a new CertVerifier on each call. setBaseDN only
 * stores its value in this object.
 */
package com.talvevo.attr;

import com.talvevo.certverify.CertVerifier;
import com.talvevo.certverify.DataKeeper;
import com.talvevo.certverify.ICertVerifier;
import com.talvevo.exception.GACertCRLException;
import com.talvevo.exception.GACertSignException;
import com.talvevo.exception.GACertTimeException;
import com.talvevo.exception.LDAPException;
import com.talvevo.exception.PKILDAPException;
import com.talvevo.exception.ParameterException;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * <p>证书验证主类</p>
 */

public class jitCertVerify
{
  //CA目录服务LDAP服务IP
  private String pkiIP="";
  //CA目录服务LDAP服务Port
  private String pkiPORT="";
  //CA目录服务BaseDN
  private String pkiBaseDN="";

  Logger logger = Logger.getLogger("pmsLogger");

  /**
   * 构造函数
   */
  public jitCertVerify()
  {
    try
    {

      // The config file is looked up in the JRE home directory. When it is missing, the explicit
      // throw sends control to the catch, so log4j falls back to its basic setup, as it also does
      // if configure itself throws.
      String config_path = System.getProperty("java.home") +File.separator+ "log4j.config";
      if(!new File(config_path).exists()) throw new java.io.FileNotFoundException(config_path);
      PropertyConfigurator.configure(config_path);

    }
    catch(Exception e)
    {
      System.out.println("没有找到配置文件，系统使用默认配置...");
      BasicConfigurator.configure();
    }
  }

  /**
   * 设置BASEDN,如果在查询的时候包含BASEDN,则需要先进行设置，
   * 否则在CA服务中使用默认的BaseDN
   * @param dn 目录的BaseDN
   */
  public void setBaseDN(String dn)
  {
    this.pkiBaseDN=dn;
  }

  /**
   * 验证证书是否有效
   * @param pkiCert X509证书
   * @param isCheckCrl 是否检查黑名单
   * @param isCheckChain 是否检验证书链
   * @throws LDAPException
   * @throws GACertTimeException
   * @throws GACertSignException
   * @throws GACertCRLException
   * @throws Exception
   */
  public void verify(X509Certificate pkiCert,boolean isCheckCrl,boolean isCheckChain) throws LDAPException,GACertTimeException,GACertSignException,GACertCRLException,Exception
  {
    ICertVerifier verifier=new CertVerifier();

    // The CRL check runs before the chain check, and each one reports failure by throwing. With
    // both flags false, nothing is checked and the method returns normally.
    if(isCheckCrl)
    {
    	verifier.check(pkiCert,"crl");
    }

    if(isCheckChain)
    {
    	verifier.check(pkiCert,"path");
    }

  }


  /**
   * 设置CA目录服务LDAP相关的属性
   * @param ip
   * @param port
   * @throws ParameterException
   * @throws PKILDAPException
   */
  public void setParameter(String ip,String port) throws ParameterException,PKILDAPException
  {
    if(ip==null||ip.equals(""))
    {
      throw new ParameterException("");
    }
    if(port==null||port.equals(""))
    {
      throw new ParameterException("");
    }

    // Both lists are split on commas and paired by position, so their counts must match: "a,b"
    // with "389" gives 2 against 1 and is rejected.
    StringTokenizer st=new StringTokenizer(ip, ",");
    int ipCount = st.countTokens();
    StringTokenizer st2=new StringTokenizer(port, ",");
    int portCount = st2.countTokens();
    if(ipCount!=portCount)
    {
      throw new ParameterException("");
    }

    try
    {
      // The DataKeeper is set on CertVerifier statically, so later verifiers see it too. Only the
      // first pair of its LDAP list is kept here. On any failure, including an empty list, both
      // fields are cleared before PKILDAPException is thrown.
      DataKeeper dk=DataKeeper.getInstance(ip,port,"","","","");
      CertVerifier.setDataKeeper(dk);
      List l=dk.getPkiLdapList();
      String[] caFast=(String[])l.get(0);
      this.pkiIP=caFast[0];
      this.pkiPORT=caFast[1];
    }
    catch(Exception e)
    {
      this.pkiIP="";
      this.pkiPORT="";
      logger.error("");
      throw new PKILDAPException("");
    }
  }
}
