/*
 * Resolves a user's privilege code string from an X.509 certificate. The request may pass optional
 * path and CRL checks through CertVerifier. The certificate's subject attributes are then matched
 * against a RoleMatcher from DataKeeper, the matching attribute certificates are fetched from the
 * PMI LDAP servers, and their role names are parsed into a colon-separated list with duplicates
 * removed. Settings come from JMConfig, either once in getInstance or on every call of
 * getPrivList. Per-request data lives in instance fields (certificate, DN, serial, user type code,
 * accumulated privilege string), so the public lookup methods are synchronized on the instance,
 * while server addresses, the first app/local code pair and the shortest result seen are static
 * and shared by all instances. After a lookup, an audit record can be sent by UDP or by HTTP POST.
 */
package com.talvevo.attr;

import cn.com.jit.license.IDAFormula;
import cn.com.jit.license.LicenseException;

import com.talvevo.certverify.CertVerifier;
import com.talvevo.certverify.DataKeeper;
import com.talvevo.certverify.ICertVerifier;
import com.talvevo.exception.GAAuditException;
import com.talvevo.exception.GACertCRLException;
import com.talvevo.exception.GACertParseException;
import com.talvevo.exception.GACertSignException;
import com.talvevo.exception.GACertTimeException;
import com.talvevo.exception.GAPrivilegeExcepion;
import com.talvevo.exception.LDAPException;
import com.talvevo.exception.PKILDAPException;
import com.talvevo.exception.PMILDAPException;
import com.talvevo.exception.ParameterException;
import com.talvevo.util.DNTool;
import com.talvevo.util.LDAPReader;

import java.io.File;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import jit.pms.ACCert.AttributeCertificate;
import jit.pms.ACCert.CertificateFactory;
import jit.pms.ACCert.X509Role;
import jit.pms.CertificateStore.AttrCertAndInfo;
import jit.pms.app.rolerules.MatchException;
import jit.pms.app.rolerules.Role;
import jit.pms.app.rolerules.RoleMatcher;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>Title: 属性证书中间件</p>
 * <p>Description:
 * 处理政务用户权限获取相关操作,具体包括:验证用户证书、获取用户属性证书、解析属性证书获取用户权限列表,
 * 如果要求发送审计日志，则发送符合接口规范的审计日志,最终返回用户的权限码
 * </p>
 */



public class JitAcComp
{

	/**
	 * Fixed to appCode+localCode by the first four-argument getPrivilegeList call in this class
	 * loader; any later call with a different concatenation returns null. Example: a first call
	 * with "01000" and "010000" stores "01000010000", and a later call with "02000" and "010000"
	 * is refused.
	 */
	static String strAppCodeAndLocalCode="";
	//用户标识
    private String certDN = "";
    /**
     * Set in getPrivilegeCert to the certificate's hex serial or reordered subject DN;
     * privilegeType modes compare each attribute certificate's info string against it.
     */
    private String userCertSN = "";
    /**
     * Role codes of the chosen role type joined with strsplitsignal, set in getPrivilegeCert and
     * written into audit records; the UDP audit replaces an empty value with "-" in this field.
     */
    private String userTypeCode = "";
    /**
     * Accumulator that acParser appends "role:" entries to; reset to "" before each parse and set
     * to null when parsing fails.
     */
    private String myprivlege = "";
    /**
     * Chooses which attribute certificates feed the privilege string; getPrivilegeList handles -1,
     * 0, 1 and 2, and any other value parses nothing and yields an empty result.
     */
    private int privilegeType = 0;


    //审计信息
    private String auditIP = "172.16.8.115";
    /**
     * Kept as a string and parsed with Integer.parseInt only when a record is sent, so a
     * non-numeric port surfaces then as a GAAuditException.
     */
    private String auditPort = "3000";

    //默认参数定义
    private static String pkiip = "";
    /**
     * Static, so setParameter or updateParam on one instance changes the PKI target for every
     * instance; IP and port may be comma-separated lists of equal length.
     */
    private static String pkiport = "389";
    /**
     * Static like the PKI fields; every call of the four-argument getPrivilegeList overwrites it
     * with its own ip argument.
     */
    private static String pmiip = "";
    private static String pmiport = "389";
    /**
     * Used as ApplicationCode in role matching, in the LDAP base DN and in audit records; several
     * public methods overwrite it, including the public sendAuditInfo.
     */
    private String appCode = "";
    private String localCode = "";

    /**
     * Obtained from DataKeeper.getInstance for the current server and code values; supplies the
     * RoleMatcher and the PMI LDAP server list, and is also handed to CertVerifier statically.
     */
    DataKeeper dataKeeper = null;

    /**
     * Suffix of the attribute certificate search base; getPrivilegeCert prefixes "CN=" plus
     * appCode plus localCode, e.g. "CN=01000010000,c=cn".
     */
    private String baseDN = "c=cn";

    /**
     * Certificate of the current request; one of the two-argument getPrivilegeList, getPrivList or
     * setPKICertificate must set it before the four-argument getPrivilegeList reads it.
     */
    private X509Certificate gaX509Cert = null;


    private boolean verifyCRLStatus = false;
    private boolean verifyPathStatus = false;
    /**
     * Starts true, and setAuditParameter turns it back on, so setNeedAudit(false) only holds if it
     * is called after setAuditParameter.
     */
    private boolean verifyAuditStatus = true;

    /**
     * Separator used to join matched role codes into both the LDAP search condition and
     * userTypeCode.
     */
    public String strsplitsignal = "#";

    //证书验证结果
    private boolean pathResult = false;
    /**
     * Results of the latest checks; each check reassigns its flag before reading it, so no earlier
     * request's result carries over.
     */
    private boolean crlResult = false;

    //审计发送方式
    private String auditMethod = "udp";

    //审计信息中所记录的客户端机器IP地址
    private String clientIp = " ";

    /**
     * Business log; runningLogger below records progress and elapsed times for each call.
     */
    static Logger logger=null;

    static Logger runningLogger=null;

    private static boolean log4JConfigured=false;

    private static final boolean validateLicence=false;
    /**
     * Filled by loadLicence with the comma-separated entries of the licence's application value;
     * isLicencedApp looks entries up as "appCode@localCode".
     */
    private static List licencedAppInfo=new ArrayList();



