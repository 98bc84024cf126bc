/*
 * Keeps an in-memory cache of the root CA certificate, subordinate CA certificates, their CRLs and
 * role matchers, and keeps it current on timers. The single instance is made by the six-argument
 * getInstance, which builds the LDAP server lists, builds a role matcher, loads the serialized
 * cache file or rebuilds it from LDAP, and after a configured delay deploys the recurring daily
 * task. cacheDataMap holds DN-to-DataObject pairs and is what gets serialized; certMap and crlMap
 * index the same certificates and CRLs by DN and are refilled from it on load. dayAutoTask
 * refreshes each CRL through getOneCRL, which writes the cache file back through updateCacheFile.
 */
package com.talvevo.certverify;

import com.talvevo.attr.JMConfig;
import com.talvevo.util.LDAPReader;
import com.talvevo.util.PKIKit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import jit.pms.ACCert.AttributeCertificate;
import jit.pms.ACCert.CertificateFactory;
import jit.pms.ACCert.X509Role;
import jit.pms.app.rolerules.GARoleMatcher;
import jit.pms.app.rolerules.RoleMatcher;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>
 * Title:DataKeeper
 * </p>
 * <p>
 * Description: 证书验证数据缓存处理器,为了提高性能,将相关的数据缓存在带有中间件,频繁的证书及
 * CRL的写入和读取将导致性能的迅速下降,为此,在不影响对数据时效性和正确性要求时,采用定期定时方式将二级CA及其CRL一次性
 * 进行更新操作,DataKeeper在内存中保持与CA及CRL操作有关的数据缓存,并负责处理定期定时的数据更新工作!
 * </p>
 */

public class DataKeeper {
	/**** 定义日志组件 ****/
	private static Logger autoTaskLogger = null;
	/**** 证书验证数据缓存对象,存放所有证书验证所需要的数据 ****/
	private final Map cacheDataMap = new Hashtable();
	/**** CRL Hash表,快速查询数据和移除数据 ****/
	private final Map crlMap = new Hashtable();
	/**** 证书Hash表,快速查询数据和移除数据 ****/
	private final Map certMap = new Hashtable();
	/**** 角色匹配实例Hash表,快速查询数据和移除数据 ****/
	private final Map roleMatcherCache = new Hashtable();
	/**** 数据缓存最后更新时间 ****/
	private static long lastUpdateTime = 0L;
	/**** 缓存数据文件 ****/
	private final String cacheFile;
	/**** 系统根CA文件 ****/
	private final String rootCAFile;
	/**** 根CA的CN ****/
	private String rootCACN = "RootCA";
	/**** 数据缓存对象实例 ****/
	private static DataKeeper instance = null;