    static{

    	// Log4J is configured once per class load, before the loggers are fetched, so their levels
    	// and appenders come from the JMConfig setup.
    	JMConfig.configLog4J();

    	logger=Logger.getLogger("pmsLogger");
    	runningLogger=Logger.getLogger("runningLogger");

    	runningLogger.debug("JitAcComp static called,Log4J config over.");
    }

    /**
     * Reapplies the Log4J configuration; the logger references obtained in the static block are
     * kept.
     */
    public static void reConfigLog4J(){

    	JMConfig.configLog4J();
    }

    /**
     * Changes only runningLogger, and since the field is static the new level applies to every
     * instance.
     */
    public static void setDebug(boolean debug){
    	if(debug) runningLogger.setLevel(Level.DEBUG);
    	else runningLogger.setLevel(Level.INFO);
    }

    /**
     * Builds a new instance on each call and fills in PKI, PMI and audit settings from JMConfig
     * with defaults. An exception in any of the three groups is logged and null is returned, so
     * callers must check for null. Synchronized on the class, which also orders the writes to the
     * static pmiip and pmiport.
     */
    public static synchronized JitAcComp getInstance(){

    	JitAcComp instance=new JitAcComp();

    	try{
	    	// setParameter throws when the IP and port lists differ in count, e.g. "a,b" with
	    	// "389", and getInstance then returns null.
	    	instance.setParameter(JMConfig.getInstance().getParam("PKIIP","10.1.1.104"),
	    	JMConfig.getInstance().getParam("PKIPort","389"));

	    	// Only the exact lowercase value "true" enables a check; "TRUE" or "yes" disables it.
	    	instance.isCheckCertPath("true".equals(JMConfig.getInstance().getParam("IsCheckCertPath","true")));
	    	instance.isCheckCRL("true".equals(JMConfig.getInstance().getParam("IsCheckCRL","true")));

    	}catch(Exception ex){
    		runningLogger.error("注入PKI配置参数时发生错误："+ex);
    		return null;
    	}

    	try{
	    	instance.setBaseDN(JMConfig.getInstance().getParam("BaseDN","c=cn"));

	    	pmiip = JMConfig.getInstance().getParam("PMIIP","10.1.1.107");
	    	pmiport = JMConfig.getInstance().getParam("PMIPort","389");

			// A non-numeric PrivilegeSetType throws NumberFormatException, which the catch below
			// turns into a null instance.
			instance.setPrivilegeSetType(Integer.parseInt(JMConfig.getInstance().getParam("PrivilegeSetType","0")));
			// Assigned directly, so strAppCodeAndLocalCode stays unset until the first lookup
			// fixes it.
			instance.appCode=JMConfig.getInstance().getParam("AppCode","01000");
			instance.localCode=JMConfig.getInstance().getParam("LocalCode","010000");

		}catch(Exception ex){
    		runningLogger.error("注入PMI配置参数时发生错误："+ex);
    		return null;
    	}

		try{
	    	// setAuditMethod only switches to HTTP; the default "UDP" leaves auditMethod at its
	    	// initial "udp".
	    	instance.setAuditMethod(JMConfig.getInstance().getParam("AuditMethod","UDP"));
	    	instance.setAuditParameter(JMConfig.getInstance().getParam("AuditIP","10.1.1.114"),
	    			JMConfig.getInstance().getParam("AuditPort","3000"));
	    	// Must come after setAuditParameter, which forces auditing on; this line then applies
	    	// IsAudit.
	    	instance.verifyAuditStatus="true".equals(JMConfig.getInstance().getParam("IsAudit","true"));

    	}catch(Exception ex){
    		runningLogger.error("注入审计配置参数时发生错误："+ex);
    		return null;
    	}

    	return instance;
    }

    //获取许可证中值
    private static final void loadLicence(){

    	// Cleared first, so a reload with a missing or unreadable licence leaves no entries from a
    	// previous load.
    	licencedAppInfo.clear();
    	//licence文件路径
    	String licenceFileName=System.getProperty("java.home")+File.separator+"license.lce";

    	// The licence file is looked up as license.lce directly inside the Java home directory.
    	File lceFile=new File(licenceFileName);

    	if(!lceFile.exists()) {
    		logger.warn("Licence["+licenceFileName+"] not found.");
    		return;
    	}

    	IDAFormula licence=null;

    	try{

    		licence=IDAFormula.getInstance(lceFile.getAbsolutePath());

    	}catch(LicenseException ex){
    		logger.warn("load licence["+licenceFileName+"]error:"+ex);
    		return;
    	}

    	String appInfo=null;
    	String systemName=null;

    	try{

    		systemName=licence.getSystemValue1(); //得到授权的应用系统,应该等于PMS-MIDDLEWARE
    		appInfo=licence.getCustomValue("应用信息");

    	}catch(LicenseException ex){
    		logger.warn("load licence info error:"+ex);
    	}




    	// Entries are accepted only when the licence names the system "PMS-MIDDLEWARE" and gives a
    	// non-empty application value; if reading either value threw above, the null left behind
    	// ends the method here.
    	if(appInfo==null || appInfo.length()==0 || !"PMS-MIDDLEWARE".equals(systemName)) return;

    	String[] appList=LDAPReader.strSplit(appInfo,",");

    	for(int i=0;i<appList.length;i++) licencedAppInfo.add(appList[i]);



    }

    /**
     * Exact string match; e.g. "01000" and "010000" look for the entry "01000@010000".
     */
    private boolean isLicencedApp(String appCode,String localCode){
    	return licencedAppInfo.contains(appCode+"@"+localCode);
    }

    //按指定的应用码和本地码获取用户权限
    public synchronized String getPrivilegeList(X509Certificate gaX509Cert,
    											   String clientIP, String appCode, String localCode){
    	// Overwrites the instance codes, which the two-argument overload then passes on to the
    	// lookup.
    	this.appCode=appCode;
    	this.localCode=localCode;
    	return this.getPrivilegeList(gaX509Cert, clientIP);
    }

    //获取用户权限(如本地应用已支持多证书情况下权限一致,请直接调用该方法)
    public synchronized String getPrivilegeList(X509Certificate gaX509Cert,
    											   String clientIP){

	//设置用户证书信息
	this.clientIp=clientIP;
	// Kept in a field because the four-argument overload reads the certificate from this field,
	// not from a parameter.
	this.gaX509Cert=gaX509Cert;

	String privilege="";
	try{
	    // Reads the static pmiip and pmiport, so a call on any instance that changed them affects
	    // this lookup too.
	    privilege = this.getPrivilegeList(pmiip, pmiport, appCode, localCode);
	}catch(Exception e){
		// Any exception, including failed certificate checks, becomes "", so callers cannot tell
		// an error from an empty privilege; a null returned normally by the four-argument overload
		// is passed through unchanged.
		runningLogger.warn("获取权限时发生错误:"+e);
		privilege="";
	}

	return privilege;
}

    public void setdefualtTime(long userTime){

    }
    public void setDownLoadInterval(long crlDownloadInterval){

    }
    //获取CRL临时文件下载时间间隔
    public long getDownLoadInterval(){
        return 0;
    }

    //设置用户证书信息
    public void setPKICertificate(X509Certificate gaX509Cert){
    	// Only stores the certificate; the next two-argument getPrivilegeList call replaces it
    	// with its own argument.
    	this.gaX509Cert=gaX509Cert;
    }

    //设置获取权限的方式 -1：当前申请的证书所对应的权限 1：非当前证书对应的权矩阵 0：有当前证书权限则使用否则骑用其它证书权限 2：合并所有可用证书的权限
    public void setPrivilegeSetType(int type){
        // Stored without a range check; values outside -1 to 2 make getPrivilegeList parse no
        // certificates.
        this.privilegeType = type;
    }
    //设置是否需要输出内部测试信息,目前不使用
    public void setDebug(int level) {
    }
    //设置判断证书类型的方式,目前不使用
    public void setCertType(int certType) {
    }
    //设置审计信息发送方式
    public void setAuditMethod(String methodName){
        // Only a name equal to "http" ignoring case changes the method, and it is stored as given;
        // sendAuditInfo sends by UDP only for the exact value "udp", so "HTTP" and "http" both
        // select HTTP.
        if (methodName.equalsIgnoreCase("http")){
            this.auditMethod = methodName;
        }
    }
    //设置查询用户属性证书使用的baseDN
    public void setBaseDN(String baseDN){
        this.baseDN = baseDN;
    }
    //设置用户IP
    public void setClientIP(String clientIp){
        this.clientIp = clientIp;
    }
    //设置审计服务器参数
    public void setAuditParameter(String auditIP,
                                  String auditPort) throws ParameterException {
        // Both values are checked before anything is assigned, so a rejected call keeps the
        // previous server and audit flag.
        if (auditIP == null || auditIP.equals("")) {
            throw new ParameterException("审计服务器的IP参数不能为空");
        }
        else if (auditPort == null || auditPort.equals("")){
            throw new ParameterException("审计服务器的Port参数不能为空");
        }
        else {
            this.auditIP = auditIP;
            this.auditPort = auditPort;
            // Supplying a server also enables auditing.
            this.verifyAuditStatus = true;

        }
    }
    //设置是否发送审计信息
    public void setNeedAudit(boolean needAudit){

        this.verifyAuditStatus =needAudit;




    }
    //设置是否进行证书撤销列表的验证
    public void isCheckCRL(boolean status){
        this.verifyCRLStatus=status;
    }

    //设置是否进行证书路径的验证
    public void isCheckCertPath(boolean status){
        this.verifyPathStatus=status;
    }
    //设置公钥目录服务器信息
    public void setParameter(String ip, String port) throws ParameterException, PKILDAPException{
        // Both values must be non-empty and contain the same number of comma-separated entries,
        // e.g. "h1,h2" with "389,389" passes.
        if (ip == null || ip.equals("")) {
            throw new ParameterException("PKI的IP参数不能为空");
        }
        else if (port == null || port.equals("")) {
            throw new ParameterException("PKI的Port参数不能为空");
        }
        else {
            StringTokenizer t1 = null;
            StringTokenizer t2 = null;
            t1 = new StringTokenizer(ip, ",");
            t2 = new StringTokenizer(port, ",");
            if (t1.countTokens() != t2.countTokens()) {
                throw new ParameterException("PKI的IP地址要与Port号一一对应");
            }
            // Static fields; DataKeeper receives these values on the next getPrivilegeList call.
            pkiip = ip;
            pkiport = port;
        }
    }

    //单独运行验证与获取用户权限
    public synchronized String getPrivList(X509Certificate gaX509Cert) throws
        LDAPException,
        GACertParseException, GACertCRLException, GACertSignException,
        GACertTimeException,
        Exception {
        // Reloads configuration on every call; an error in this block is logged and not rethrown,
        // so the lookup goes on with whatever settings were applied before the failure.
        try {
            // Uses findByName, which supplies no defaults, unlike getParam in getInstance.
            this.setBaseDN(JMConfig.getInstance().findByName("BaseDN"));
            this.setParameter(JMConfig.getInstance().findByName("PKIIP"),
                              JMConfig.getInstance().findByName("PKIPort"));
            try {
                // A bad number is caught here so the settings after it still load.
                this.setDownLoadInterval(Long.parseLong(JMConfig.getInstance().
                                                        findByName(
                                                            "DownLoadInterval")));
            }
            catch (NumberFormatException ex) {
                logger.error("DownLoadInterval配置错误", ex);
            }
            if (JMConfig.getInstance().getParam("IsCheckCertPath", "true").equals("true")) {
                this.isCheckCertPath(true);
            }
            else {
                this.isCheckCertPath(false);
            }
            if (JMConfig.getInstance().getParam("IsCheckCRL", "true").equals("true")) {
                this.isCheckCRL(true);
            }
            else {
                this.isCheckCRL(false);
            }
            // Auditing is on only when IsAudit is exactly "true"; setAuditParameter below would
            // enable it anyway.
            if ("true".equals(JMConfig.getInstance().findByName("IsAudit"))) {
                this.verifyAuditStatus = true;
                this.setAuditMethod(JMConfig.getInstance().getParam("AuditMethod",
                    "udp"));
                this.setAuditParameter(JMConfig.getInstance().findByName(
                    "AuditIP"),
                                       JMConfig.getInstance().findByName(
                                           "AuditPort"));
            }
            else {
                this.verifyAuditStatus = false;
            }
            // A parse failure here reaches the outer catch after all earlier settings have taken
            // effect.
            this.privilegeType = Integer.parseInt(JMConfig.getInstance().getParam("PrivilegeSetType","0"));
        }
        catch (Exception ex) {
            logger.error("读取PMI配置文件出现错误",ex);
        }
        //设置用户证书信息
        this.gaX509Cert = gaX509Cert;

        // PMI servers and codes are read from configuration on each call; the four-argument
        // overload stores them in the static and instance fields.
        return this.getPrivilegeList(JMConfig.getInstance().findByName(
            "PMIIP"),
                                     JMConfig.getInstance().findByName(
                                         "PMIPort"),
                                     JMConfig.getInstance().findByName(
                                         "AppCode"),
                                     JMConfig.getInstance().findByName(
                                         "LocalCode"));
    }