	/**** LDAP列表集合 ****/
	private List pkiLDAPList = null, pmiLDAPList = null;
	/**** 静态初始化日志记录组件 ****/
	static {
		// The logger is fetched first so the check below can decide whether log4j still needs
		// configuring.
		autoTaskLogger = Logger.getLogger("autoTaskLogger");
		// No appender on the root logger means log4j has not been configured yet, so the project
		// configuration is applied and the logger is fetched again afterwards.
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			JMConfig.configLog4J();
			autoTaskLogger = Logger.getLogger("autoTaskLogger");
		}
	}

	/**** 时间格式化工具对象 ****/
	private static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**** 当日成功下载CRL的次数 ****/
	private int crlGetTimes = 0;

	/**
	 * Replaces the PKI server list with the entries LDAPReader builds from the ip and port lists;
	 * it is called once while the instance is being set up.
	 */
	private void setPkiLdapList(String ipList, String portList) {
		pkiLDAPList = LDAPReader.buildLDAPList(ipList, portList);
	}

	/**
	 * Same as setPkiLdapList, but for the PMI directory used to build role matchers.
	 */
	private void setPmiLdapList(String ipList, String portList) {
		pmiLDAPList = LDAPReader.buildLDAPList(ipList, portList);
	}
	
	/**** 调整pki与pmi的LDAP列表 ****/
	private void adjustLdapList() {
		// Both lists are replaced by the reordered lists from getOptLDAPList; the log text says
		// the new order runs from fastest to slowest connection, and every later loop over these
		// lists tries servers in that order.
		pkiLDAPList = LDAPReader.getOptLDAPList(pkiLDAPList);
		pmiLDAPList = LDAPReader.getOptLDAPList(pmiLDAPList);
		
		// The order is logged only when there is more than one server, because a single entry has
		// no order to report.
		int len = pkiLDAPList.size();
		String[] tmpA = null;
		if(len > 1) {
			autoTaskLogger.debug("PKI目录顺序(按建立连接速度由快到慢)：");
			for(int i = 0; i < pkiLDAPList.size(); i++) {
				tmpA = (String[])pkiLDAPList.get(i);
				autoTaskLogger.debug(tmpA[0] + ":" + tmpA[1]);
			}
		}
		len = pmiLDAPList.size();
		if(len > 1) {
			autoTaskLogger.debug("PMI目录顺序(按建立连接速度由快到慢)：");
			for(int i = 0; i < pmiLDAPList.size(); i++) {
				tmpA = (String[])pmiLDAPList.get(i);
				autoTaskLogger.debug(tmpA[0] + ":" + tmpA[1]);
			}
		}
	}

	/**
	 * 部署日定时任务
	 */
	private void deployAutoTask() {
		autoTaskLogger.debug("正在部署日定时任务...");
		String downLoadCRLTime = JMConfig.getInstance().getParam(
				"downLoadCRLTime", "12:01");
		String downLoadCRLInterval = JMConfig.getInstance().getParam(
				"downLoadCRLInterval", "24");
		// A value that does not split into exactly two parts falls back to 12:01, and each part
		// that fails to parse falls back on its own.
		String[] tmpA = LDAPReader.strSplit(downLoadCRLTime, ":");
		if (tmpA == null || tmpA.length != 2)
			tmpA = new String[] { "12", "01" };
		int sHour = 12, sMin = 1;
		try {
			sHour = Integer.parseInt(tmpA[0].trim());
		} catch (Exception ex) {
			sHour = 12;
		}
		try {
			sMin = Integer.parseInt(tmpA[1].trim());
		} catch (Exception ex) {
			sMin = 1;
		}
		int interval = 24;
		try {
			interval = Integer.parseInt(downLoadCRLInterval.trim());
		} catch (Exception ex) {
			interval = 24;
		}
		// Intervals outside 4 to 240 hours are reset to 24. For example, "downLoadCRLInterval" =
		// "12" gives 43,200,000 ms; even the upper bound, 240 h = 864,000,000 ms, still fits in an
		// int before it is widened to long.
		if (interval < 4 || interval > 240) {
			interval = 24;
		}

		final long downLoadInterval = interval * 3600 * 1000;// 小时换算为毫秒
		// The calendar keeps today's date and current seconds, and only its hour and minute are
		// replaced with the configured start time.
		final Calendar calendar = Calendar.getInstance();
		int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
		calendar.set(Calendar.HOUR_OF_DAY, sHour);
		calendar.set(Calendar.MINUTE, sMin);
		// When the start hour has not yet passed today, the fixed-rate timer starts today at that
		// time. Otherwise the task runs once after 5 s and the fixed-rate timer starts tomorrow.
		// Example: time 02:30 and loading at 15:10 give nowHour 15 > 2, so the task runs at
		// 15:10:05 and then from 02:30 tomorrow every interval hours.
		if (nowHour <= sHour) {
			autoTaskLogger.info("定时任务将被部署在：" + sdf.format(calendar.getTime()));
			new Timer().scheduleAtFixedRate(new TimerTask() {
				public void run() {
					dayAutoTask();
				}
			}, calendar.getTime(), downLoadInterval);
		} else {
			autoTaskLogger.info("程序加载时，已经过了指定的部署时间，5秒钟后执行日定时任务一次先！");
			new Timer().schedule(new TimerTask() {
				public void run() {
					dayAutoTask();
				}
			}, 5000);

			calendar.add(Calendar.DATE, 1);
			autoTaskLogger.info("然后，下次定时任务被部署在(明天)：" + sdf.format(calendar.getTime()));
			new Timer().scheduleAtFixedRate(new TimerTask() {
				public void run() {
					dayAutoTask();
				}
			}, calendar.getTime(), downLoadInterval);
		}
		autoTaskLogger.debug("日定时任务部署完毕，将于每日[" + sHour + "时" + sMin + "分]每隔"
				+ interval + "小时执行一次");
	}

	/**
	 * Both files are placed under the java.home directory; the cache file is the serialized
	 * cacheDataMap and CA.cer is read as the root certificate.
	 */
	private DataKeeper() {
		/**** CRL及子CA CERT缓存数据文件 ****/
		cacheFile = System.getProperty("java.home") + File.separator + "cacheFile";
		/**** 系统根CA文件 ****/
		rootCAFile = System.getProperty("java.home") + File.separator + "CA.cer";

	}

	/*** 从缓存文件载入数据，形成缓存数据对象 ****/
	private synchronized void loadCacheFile() {
		autoTaskLogger.debug("正在载入缓存文件[" + cacheFile + "]...");
		File dtoFileObj = new File(cacheFile);
		Object sObj = null;
		// A missing file skips straight to the rebuild at the end of the method.
		if (dtoFileObj.exists()) {
			autoTaskLogger.debug("缓存文件上次更新时间["
					+ sdf.format(new Date(dtoFileObj.lastModified())) + "]大小["
					+ dtoFileObj.length() + "]字节");
			ObjectInputStream ois = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(dtoFileObj);
				ois = new ObjectInputStream(fis);
				sObj = ois.readObject();
			} catch (Exception ex) {
				autoTaskLogger.warn("!!!载入缓存文件[" + cacheFile + "]出错:" + ex.toString());
				sObj = null;
			} finally {
				// Closing the ObjectInputStream also closes the FileInputStream under it; fis is
				// closed directly only when the ObjectInputStream constructor failed.
				try {
					if (ois != null) {
						ois.close();
					} else if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
				}
			}
		} else {
			autoTaskLogger.warn("缓存文件[" + cacheFile + "]未部署或已被删除！");
		}
		if (sObj != null && (sObj instanceof Map)) {
			Map tmpCacheData = (Map) sObj;
			// At least two entries are needed, so a file holding nothing but the root CA entry is
			// treated as empty and triggers a rebuild.
			if (tmpCacheData != null && tmpCacheData.size() > 1) {
				cacheDataMap.putAll(tmpCacheData);
				// certMap and crlMap are not serialized, so they are rebuilt from the loaded
				// DataObjects before returning.
				fillCrl_ChildCA_Map();
				autoTaskLogger.debug("缓存数据已被成功地从缓存文件载入内存!");
				return;
			} else {
				autoTaskLogger.warn("发现缓存文件内容为空！");
			}
		}
		/**** 需要重新从LDAP中载入二级根CA及CRL信息 ****/
		autoTaskLogger.warn("缓存文件[" + cacheFile
				+ "]载入失败，重新构建之(需要下载所有的二级跟证及其CRL)...");
		// Reached when the file is missing, unreadable, not a Map or too small.
		buildNewCacheFile();
	}

	/*** 更新缓存文件 ****/
	private synchronized void updateCacheFile() {
		// One entry or fewer means at most the root CA, so an existing file is never overwritten
		// by such a map.
		if (cacheDataMap.size() <= 1) {
			autoTaskLogger.warn("发现缓存对象内容为空，不予以保存！");
			return;
		} else if ((crlGetTimes % 7) != 0 && crlGetTimes != crlMap.size()) {
			autoTaskLogger.debug("当日crlGetTimes=[" + crlGetTimes + "]，不用更新缓存文件，跳过！");
			return;
		}
		// Writing to a temporary file first means a failed write leaves the existing cache file
		// untouched.
		String tmpCacheFileName = cacheFile + ".tmp";// 临时文件名
		autoTaskLogger.debug("当日crlGetTimes=[" + crlGetTimes + "]，保存临时缓存文件["
				+ tmpCacheFileName + "]...");
		long startTime = System.currentTimeMillis();
		File tmpCacheFile = new File(tmpCacheFileName);
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(tmpCacheFile));
			oos.writeObject(cacheDataMap);
			oos.flush();
		} catch (IOException ex2) {
			autoTaskLogger.error("保存缓存文件[" + tmpCacheFileName + "]时出错:", ex2);
			// Returning here from the catch still runs the finally block, so the stream is closed
			// either way.
			return;// 保留原缓存文件
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		autoTaskLogger.info("缓存文件[" + tmpCacheFileName + "]保存成功，耗时["
				+ (System.currentTimeMillis() - startTime) / 1000d + "]秒，文件大小["
				+ tmpCacheFile.length() + "]字节，更新时间["
				+ sdf.format(new Date(tmpCacheFile.lastModified())) + "]");
		autoTaskLogger.debug("crlGetTimes=[" + crlGetTimes + "],保存当日缓存文件...");
		File dayCacheFile = new File(cacheFile);
		// The old file is deleted before the rename, since renameTo may not replace an existing
		// target; the result of the rename is only logged.
		if (dayCacheFile.exists()) {
			dayCacheFile.delete();
		}
		boolean res = tmpCacheFile.renameTo(new File(cacheFile));// 将临时文件重命名为正式文件
		autoTaskLogger.debug("当日缓存文件[" + cacheFile + "]保存" + (res ? "成功" : "失败") + "!");
	}

	/**** 获取PKI目录服务的LDAP地址列表对象 ****/
	public List getPkiLdapList() {
		return pkiLDAPList;
	}

	/**** 获取PMI目录服务的LDAP地址列表对象 ****/
	public List getPmiLdapList() {
		return pmiLDAPList;
	}

	/**** 设置调试输出选项,true时输出调试信息 ****/
	public static void setDebug(boolean debug) {
		// The level is set on the shared static logger, so it affects every caller of this class.
		autoTaskLogger.setLevel(debug ? Level.DEBUG : Level.INFO);
	}

	/**** 获取缓存最后更新时间 ****/
	public static String getLastUpdateTime() {
		// Shows 1970-01-01 in the local zone until getInstance or buildRoleMatcher sets the time.
		return sdf.format(new Date(lastUpdateTime));
	}

	/**
	 * Returns the live map, so callers see CRL updates from the timers and any change they make
	 * alters the cache itself.
	 */
	public Map getCRLMap() {
		return crlMap;
	}

	/**
	 * Live DN-to-certificate map, including the root CA when it was loaded from its file.
	 */
	public Map getCertMap() {
		return certMap;
	}

	/**
	 * 以"应用编码@地市代码"为主键在缓存中查询对应的角色匹配实例
	 **/
	public RoleMatcher getRoleMatcher(String appCode, String localCode) {
		// A null appCode gives "null", as in the key appendRoleMatcher builds the same way.
		return (RoleMatcher) roleMatcherCache.get(appCode + "@" + localCode);
	}

	/**
	 * 角色匹配实例自动重新构建
	 */
	public static void buildRoleMatcher() {
		// Works on the singleton, so it does nothing before the six-argument getInstance has run
		// or when no PMI server is configured.
		if (instance == null || instance.pmiLDAPList == null
				|| instance.pmiLDAPList.isEmpty()) {
			autoTaskLogger.warn("数据缓存对象未构建或PMI之LDAP参数为空，不能构建角色匹配实例");
			return;
		} else if (!(instance.roleMatcherCache.isEmpty())
				&& System.currentTimeMillis() - lastUpdateTime <= 300000) {
			autoTaskLogger.warn("系统限制：角色匹配实例构建操作最短时间间隔为5分钟，本次请求被拒绝！");
			return;
		}
		autoTaskLogger.debug("正在构建角色匹配实例缓存数据...");
		Set set = instance.roleMatcherCache.keySet();
		// Iterating over a copy of the keys lets the loop put new matchers into the same Hashtable
		// without disturbing the iteration.
		Iterator iter = new ArrayList(set).iterator();
		String key = "";
		String[] appInfo = null;
		while (iter.hasNext()) {
			key = (String) iter.next();
			autoTaskLogger.debug("正在自动构建[" + key + "]之权限匹配缓存对象...");
			// Keys have the form appCode@localCode, as made by appendRoleMatcher, so the two parts
			// are the arguments to rebuild with.
			appInfo = LDAPReader.strSplit(key, "@");
			RoleMatcher tmpRoleMatcher = instance.buildRoleMatcher(appInfo[0],
					appInfo[1]);
			if (tmpRoleMatcher != null) {
				// A failed rebuild leaves the previous matcher for that key in place.
				instance.roleMatcherCache.put(key, tmpRoleMatcher);
				autoTaskLogger.debug("[" + key + "]之权限匹配缓存对象构建成功!");
			} else {
				autoTaskLogger.warn("[" + key + "]'s roleMatcher build failed.");
			}
		}
		// The throttle window is restarted even if some keys failed.
		lastUpdateTime = System.currentTimeMillis();
		autoTaskLogger.debug("角色匹配实例缓存数据构建任务执行完毕!");
	}

	/**
	 * 构造指定业务的角色匹配实例
	 * 
	 * @param appCode
	 *            应用编码
	 * @param localCode
	 *            地市代码
	 * @return 角色匹配实例对象
	 */
	private RoleMatcher buildRoleMatcher(String appCode, String localCode) {
		autoTaskLogger.debug("Try to build[" + appCode + "@" + localCode + "]'s RoleMatcher");
		long start = System.currentTimeMillis();
		LDAPReader ldapReader = new LDAPReader();
		List acList = null;
		// PMI servers are tried in list order and the first one that returns a non-null list is
		// used; the entry DN is "CN=" followed by appCode and localCode joined with no separator,
		// then the BaseDN parameter.
		for (int i = 0, len = pmiLDAPList.size(); i < len; i++) {
			ldapReader.setLDAPEnv(pmiLDAPList.get(i));
			ldapReader.open();
			acList = ldapReader.getGARoleAC("CN=" + appCode + localCode + ","
					+ JMConfig.getInstance().getParam("BaseDN", "c=cn"));
			ldapReader.close();
			if (acList != null) {
				break;
			}
		}
		if (acList == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		AttributeCertificate acparser = null;
		try {
			X509Role role = null;
			// Only the first role of each attribute certificate is used, and the role names are
			// appended with no separator into one string for GARoleMatcher.
			for (int i = 0, len = acList.size(); i < len; i++) {
				acparser = CertificateFactory.generateAttributeCertificate(
						(byte[]) acList.get(i), "der");
				role = acparser.getRoles()[0];
				buf.append(role.getRoleName());
			}
		} catch (Exception e) {
			autoTaskLogger.error("解析属性证书时出错：" + e);
			// An attribute certificate that fails to parse makes the whole build return null, so
			// appendRoleMatcher caches nothing for the key.
			return null;
		}
		RoleMatcher matcher = null;
		try {
			matcher = new GARoleMatcher(buf.toString());
		} catch (Exception e1) {
			// When GARoleMatcher throws, matcher stays null and null is returned after the log
			// lines below.
			autoTaskLogger.warn("构建公安角色匹配实例出错：" + e1.toString());
		}
		autoTaskLogger.debug("[" + appCode + "@" + localCode + "]'s RoleMatcher build ok,use["
				+ (System.currentTimeMillis() - start) / 1000 + "]seconds");
		return matcher;
	}

	/**
	 * 设置LDAP参数信息
	 * 
	 * @param pkiIp
	 * @param pkiPort
	 * @param pmiIp
	 * @param pmiPort
	 * @param appCode
	 * @param localCode
	 */
	public void setParameters(String pkiIp, String pkiPort, String pmiIp,
			String pmiPort, String appCode, String localCode) {
		// The LDAP lists are replaced on the singleton; before getInstance has built it, the call
		// does nothing.
		if (instance != null) {
			instance.pkiLDAPList = LDAPReader.buildLDAPList(pkiIp, pkiPort);
			instance.pmiLDAPList = LDAPReader.buildLDAPList(pmiIp, pmiPort);
			appendRoleMatcher(appCode, localCode);
		}
	}

	/**
	 * Returns null until the six-argument overload has built the instance.
	 */
	public static synchronized DataKeeper getInstance() {
		return instance;
	}

	public static synchronized DataKeeper getInstance(String pkiIp,
			String pkiPort, String pmiIp, String pmiPort, String appCode,
			String localCode) {
		// Setup order matters: the server lists must exist before adjustLdapList reorders them and
		// before the role matcher and cache loading query LDAP, and rootCACN must be set before
		// loadCacheFile, since a rebuild skips DNs containing it.
		if (instance == null) {
			autoTaskLogger.info("正在构建数据缓存对象...");
			long start = System.currentTimeMillis();
			instance = new DataKeeper();
			autoTaskLogger.debug("===应用加载后，中间件首次被调用，将进行一些初始化工作...===");
			autoTaskLogger.debug("PKI Config info[" + pkiIp + "@" + pkiPort + "]");
			autoTaskLogger.debug("PMI Config info[" + pmiIp + "@" + pmiPort + "]");
			autoTaskLogger.debug("default appCode=[" + appCode + "]");
			autoTaskLogger.debug("default localCode=[" + localCode + "]");
			instance.setPkiLdapList(pkiIp, pkiPort);
			instance.setPmiLdapList(pmiIp, pmiPort);
			LDAPReader.setTimeOutParam(
					JMConfig.getInstance().getParam("connTimeOut", "30"),
					JMConfig.getInstance().getParam("readTimeOut", "180"),
					JMConfig.getInstance().getParam("retryTimes", "3"));
			instance.adjustLdapList();
			instance.appendRoleMatcher(appCode, localCode);
			autoTaskLogger.debug("RoleMatcher构造完毕");

			// Also starts the 5-minute window in which the static buildRoleMatcher refuses to run.
			lastUpdateTime = System.currentTimeMillis();
			instance.rootCACN = JMConfig.getInstance().getParam("RootCACN",
					"RootCA");
			instance.loadCacheFile();
			String autoTaskDelay = JMConfig.getInstance().getParam(
					"autoTaskDelay", "5");
			int delayTime = 300000;
			try {
				int tmpInt = Integer.parseInt(autoTaskDelay);
				// Values of 1 or less, or over 60, fall back to 5 minutes. Example: "10" gives
				// 600,000 ms; a non-number also gives 300,000.
				if (tmpInt <= 1 || tmpInt > 60)
					tmpInt = 5;
				delayTime = tmpInt * 60000;
			} catch (Exception ex) {
				delayTime = 300000;
			}
			// deployAutoTask runs once from this timer, and it sets up the recurring daily timers.
			new Timer().schedule(new TimerTask() {
				public void run() {
					instance.deployAutoTask();
				}
			}, delayTime);
			autoTaskLogger.info("数据缓存对象构建完毕，耗时[" + (System.currentTimeMillis() - start)
					+ "]毫秒");
			autoTaskLogger.debug("定时任务部署在[" + delayTime / 60000 + "]分钟后执行！");
		} else {
			// Later callers cannot change the LDAP settings through this method; their app and
			// area pair only adds a role matcher if none is cached for it.
			instance.appendRoleMatcher(appCode, localCode);
		}
		return instance;
	}

	private void appendRoleMatcher(String appCode, String localCode) {
		// A key that is already cached is not rebuilt here; only the static buildRoleMatcher
		// refreshes existing keys.
		String roleMatcherKey = appCode + "@" + localCode;
		if (!roleMatcherCache.containsKey(roleMatcherKey)) {
			RoleMatcher tmpRoleMatcher = buildRoleMatcher(appCode, localCode);
			if (tmpRoleMatcher != null) {
				roleMatcherCache.put(roleMatcherKey, tmpRoleMatcher);
			} else {
				autoTaskLogger.warn("[" + appCode + "@" + localCode
						+ "]'s roleMatcher build failed.");
			}
			autoTaskLogger.debug("append app[" + roleMatcherKey + "]");
		}
	}

	/**
	 * 从LDAP下载所有二级CA及其CRL信息,并更新相关缓存对象 通常在缓存文件不存在时执行该方法
	 */
	private void buildNewCacheFile() {
		// The steps depend on each other: the root certificate must be in cacheDataMap, child CAs
		// must have DataObjects before getAllCRL attaches CRLs to them, and the file is saved
		// last.
		autoTaskLogger.debug("正在执行构建新的缓存数据任务...");
		// 首先通过证书文件载入根CA信息至cache
		loadRootCA();
		// 从LDAP下载所有经根CA校验通过的二级CA
		Map tmpCAList = getChildCA();
		// 将从LDAP查得的二级CA根证加入到cache
		putChildCAInCache(tmpCAList);
		// 获取二级CA证对应的CRL信息
		getAllCRL();
		updateCacheFile();// 根据证书和CRL的当前数据更新缓存文件
		autoTaskLogger.debug("新的缓存数据构建任务执行完毕!");
	}

	/**
	 * 将系统根证载入至缓存对象中
	 */
	private void loadRootCA() {
		X509Certificate rootCert = PKIKit.getX509Cert(rootCAFile);
		// When the file cannot be read, the root is simply absent from both maps, and the success
		// message below is still logged.
		if (rootCert != null) {
			String certDN = rootCert.getSubjectDN().getName();
			DataObject dataObj = new DataObject();
			dataObj.setCert(rootCert);
			cacheDataMap.put(certDN, dataObj);
			certMap.put(certDN, rootCert);
		} else {
			autoTaskLogger.error("系统根证未能被载入到缓存，请检查根证文件!!!");
		}
		autoTaskLogger.debug("系统根证被正确的载入到缓存");
	}

	/**
	 * 配置需要使用的LDAP信息
	 */
	private void configLDAPList() {
		if (pkiLDAPList == null) {
			pkiLDAPList = new Vector();
		}
		// Reads PKIIP and PKIPort as comma-separated lists and pairs them by position, so the
		// shorter list decides the count. Example: "a,b,c" with "389,389" adds two entries.
		String pkiIP = JMConfig.getInstance().findByName("PKIIP");
		String pkiPort = JMConfig.getInstance().findByName("PKIPort");
		if (pkiIP.indexOf(',') != -1) {
			String[] ipA = LDAPReader.strSplit(pkiIP, ",");
			String[] portA = LDAPReader.strSplit(pkiPort, ",");
			int len = Math.min(ipA.length, portA.length);
			for (int i = 0; i < len; i++) {
				pkiLDAPList.add(new String[] { ipA[i], portA[i] });
			}
		} else {
			String[] tmpA = { pkiIP, pkiPort };
			pkiLDAPList.add(tmpA);
		}
		autoTaskLogger.debug("从配置文件获取LDAP配置参数成功");
	}

	/**
	 * 从LDAP中获取到所有的二级CA列表
	 * 
	 * @return Map 二级CA的证书DN与证书的映射集合
	 */
	private Map getChildCA() {
		autoTaskLogger.debug("正在从LDAP获取子CA根证信息...");
		long startTime = System.currentTimeMillis();
		// configLDAPList fills pkiLDAPList for later CRL downloads; the child CA query itself goes
		// to the defaultPKILDAP server.
		if (pkiLDAPList == null || pkiLDAPList.isEmpty()) {
			autoTaskLogger.error("未注入正确的LDAP列表信息");
			configLDAPList();
		}
		boolean successful = false;
		// 定义返回MAP对象,CACERTDN=>CACERT
		Map newChildCAMap = new Hashtable();
		LDAPReader ldapReader = new LDAPReader();
		String defaultPKILdap = JMConfig.getInstance().getParam(
				"defaultPKILDAP", "10.1.1.104:389");
		autoTaskLogger.debug("查询二级根证使用的LDAP信息[" + defaultPKILdap + "]");
		String baseDN = "c=cn";
		autoTaskLogger.debug("使用的baseDN为" + baseDN);
		// The setting must have the form host:port, because both parts are used.
		String[] ipPort = LDAPReader.strSplit(defaultPKILdap, ":");
		ldapReader.setLDAPEnv(ipPort[0], ipPort[1]);
		ldapReader.open();
		Map tmpMap = ldapReader.getChildCAList(baseDN);
		if (tmpMap != null && !tmpMap.isEmpty()) {
			X509Certificate rootCert = PKIKit.getX509Cert(rootCAFile);
			Iterator iterator = tmpMap.entrySet().iterator();
			Map.Entry mapEntry = null;
			// 从LDAP查得的二级CA对象
			X509Certificate tmpCert = null;
			while (iterator.hasNext()) {
				mapEntry = (Map.Entry) iterator.next();
				autoTaskLogger.debug("正在校验[" + mapEntry.getKey() + "]...");
				tmpCert = (X509Certificate) mapEntry.getValue();
				// Only certificates that Verifier.signCheck accepts against the root certificate
				// from the file are kept; the others are logged and dropped.
				if (Verifier.signCheck(tmpCert, rootCert)) {
					newChildCAMap.put(mapEntry.getKey().toString(), tmpCert);
				} else {
					autoTaskLogger.error("found error rootCA!");
				}
			}
			// Any non-empty LDAP answer counts as success, even when every entry was dropped.
			successful = true;
		}
		ldapReader.close();
		autoTaskLogger.debug("从LDAP获取子CA根证信息" + (successful ? "成功" : "失败") + "！耗时["
				+ (System.currentTimeMillis() - startTime) / 1000d + "]秒");
		return newChildCAMap;
	}

	/**
	 * 将查得的子CA根证信息放入缓存MAP中
	 * 
	 * @param caInfo
	 *            从LDAP查得的子CA根证信息映射表集合
	 */
	private void putChildCAInCache(Map caInfo) {
		autoTaskLogger.debug("正在将子CA根证信息加入缓存..");
		// Every key in certMap, including the root added by loadRootCA, then gets a fresh
		// DataObject holding only its certificate; getAllCRL attaches the CRLs afterwards.
		certMap.putAll(caInfo);
		if (certMap.isEmpty()) {
			autoTaskLogger.warn("未获得正确的二级根CA列表");
			return;
		}
		final Set set = certMap.keySet();
		Iterator iter = set.iterator();
		DataObject dataObj = null;
		String rootCertDN = null;
		X509Certificate tmpCert = null;
		while (iter.hasNext()) {
			rootCertDN = (String) iter.next();
			dataObj = new DataObject();
			tmpCert = (X509Certificate) certMap.get(rootCertDN);
			dataObj.setCert(tmpCert);
			cacheDataMap.put(rootCertDN, dataObj);
		}
		autoTaskLogger.debug("将子CA根证信息加入缓存成功！");
	}

	/**
	 * 获取所有的子CA之CRL对象
	 */
	private void getAllCRL() {
		autoTaskLogger.debug("正在获取所有子CA之CRL...");
		final long startTime = System.currentTimeMillis();
		final Set set = certMap.keySet();
		String[] certDNList = (String[]) set.toArray(new String[set.size()]);
		byte[] crlCode = null;
		List failed = new Vector();
		LDAPReader ldapReader = new LDAPReader();
		// j is not reset per server, so the inner loop works through all DNs on the first server
		// in the list, after which j == k ends the outer loop; every DN that failed there is
		// handed to retryGetCRL.
		for (int i = 0, j = 0, k = certDNList.length, len = pkiLDAPList.size(); i < len; i++) {
			ldapReader.setLDAPEnv(pkiLDAPList.get(i));
			ldapReader.open();
			for (; j < k; j++) {
				String cACertDN = certDNList[j];
				// DNs containing rootCACN are skipped, so no CRL is fetched for the root CA.
				if (cACertDN.indexOf(rootCACN) == -1) {
					crlCode = ldapReader.getCRLCode(cACertDN);
					if (crlCode != null) {
						X509CRL tmpCRL = PKIKit.getX509CRL(crlCode);
						if (tmpCRL != null) {
							DataObject dataObj = (DataObject) cacheDataMap
									.get(cACertDN);
							// The DataObject exists because putChildCAInCache made one for every
							// key in certMap.
							dataObj.setCrl(tmpCRL);
							cacheDataMap.put(cACertDN, dataObj);
							crlMap.put(cACertDN, tmpCRL);
						} else {
							autoTaskLogger.warn("!!!下载[" + cACertDN + "]之CRL时出现错误数据！");
							failed.add(cACertDN);
						}
					} else {
						autoTaskLogger.warn("!!!下载[" + cACertDN + "]之CRL失败！");
						failed.add(cACertDN);
					}
				}
			}
			ldapReader.close();
			if (j == k) {
				break;
			}
		}
		if (failed.size() > 0) {
			retryGetCRL(failed);
		}
		autoTaskLogger.debug("获取所有子CA之CRL完成，耗时["
				+ (System.currentTimeMillis() - startTime) / 1000d + "]秒");
	}

	/**
	 * 失败之后通过默认LDAP重新下载
	 * @param dnList
	 */
	private void retryGetCRL(List dnList) {
		autoTaskLogger.info("发现未能正常下载到的CRL,跳转到默认LDAP重试,共有[" + dnList.size()
				+ "]项CRL需要重试");
		// The retry uses the single defaultPKILDAP server rather than the ordered list, and a DN
		// that fails again is only logged.
		if (dnList != null && !dnList.isEmpty()) {
			LDAPReader ldapReader = new LDAPReader();
			String defaultPKILdap = JMConfig.getInstance().getParam(
					"defaultPKILDAP", "10.1.1.104:389");
			autoTaskLogger.debug("重新下载构建缓存时未下载到的CRL，使用的LDAP信息[" + defaultPKILdap
					+ "]");
			String baseDN = JMConfig.getInstance().getParam("baseDN", "c=cn");
			autoTaskLogger.debug("使用的baseDN为" + baseDN);
			String[] ipPort = LDAPReader.strSplit(defaultPKILdap, ":");
			ldapReader.setLDAPEnv(ipPort[0], ipPort[1]);
			ldapReader.open();
			String cACertDN = null;
			for (int i = 0; i < dnList.size(); i++) {
				cACertDN = dnList.get(i).toString();
				autoTaskLogger.debug("正在下载[" + cACertDN + "]之CRL");
				byte[] crlCode = ldapReader.getCRLCode(cACertDN);
				if (crlCode != null) {
					X509CRL crl = PKIKit.getX509CRL(crlCode);
					if (crl != null) {
						DataObject dataObj = (DataObject) cacheDataMap
								.get(cACertDN);
						dataObj.setCrl(crl);
						cacheDataMap.put(cACertDN, dataObj);
						crlMap.put(cACertDN, crl);
					} else {
						autoTaskLogger.warn("重新下载CRL时下载到错误的数据!");
					}
				} else {
					autoTaskLogger.warn("重新下载CRL时下载失败!");
				}
			}
			ldapReader.close();
			// At this point crlGetTimes is still 0 during a rebuild, so the 7-multiple rule in
			// updateCacheFile lets the save through.
			updateCacheFile();// 更改文件
			autoTaskLogger.info("访问默认LDAP重试下载完毕！");
		}
	}

	/**
	 * 获取单个CRL根证信息
	 * 
	 * @param cACertDN
	 */
	final synchronized void getOneCRL(String cACertDN) {
		autoTaskLogger.debug("正在下载[" + cACertDN + "]之CRL...");
		long startTime = System.currentTimeMillis();
		boolean successful = false;
		LDAPReader ldapReader = new LDAPReader();
		// Servers are tried in list order, and a null or unparsable CRL moves on to the next
		// server.
		for (int i = 0, len = pkiLDAPList.size(); i < len; i++) {
			ldapReader.setLDAPEnv(pkiLDAPList.get(i));
			ldapReader.open();
			byte[] crlCode = ldapReader.getCRLCode(cACertDN);
			ldapReader.close();
			if (crlCode != null) {
				X509CRL crl = PKIKit.getX509CRL(crlCode);
				if (crl != null) {
					autoTaskLogger.debug("下载到CRL对象本次更新时间["
							+ sdf.format(crl.getThisUpdate()) + "],下次更新时间["
							+ sdf.format(crl.getNextUpdate()) + "],数据长度[" + crlCode.length
							+ "]字节.");
					/*** get DataObject, update DataObject ****/
					autoTaskLogger.debug("更新CRL对象至缓存对象...");
					DataObject dataObj = (DataObject) cacheDataMap
							.get(cACertDN);
					// Assumes a DataObject is already cached for this DN; dayAutoTask creates one
					// for newly seen CAs before calling this method.
					dataObj.setCrl(crl);
					cacheDataMap.put(cACertDN, dataObj);
					crlMap.put(cACertDN, crl);
					autoTaskLogger.debug("缓存对象数据更新成功！");
					successful = true;
					// Counts successful downloads for the day; updateCacheFile uses it to decide
					// whether to write the file.
					crlGetTimes++;
					break;
				} else {
					autoTaskLogger.warn("下载[" + cACertDN
							+ "]之CRL时，下载到错误的数据，引起LDAP访问跳转！");
				}
			} else {
				autoTaskLogger.warn("下载[" + cACertDN + "]之CRL时，发生LDAP跳转!");
			}
		}
		autoTaskLogger.debug("[" + cACertDN + "]之CRL下载" + (successful ? "成功" : "失败")
				+ "！耗时：[" + (System.currentTimeMillis() - startTime) / 1000d + "]秒");
		if (successful)
			updateCacheFile();
	}

	/**
	 * 日自动定时任务,分别进行CRL更新获取及子CA证书的获取操作
	 */
	final void dayAutoTask() {
		autoTaskLogger.debug("开始执行需要每日定时运行的任务...");
		// The daily counter restarts on each run, which resets the save rule in updateCacheFile.
		crlGetTimes = 0;
		adjustLdapList();
		buildRoleMatcher();
        if ("1".equals(JMConfig.getInstance().getParam("getRootCAEveryDay", "0"))) {
			autoTaskLogger.info("配置为每日下载二级CA跟证一次，中间件会感知CA的增加!");
        	Map newChildCA = getChildCA();
		autoTaskLogger.debug("newChildCA.size()=" + newChildCA.size() + ",childCAMap.size()="
				+ certMap.size());
		// certMap is compared minus one, since it also holds the root CA. Example: root plus 5
		// child CAs is 6, so a query that returns 6 children is merged.
		if (newChildCA.size() > (certMap.size() - 1)) {
			autoTaskLogger.info("查询到更多的子CA，需要更新缓存数据!");
			certMap.putAll(newChildCA);
		}
        } else {
			autoTaskLogger.info("配置为不用每日下载二级CA跟证，中间件不感知CA增加!");
        }
		/**** 每日更新CRL根证信息 ****/
		String downLoadCRLDelay = JMConfig.getInstance().getParam(
				"downLoadCRLDelay", "5");
		// Values of 0 or less, or over 10, become 5 minutes; the delay is added to each CRL's next
		// update time before it is downloaded again.
		long delayTime = 300000;
		try {
			int tmpInt = Integer.parseInt(downLoadCRLDelay);
			if (tmpInt <= 0 || tmpInt > 10)
				tmpInt = 5;
			delayTime = tmpInt * 60000;
		} catch (Exception ex) {
			delayTime = 300000;
		}
		Set set = certMap.keySet();
		Iterator iter = set.iterator();
		while (iter.hasNext()) {
			String cACertDN = (String) iter.next();
			// The root CA is skipped because no CRL is kept for it.
			if (cACertDN.indexOf(rootCACN) != -1) {
				continue;
			}
			if (crlMap.containsKey(cACertDN)) {
				autoTaskLogger.debug("正在处理[" + cACertDN + "]之CRL更新任务...");
				X509CRL tmpCRL = (X509CRL) crlMap.get(cACertDN);
				Date nextUpdate = tmpCRL.getNextUpdate();
				long nextUpdateTime = nextUpdate.getTime();
				long nowTime = System.currentTimeMillis();
				// Example: delay 300,000 ms, nextUpdate 10:00 and now 09:00 give a positive
				// distance, so a one-shot timer fetches the CRL at 10:05; once 10:05 has passed,
				// the CRL is fetched at once.
				long distance = (nextUpdateTime + delayTime) - nowTime;
				if (distance >= 0) {
					Date time = new Date((nextUpdateTime + delayTime));
					final Timer crlTimer = new Timer();
					crlTimer.schedule(new TimerTask() {
						public void run() {
							getOneCRL(cACertDN);
							// Each CRL gets its own Timer, cancelled after its single run so its
							// thread does not stay behind.
							crlTimer.cancel();
						}
					}, time);
					autoTaskLogger.debug("CRL尚未更新，部署了在其下次更新时间["
							+ sdf.format(nextUpdate) + "]之后" + delayTime / 60000
							+ "分钟进行延迟下载的任务！");
				} else {
					autoTaskLogger.debug("CRL下次更新时间[" + sdf.format(nextUpdate) + "]已经过了"
							+ delayTime / 60000 + "分钟以上，马上下载！");
					getOneCRL(cACertDN);
				}
			} else {
				// No CRL held means either a CA merged in today with no DataObject yet, which gets
				// a cert-only one first, or a CA whose CRL download failed earlier; both are then
				// fetched.
				Object tmpObj = cacheDataMap.get(cACertDN);
				if (tmpObj == null) {
					X509Certificate tmpCert = (X509Certificate) certMap
							.get(cACertDN);
					autoTaskLogger.info("发现运行期间增加的CA[" + cACertDN + "]，该证书于["
							+ sdf.format(tmpCert.getNotBefore()) + "]开始生效！");
					DataObject dataObj = new DataObject();
					dataObj.setCert(tmpCert);
					cacheDataMap.put(cACertDN, dataObj);
				} else {
					autoTaskLogger.info("发现首次构建缓存文件时，[]的CRL未能正常下载，自动任务补齐下载之！");
				}
				getOneCRL(cACertDN);
			}
		}
		autoTaskLogger.debug("每日定时任务执行完毕!");
	}

	/**
	 * 将cacheDataMap中的数据填充入crlMap,certMap
	 */
	private void fillCrl_ChildCA_Map() {
		autoTaskLogger.debug("正在填充CRL及子CA缓存数据...");
		DataObject dataObj = null;
		String tmpCertDN = null;
		X509Certificate tmpCert = null;
		X509CRL tmpCRL = null;
		int certCount = 0, crlCount = 0;
		Object tmpObj = null;
		Set set = cacheDataMap.keySet();
		Iterator iter = set.iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			tmpCertDN = "";
			tmpObj = cacheDataMap.get(key);
			if (tmpObj != null && (tmpObj instanceof DataObject)) {
				dataObj = (DataObject) tmpObj;
				tmpCert = dataObj.getCert();
				if (tmpCert != null) {
					// Both maps are keyed by the certificate's subject DN, not by the cacheDataMap
					// key; when a DataObject has no certificate, tmpCertDN stays "" and any CRL
					// goes under that key.
					tmpCertDN = tmpCert.getSubjectDN().getName();
					certMap.put(tmpCertDN, tmpCert);
					certCount++;
				}
				tmpCRL = dataObj.getCrl();
				if (tmpCRL != null) {
					crlMap.put(tmpCertDN, tmpCRL);
					crlCount++;
				}
			} else {
				autoTaskLogger.warn("[" + key + "]'s data error!");
			}
		}
		
		// Only the counts are logged; entries that are not DataObjects are skipped with a warning
		// and stay in cacheDataMap.
		autoTaskLogger.debug("填充CRL及子CA缓存数据成功!,共载入子CA[" + certCount + "]个，CRL["
				+ crlCount + "]个");
	}
}