    /**
     * Creates a DataKeeper on first use, then pushes all six values into it and into the static
     * server fields, so later lookups on every instance target the new servers.
     */
    public void updateParam(String pkiIp,String pkiPort,String pmiIp,String pmiPort,
    		String appCode,String localCode){
    	if(dataKeeper==null) dataKeeper=DataKeeper.getInstance(pkiIp,pkiPort,pmiIp,pmiPort,appCode,localCode);

    	dataKeeper.setParameters(pkiIp,pkiPort,pmiIp,pmiPort,appCode,localCode);

    	JitAcComp.pkiip=pkiIp;
    	JitAcComp.pkiport=pkiPort;
    	JitAcComp.pmiip=pmiIp;
    	JitAcComp.pmiport=pmiPort;
    	this.appCode=appCode;
    	this.localCode=localCode;
    }


    //用于获取用户权限
    public synchronized String getPrivilegeList(String ip, String port, String appCode, String localCode) throws
        LDAPException, GACertParseException, GACertCRLException,
        GACertSignException, GACertTimeException, Exception {

	    // The first call fixes the code pair for the class; a mismatch returns null before any
	    // validation or logging of the call.
	    if("".equals(JitAcComp.strAppCodeAndLocalCode))
	    	JitAcComp.strAppCodeAndLocalCode=appCode+localCode;
	    else if(!JitAcComp.strAppCodeAndLocalCode.equals(appCode+localCode)){
	    	logger.warn("当前应用码本地码["+appCode+localCode+"]与保存的不一致["+JitAcComp.strAppCodeAndLocalCode+"]");
	    	return null;
	    }

	    // Elapsed time from here is reported in every later log line of this call.
	    long startTime=System.currentTimeMillis();
	    long tmpStartTime=0L;
	    runningLogger.info("中间件在["+sdf.format(new Date())+"]被调用");

        // Checked in order ip, port, appCode, localCode; the first empty or null one throws
        // ParameterException.
        if (ip == null || "".equals(ip)) {
        	runningLogger.error("!!!["+(System.currentTimeMillis()-startTime)+"]毫秒后异常结束:PMI之IP参数为空!");
            throw new ParameterException("PMI之IP参数为空!");
        }
        else if (port == null || "".equals(port)) {
            runningLogger.error("!!!["+(System.currentTimeMillis()-startTime)+"]毫秒后异常结束:PMI之Port参数为空");
            throw new ParameterException("PMI之Port参数为空!");
        }
        else if (appCode == null || appCode.equals("")) {
            runningLogger.error("!!!["+(System.currentTimeMillis()-startTime)+"]毫秒后异常结束:应用码参数为空!");
            throw new ParameterException("应用码参数为空!");
        }
        else if (localCode == null || localCode.equals("")) {
        	runningLogger.error("!!!["+(System.currentTimeMillis()-startTime)+"]毫秒后异常结束:本地码参数为空!");
            throw new ParameterException("本地码参数为空!");
        }
        else {
            StringTokenizer t1 = null;
            StringTokenizer t2 = null;
            t1 = new StringTokenizer(ip, ",");
            t2 = new StringTokenizer(port, ",");
            // The comma-separated lists must have equal counts, e.g. "h1,h2" with "389" throws.
            if (t1.countTokens() != t2.countTokens()) {
            	runningLogger.error("!!!["+(System.currentTimeMillis()-startTime)+"]毫秒后异常结束:PMI的IP地址与Port号不匹配!");
                throw new ParameterException("PMI的IP地址与Port号不匹配！(应该一一对应)");
            }
            // pmiip and pmiport are static even though written through this, so every instance
            // sees the new PMI servers.
            this.pmiip = ip;
            this.pmiport = port;
            this.appCode = appCode;
            this.localCode = localCode;

            // Fetched on each call for the current parameters; CertVerifier receives it
            // statically, so verification anywhere uses the latest one.
            dataKeeper=DataKeeper.getInstance(JitAcComp.pkiip,JitAcComp.pkiport,JitAcComp.pmiip,JitAcComp.pmiport,appCode,localCode);
            CertVerifier.setDataKeeper(dataKeeper);

            //验证证书路径
            if (verifyPathStatus) {
                tmpStartTime=System.currentTimeMillis();
                try {
                    // Any exception, including the specific GACert exceptions, collapses to false,
                    // so callers only get a generic Exception with a fixed message.
                    pathResult = verifyCertPath(gaX509Cert);
                }
                catch (Exception e) {
                    pathResult = false;
                }
                runningLogger.info("证书链验证结果为："+pathResult+",耗时["+(System.currentTimeMillis()-tmpStartTime)+"]毫秒");
                // The path check runs before the CRL check and the role lookup, so a failure stops
                // before any LDAP access or audit.
                if (!pathResult) {
                    runningLogger.warn("中间件调用结束，耗时["+(System.currentTimeMillis()-startTime)+"]毫秒！");
                    throw new Exception("用户证书链验证未通过！");
                }
            }

            //验证CRL
            if (verifyCRLStatus) {
                tmpStartTime=System.currentTimeMillis();
                try {
                    // Same handling as the path check: any exception counts as a failed CRL check.
                    crlResult = verifyCRL(gaX509Cert);
                }
                catch (Exception e) {
                    crlResult = false;
                }
                runningLogger.info("CRL验证结果为："+crlResult+",耗时["+(System.currentTimeMillis()-tmpStartTime)+"]毫秒");
                if (!crlResult) {
                	runningLogger.warn("中间件调用结束，耗时["+(System.currentTimeMillis()-startTime)+"]毫秒！");
                    throw new Exception("用户证书CRL校验未通过");
                }
            }

            //获取属性证书,解析属性证书获取权限列表
            myprivlege = "";


            // Null means no PMI LDAP server returned a list; an empty list passes through and
            // yields "".
            List pacList = null;
            try {
            	tmpStartTime=System.currentTimeMillis();
                //查询角色并从LDAP读取属性证书
            	pacList =  this.getPrivilegeCert(gaX509Cert);

            	runningLogger.info("匹配角色及访问LDAP耗时["+(System.currentTimeMillis()-tmpStartTime)+"]毫秒");

                if (pacList == null) {

                	// With useDefaultPrivilege set to "1", the shortest privilege seen so far by
                	// this class is audited and returned; this is "" if no lookup has produced one
                	// yet.
                	if("1".equals(JMConfig.getInstance().getParam("useDefaultPrivilege","0"))){

                		if (verifyAuditStatus) this.sendAuditInfo(JitAcComp.defaultPrivilege);

                		runningLogger.warn("中间件件调用结束，耗时["+(System.currentTimeMillis()-startTime)+"]毫秒;获取权限时发生LDAP访问异常，返回缓存中最短的权限码["+JitAcComp.defaultPrivilege+"]给用户,以确保业务系统继续运转");
                		return JitAcComp.defaultPrivilege;
                	}

                	runningLogger.error("中间件调用结束，共耗时["+(System.currentTimeMillis()-startTime)+"]毫秒,获取该用户类型的权限时出错");

                    throw (new GAPrivilegeExcepion("获取该用户权限时出错:连接LDAP出错！"));

                }


                tmpStartTime=System.currentTimeMillis();

                // Mode -1 parses only entries whose info equals userCertSN; e.g. with userCertSN
                // "ff", only entries with info "ff" are used.
                if (this.privilegeType == -1) {
                    for (int i = 0; i < pacList.size(); i++) {

                        AttrCertAndInfo tmpAtt = (AttrCertAndInfo) pacList.get(i);
                        if (tmpAtt.getInfo().equals(this.userCertSN)) {


                            // acParser is called for its effect of appending role names to
                            // myprivlege.
                            this.acParser(tmpAtt.getCert());

                        }
                    }

                }
                else if (this.privilegeType == 1) {
                    // Mode 1 parses only entries belonging to other certificates of the user.
                    for (int i = 0; i < pacList.size(); i++) {

                        AttrCertAndInfo tmpAtt = (AttrCertAndInfo) pacList.get(i);
                        if (!tmpAtt.getInfo().equals(this.userCertSN)) {
                            this.acParser(tmpAtt.getCert());

                        }
                    }

                }
                else if (this.privilegeType == 0) {
                    // Mode 0 first checks whether any entry belongs to the current certificate; if
                    // one does it behaves like -1, otherwise like 1.
                    boolean hasPersonPrv = false;
                    for (int i = 0; i < pacList.size(); i++) {

                        AttrCertAndInfo tmpAtt = (AttrCertAndInfo) pacList.get(i);
                        if (tmpAtt.getInfo().equals(this.userCertSN)) {
                            hasPersonPrv = true;
                            break;
                        }

                    }
                    if (hasPersonPrv) {
                        for (int i = 0; i < pacList.size(); i++) {

                            AttrCertAndInfo tmpAtt = (AttrCertAndInfo) pacList.get(i);
                            if (tmpAtt.getInfo().equals(this.userCertSN)) {
                                this.acParser(tmpAtt.getCert());

                            }
                        }
                    }
                    else {
                        for (int i = 0; i < pacList.size(); i++) {

                            AttrCertAndInfo tmpAtt = (AttrCertAndInfo) pacList.get(i);
                            if (!tmpAtt.getInfo().equals(this.userCertSN)) {
                                this.acParser(tmpAtt.getCert());
                            }
                        }
                    }
                }
                else if (this.privilegeType == 2) {
                    // Mode 2 merges the roles of every returned attribute certificate.
                    for (int i = 0; i < pacList.size(); i++) {

                        AttrCertAndInfo tmpAtt = (AttrCertAndInfo) pacList.get(i);
						this.acParser(tmpAtt.getCert());
                    }
                }

                runningLogger.info("解析用户权限耗时["+(System.currentTimeMillis()-tmpStartTime)+"]毫秒");
            }
            catch (Exception pe) {
                // Failures during lookup or parsing end up here; setting null discards any role
                // names a partial parse had already appended.
                runningLogger.error("匹配权限发生异常，返回空(null)权限!"+pe);
                myprivlege = null;
            }

            tmpStartTime=System.currentTimeMillis();

            String privlegeList=myprivlege;

            // Removes the colon acParser leaves after the last code, e.g. "a:b:" becomes "a:b".
            if(privlegeList != null && privlegeList.endsWith(":")) {
            	privlegeList=privlegeList.substring(0,privlegeList.length()-1);
            	myprivlege=privlegeList;
            }

            // Only lists with at least two codes are de-duplicated; a single code passes
            // unchanged.
            if(privlegeList!=null && privlegeList.length()>0 && privlegeList.indexOf(':')!=-1){
            	//权限码做去重包处理

            	String[] privleges=LDAPReader.strSplit(privlegeList,":");

            	List validatePrvList=new ArrayList();
            	String validatePrivlegeStr="";

            	for(int i=0;i<privleges.length;i++){

            		// Keeps the first occurrence and the original order, e.g. "a:b:a:c" becomes
            		// "a:b:c".
            		if(!validatePrvList.contains(privleges[i])){

            			validatePrvList.add(privleges[i]);

            			validatePrivlegeStr+=privleges[i]+":";
            		}
            	}

            	// Drops the colon appended after the last kept code.
            	privlegeList=validatePrivlegeStr.substring(0,validatePrivlegeStr.length()-1);
            	myprivlege=privlegeList;

            	validatePrvList.clear();
            }

            // Keeps the shortest non-empty result across all instances, e.g. after "a:b:c" and
            // then "a" it holds "a", and a later longer result does not replace it.
            if(privlegeList!=null && privlegeList.length()>0 &&
            			(JitAcComp.defaultPrivilege==null || defaultPrivilege.length()==0 || privlegeList.length()<defaultPrivilege.length()))
            	JitAcComp.defaultPrivilege=privlegeList;


            //发送审计信息
            if (verifyAuditStatus) {
            	// The audit uses the final list, even when it is null; the UDP record writes "-"
            	// for null or empty.
            	sendAuditInfo(privlegeList);
            }

            runningLogger.info("获取到的权限码为["+privlegeList+"]");
            runningLogger.info("中间件完成所有任务共耗时["+(System.currentTimeMillis()-startTime)+"]毫秒(包含方法调用耗时)后正常结束");

            // Null is returned here when matching or parsing failed.
            return privlegeList;

        }
    }

    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Static fallback code returned when LDAP lookup fails and useDefaultPrivilege is "1".
     */
    static String defaultPrivilege="";

    //应用发送审计信息
    public synchronized int sendAuditInfo(String strCertDN, String
                                          userTypeCode, String userIP,
                                          String appFlag, String userPrivlege) {
    	// Entry for applications that send their own audit; it overwrites request fields including
    	// appCode and localCode, which later two-argument lookups on this instance will use.
    	certDN = strCertDN;
    	this.userTypeCode = userTypeCode;
    	this.clientIp=userIP;

    	// An 11-character appFlag splits into a 5-character app code and a 6-character local code,
    	// e.g. "01000010000" gives "01000" and "010000"; any other length goes wholly to appCode
    	// with an empty localCode, and a null appFlag throws NullPointerException.
    	if (appFlag.length() != 11) {
    		appCode = appFlag;
    		localCode = "";
    	}
    	else {
    		appCode = appFlag.substring(0, 5);
    		localCode = appFlag.substring(5);
    	}
    	sendAuditInfo(userPrivlege);
    	// Returns 0 whatever happened; send failures are only logged by the private overload.
    	return 0;
    }
    /**
     * Failures are logged and swallowed, so auditing never makes a privilege lookup fail.
     */
    private void sendAuditInfo(String privlegeToSend) {

    	long tmpStartTime=System.currentTimeMillis();

    	runningLogger.info("Audit Server info["+auditMethod+" to "+auditIP+":"+auditPort+"]");
    	try{
	        if (auditMethod.equals("udp")) {
	            this.auditOptUDP(certDN, privlegeToSend);
	        }
	        else {
	            this.auditOptHttp(this.certDN, privlegeToSend);
	        }
    	}catch(Exception e){
    		runningLogger.warn("发送审计日志时发生异常："+e);
    	}

    	runningLogger.info("发送行为审计数据完毕，耗时["+(System.currentTimeMillis()-tmpStartTime)+"]毫秒");
    }

    //Send Auditing info by UDP
    private void auditOptUDP(String dn, String tempPriv) throws GAAuditException {
        // Placeholders keep every field of the record non-empty; the "-" written to userTypeCode
        // stays in the field afterwards.
        if (tempPriv == null || "".equals(tempPriv)) {
            tempPriv = "-";
        }
        if (userTypeCode == null || "".equals(userTypeCode)) {
            userTypeCode = "-";
        }

        // Pipe-separated record dn|appCode|privilege|userTypeCode|clientIp|localCode, e.g.
        // "CN=x|01000|a:b|-| |010000" when clientIp still holds its default " ".
        String str = dn + "|" +
            appCode + "|" +
            tempPriv + "|" +
            userTypeCode + "|" +
            clientIp + "|" +
            localCode;

        try {
            // The record goes out GBK-encoded in a single datagram with no reply, so delivery is
            // not confirmed.
            byte[] temp = str.getBytes("GBK");

            DatagramSocket ds = null;

            runningLogger.debug("UDP发送审计信息开始");
            ds = new DatagramSocket();
            DatagramPacket dp = new DatagramPacket(temp, temp.length,
                    InetAddress.getByName(auditIP),
                    Integer.parseInt(auditPort));
            ds.send(dp);
            ds.close();
            runningLogger.debug("UDP发送审计信息成功");
        }
        catch (Exception e) {
            runningLogger.error("udp发送审计信息出错:"+e.toString());
            // Unknown host, bad port or encoding errors all become GAAuditException, which the
            // caller logs.
            throw new GAAuditException("udp发送审计信息出错"+e.toString());
        }
    }

    //Send Auditing info by HTTP
    private void auditOptHttp(String dn,String tempPriv) throws GAAuditException{
        try {
        	runningLogger.debug("HTTP发送审计信息开始");

      	    // Trims the text before the first space and joins it to the rest with "#", e.g.
      	    // "CN=abc OU=x" becomes "CN=abc#OU=x"; a DN without a space makes substring throw,
      	    // which the catch below reports.
      	    int i=dn.indexOf(" ");
   		    String temp1=dn.substring(0,i).trim();
   		    String temp2=dn.substring(i+1,dn.length());
   		    dn=temp1+"#"+temp2;

      	    URL url=new URL("http",auditIP,Integer.parseInt(auditPort),"/mvcOpt/mvcOpt.do");

      	    // Only dn and the privilege list are URL-encoded; the other parameters are appended
      	    // raw.
      	    String name="dn="+URLEncoder.encode(dn,"UTF-8");
      	    String temppriv=URLEncoder.encode(tempPriv,"UTF-8");

      	    String auditURL=name+"&appCode="+appCode+"&privilege="+temppriv+"&userTypeCode="+userTypeCode+"&userIP="+clientIp+"&localCode="+localCode;

      	    HttpURLConnection connection=(HttpURLConnection)url.openConnection();
      	    connection.setRequestMethod("POST");
      	    connection.setDoOutput(true);

      	    PrintWriter out=new PrintWriter(connection.getOutputStream());

      	    // The body is turned into GBK bytes, rebuilt as a String with the platform default
      	    // charset, and written by a PrintWriter that also uses the default charset.
      	    out.print(new String(auditURL.getBytes("GBK")));
      	    out.close();

      	    // Opening the input stream completes the request; the response body is ignored, and an
      	    // HTTP error status raises an IOException that is caught below.
      	    connection.getInputStream().close();

      	    runningLogger.debug("HTTP发送审计信息结束");

       }catch(Exception ex){
    	   runningLogger.error("HTTP发送审计信息出错："+ex.toString());
    	   throw new GAAuditException("HTTP发送审计信息出错"+ex.toString());
      }

    }

    /**
     * Decodes a DER attribute certificate into a GAACInfo with validity dates, serial and
     * name/authority pairs. Each role name is appended to myprivlege once per authority entry, so
     * a role with three authorities adds its name three times; the de-duplication in
     * getPrivilegeList removes the repeats.
     */
    private GAACInfo acParser(byte[] bytes) throws
    							GACertParseException {
        try {
            AttributeCertificate acparser = CertificateFactory.
                                            generateAttributeCertificate(bytes,
                    "der");
            GAACInfo gaacinfo = new GAACInfo();
            gaacinfo.setGAACStartDate(acparser.getNotBefore().toString());
            gaacinfo.setGAACEndDate(acparser.getNotAfter().toString());
            gaacinfo.setGAACSerialNumber(acparser.getSerialNumber().toString());
            Vector tempRolesName = new Vector();
            Vector tempRolesValue = new Vector();
            X509Role[] roles = acparser.getRoles();
            for (int i = 0; i < roles.length; i++) {
                X509Role role = roles[i];
                String[] authoritys = role.getRoleAuthority();
                String roleNames = role.getRoleName();

                for (int j = 0; j < authoritys.length; j++) {

                    tempRolesName.add(roleNames);
                    tempRolesValue.add(authoritys[j]);
                    // Role names equal to this literal still appear in the returned GAACInfo but
                    // add nothing to the privilege string.
                    if (!roleNames.trim().equals("!@#$%^&*,!@#$%^&*")) {
                        this.myprivlege = this.myprivlege + roleNames.trim() +
                            ":";
                    }
                }

            }
            // Each row pairs a role name with one of its authorities, in the order they were
            // collected.
            String[][] gaACRoles = new String[tempRolesName.size()][2];

            for (int i = 0; i < tempRolesName.size(); i++) {
                gaACRoles[i][0] = (String) tempRolesName.get(i);
                gaACRoles[i][1] = (String) tempRolesValue.get(i);
            }

            gaacinfo.setGAACRoles(gaACRoles);
            return gaacinfo;
        } catch (Exception e) {
        	runningLogger.error("解析属性证书错误:"+e.toString());
            // Any decode or field failure becomes GACertParseException, and the detail is only in
            // the log.
            throw new GACertParseException("解析属性证书错误");

        }
    }

    //查询用户的多个属性证书
    private List getPrivilegeCert(X509Certificate pkc) throws
        GACertParseException, PMILDAPException, PKILDAPException {
        //区分机构属性
        boolean CUSTOM = false;
        // Flags record which role types (2, 1, 0) occur among the matched roles.
        boolean EXTENDED = false;
        boolean GLOBAL = false;
        // Builds a match context from the certificate subject through GenGACode, asks the
        // RoleMatcher for roles and narrows them to one type. It then searches the PMI LDAP
        // servers with the role codes plus the certificate's serial or DN, and returns the first
        // non-null list or null.
        GenGACode gen = new GenGACode();
        gen.setx509(pkc);
        gen.parserDN();
        this.certDN="";
        // certDN is also the DN that later audit records carry.
        this.certDN=gen.getSubjectDN();

        HashMap valueMap = new HashMap();
        valueMap.put("ApplicationCode",this.appCode);
        valueMap.put("LocalCode",this.localCode);
        valueMap.put("Province", gen.getgaxS());
        valueMap.put("City", gen.getgaxLCity());
        valueMap.put("County", gen.getgaxLCounty());
        valueMap.put("DirectOrganization", gen.getgaxOU78());
        valueMap.put("Direct1Organization", gen.getgaxOU9a());
        valueMap.put("Direct2Organization", gen.getgaxOUbc());

        // Added after the fixed keys, so an extension entry with the same key replaces the fixed
        // value.
        valueMap.putAll(gen.getExtensionMap());

        // A null RoleMatcher for this code pair aborts with GACertParseException before any
        // matching.
        RoleMatcher roleMatcher=dataKeeper.getRoleMatcher(this.appCode,this.localCode);

        if(roleMatcher==null){
        	runningLogger.error("未获得正确的权限匹配对象！");
        	throw (new GACertParseException("roleMatcher is null!"));
        }

        Role[] res = null;

        try {
        	long start=System.currentTimeMillis();
        	String Category1=(String) valueMap.get("Category");
        	// A missing or blank Category defaults to "1101".
        	if ((null == Category1) || ("".equals(Category1.trim()))) {
			   valueMap.put("Category","1101");
        	}
        	String[] StandGA = {"11110000", "11210000", "11220000",
               "11230000", "11310000",
               "11320000", "11330000", "21110000", "21210000", "21220000",
               "21230000", "21310000", "21320000", "21330000", "22110000",
               "22210000",
               "22220000", "22230000", "22310000", "22320000", "22330000",
               "22120000",
               "22130000", "22410000", "22430000", "23110000", "23210000",
               "23220000",
               "23230000", "23310000", "23330000", "31110000", "31210000",
               "31220000",
               "31230000", "31310000", "31330000", "32110000", "32210000",
               "32220000",
               "32230000", "32310000", "32330000"
            };

            Role[] resTmp=null;

            ArrayList roleCodeList = new ArrayList();
       	    // If match returns null, res stays null and no role codes enter the search condition.
       	    resTmp = roleMatcher.match(valueMap);
            if (null != resTmp) {
            	//类别为1101时保留全部匹配角色,否则剔除StandGA中的标准角色
            	if("1101".equalsIgnoreCase(((String) valueMap.get("Category")).trim())){

            		for (int i = 0; i < resTmp.length; i++) {
                        roleCodeList.add(resTmp[i]);
                     }
            	}else {
            		for (int i = 0; i < resTmp.length; i++) {
                            int iSignal = 0;
                            for (int j = 0; j < StandGA.length; j++) {
                               if (StandGA[j].equalsIgnoreCase(resTmp[i].getCode().trim())) {
                                  iSignal = 1;
                                  break;
                               }
                            }
                            if (iSignal == 0) {
                               roleCodeList.add(resTmp[i]);
                            }
            		}

            	}

            	res = new Role[roleCodeList.size()];
                roleCodeList.toArray(res);

            }
            runningLogger.debug("匹配角色类型耗时["+(System.currentTimeMillis()-start)+"]毫秒");
        }catch (MatchException ex) {
        	runningLogger.error("没有符合证书条件的匹配结果:"+ex.toString());

            throw (new GACertParseException("没有符合证书条件的匹配结果"));
        }


        Vector someCode = new Vector();

        // Type 2 takes precedence over 1, and 1 over 0; only roles of the highest type present are
        // used, e.g. A (type 0), B and C (type 1) give codes B and C.
        if (res != null && res.length > 0) {
            for (int i = 0; i < res.length; i++) {
                if (res[i].getType() == 2) {
                    CUSTOM = true;
                }
                else if (res[i].getType() == 1) {
                    EXTENDED = true;
                }
                else if (res[i].getType() == 0) {
                    GLOBAL = true;
                }
            }

            if (CUSTOM) {

                for (int i1 = 0; i1 < res.length; i1++) {
                    if (res[i1].getType() == 2) {
                        someCode.add(res[i1].getCode());
                    }
                }
            }
            else if (EXTENDED) {

                for (int i1 = 0; i1 < res.length; i1++) {
                    if (res[i1].getType() == 1) {
                        someCode.add(res[i1].getCode());
                    }
                }
            }
            else if (GLOBAL) {

                for (int i1 = 0; i1 < res.length; i1++) {
                    if (res[i1].getType() == 0) {
                        someCode.add(res[i1].getCode());
                    }
                }
            }
        }
        String findCondition = "";

        for (int i = 0; i < someCode.size(); i++) {
            // Each code is followed by the separator, e.g. "B#C#".
            findCondition = findCondition + (String) someCode.get(i) +strsplitsignal;
        }

        // userTypeCode becomes the codes without the trailing separator, e.g. "B#C"; with no codes
        // it keeps its value from an earlier call.
        if (findCondition.indexOf(strsplitsignal)>0) {

           userTypeCode = findCondition.substring(0, findCondition.lastIndexOf(strsplitsignal));
       }
        // BigInteger.toString(16) gives lowercase hex, e.g. serial 255 becomes "ff".
        String tempSN = pkc.getSerialNumber().toString(16);

        // SearchType "0" (the default) searches by serial; any other value searches by the
        // converted subject DN.
        if ("0".equals(JMConfig.getInstance().getParam("SearchType","0"))) {
            userCertSN = tempSN;
            findCondition = findCondition + tempSN;
        }
        else {
            tempSN = pkc.getSubjectDN().toString();
            DNTool dntool = new DNTool();
            try{
              if(!tempSN.equals("")){
                // A failed conversion is printed and the unconverted DN is used.
                tempSN = dntool.DNConvert(tempSN);
             }
            }catch(Exception e1){

              e1.printStackTrace();
            }
            // A DN starting with "C=CN" in any case has its components reversed, e.g.
            // "C=CN,O=x,CN=y" becomes "CN=y,O=x,C=CN"; the split is on plain commas.
            if(tempSN.toUpperCase().startsWith("C=CN")){
             String[] DNS = tempSN.split(",");
             String userdn = "";
             for (int i = DNS.length - 1; i >= 1; i--) {
                userdn += DNS[i] + ",";
             }
             tempSN = userdn + DNS[0];
            }
            userCertSN = tempSN;
            // The condition ends with the user's identifier, e.g. "B#C#ff".
            findCondition = findCondition + tempSN;
        }

        runningLogger.info("查询角色+用户["+findCondition+"]对应的权限属性证书");
        List acList = null;
        // E.g. "CN=01000010000,c=cn" for app code "01000", local code "010000" and the default
        // base DN.
        String tmpBaseDN="CN="+this.appCode+this.localCode+","+this.baseDN;
        List pmiLdapList=dataKeeper.getPmiLdapList();
        long start=System.currentTimeMillis();
        // Servers are tried in list order and the first non-null list stops the loop, even an
        // empty one; an exception from a server propagates to the caller rather than trying the
        // next one.
        for (int i = 0; i < pmiLdapList.size(); i++) {
            String[] tmpA = (String[]) pmiLdapList.get(i);
            String ip = tmpA[0];
            String port = tmpA[1];
            LDAPReader lr = new LDAPReader(ip, port);
            lr.open();
            // A new connection is opened and closed for every server tried on every call.
            acList = lr.getGAPrivilegeAC(tmpBaseDN, findCondition);
            lr.close();

            if (acList != null) {
            	break;
            }
        }

        runningLogger.debug("从PMI之LDAP获取权限属性证书"+(acList != null ? "成功":"失败")+"，耗时["+(System.currentTimeMillis()-start)+"]毫秒");
        return acList;

	}

    //验证用户证书是否通过CRL校验，通过返回true
    private boolean verifyCRL(X509Certificate gaX509Cert) throws
        GACertTimeException, GACertSignException, GACertCRLException, Exception {
        // CertVerifier here works with the DataKeeper that getPrivilegeList set just before
        // calling this.
        ICertVerifier verifier = new CertVerifier();
        try {

            // Returns true only when check completes; the three GACert exceptions are rethrown as
            // is, and any other becomes a plain Exception carrying only its toString text.
            verifier.check(gaX509Cert, "crl");
            return true;
        }
        catch (GACertTimeException ex) {

            throw ex;
        }
        catch (GACertSignException ex) {
            throw ex;
        }
        catch (GACertCRLException ex) {
            throw ex;
        }
        catch (Exception ex) {

            throw new Exception(ex.toString());
        }
    }

    //验证用户证书路径合法性
    private boolean verifyCertPath(X509Certificate gaX509Cert) throws
        GACertTimeException, GACertSignException, GACertCRLException, Exception {
        ICertVerifier verifier = new CertVerifier();
        try {
            // Same handling as verifyCRL, with the verifier run in "path" mode instead of "crl".
            verifier.check(gaX509Cert, "path");
            return true;
        }
        catch (GACertTimeException ex) {
            throw ex;
        }
        catch (GACertSignException ex) {
            throw ex;
        }
        catch (GACertCRLException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new Exception(ex.toString());
        }
    }


}
