/*
 * Builds a serialized lookup file that maps CA subject DNs to DataObject entries holding each CA
 * certificate and, where one was obtained, its CRL. buildCacheFile seeds the map with the local
 * root certificate, asks an LDAPReader for the child CAs under the static baseDN, downloads each
 * child's CRL, then writes the whole map with Java serialization to cacheFile under java.home.
 * Progress goes to the logger and, when a static InfoViewer has been set, to it as well. main
 * reads LDAP settings from JMConfig, opens the reader, builds the file, then closes the reader.
 */
package com.talvevo.util;

import com.talvevo.attr.JMConfig;
import com.talvevo.certverify.DataObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class CacheFileBuilder {
	/**
	 * Optional progress sink: each message reaches it only when it is non-null, and reaches the
	 * logger either way. It is static, so setInfoViewer on any instance affects every later build.
	 */
	static InfoViewer infoViewer=null;
	static {
		// Runs once at class load, so logging is configured from java.home/log4j.config before any
		// static method logs.
		PropertyConfigurator
				.configure(System.getProperty("java.home")
						+ File.separator + "log4j.config");
	}

	/**
	 * LDAP search base for the child-CA query; static, so setBaseDN on any instance changes it for
	 * all later builds.
	 */
	private static String baseDN = "c=cn";

	public void setBaseDN(String baseDN) {
		CacheFileBuilder.baseDN = baseDN;
	}

	private static Logger logger = Logger.getLogger("pmsLogger");

	private static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * Formats elapsed seconds with two decimals, e.g. 1234 ms becomes 1.234 and prints as "1.23".
	 */
	private static final DecimalFormat numFormater = new DecimalFormat("#0.00");

	public void setInfoViewer(InfoViewer infoViewer) {
		CacheFileBuilder.infoViewer = infoViewer;
	}

	/**
	 * 根据LDAP读取器构建一个缓存外部证书及CRL的文件，系统将其分支机构的证书及CRL放在一个Map中缓存，
	 * 以省去从证书链中逐级查找的问题
	 * 
	 * @param lr
	 *            LDAP服务器连接对象
	 */
	public static void buildCacheFile(LDAPReader lr){
		// Keys are subject DN strings and values are DataObjects; Hashtable rejects null keys and
		// null values.
		Map cacheData = new Hashtable();
		/**
		 * 首先将本系统的根证书内容放入缓存
		 */
		X509Certificate rootCert = PKIKit.getX509Cert(System
				.getProperty("java.home")
				+ File.separator + "CA.cer");
		// When getX509Cert returns null the root is skipped, so the map may end up holding only
		// child CAs.
		if (rootCert != null) {
			String certDN = rootCert.getSubjectDN().getName();
			DataObject dataObj = new DataObject();
			dataObj.setCert(rootCert);
			cacheData.put(certDN, dataObj);
			logger.info("系统根证被正确的载入到缓存文件");
		}
		
		String info="正在从LDAP获取二级跟证列表...";
		if(infoViewer!=null){
			infoViewer.appendInfo(info);
		}
		logger.info(info);
		boolean getCAOK = false;
		long startTime = System.currentTimeMillis();
		long endTime = 0;
		Map certCache = new Hashtable();
		info="查询二级根证使用的baseDN为"+baseDN;
		logger.debug(info);
		if(infoViewer!=null){
			infoViewer.appendInfo(info);
		}
		// Expected to map child CA DN strings to X509Certificate objects, as the cast in the loop
		// requires; null or empty is treated as failure.
		Map tmpCAMap = lr.getChildCAList(baseDN);
		if (tmpCAMap != null && !tmpCAMap.isEmpty()) {
			certCache.putAll(tmpCAMap);
			getCAOK = true;
		}
		double useTime = (System.currentTimeMillis() - startTime) / 1000.0;
		if (getCAOK) {
			info="获取二级跟证成功，耗时["+numFormater.format(useTime)+"]秒";
			if(infoViewer!=null){
				infoViewer.appendInfo(info);
			}
			logger.info(info);
		} else {
			info="获取二级跟证失败，耗时["+numFormater.format(useTime)+"]秒";
			if(infoViewer!=null){
				infoViewer.appendInfo(info);
			}
			logger.warn(info);
		}
		// Restarts the clock so that each CRL download is timed from the end of the previous one.
		startTime = System.currentTimeMillis();
		double totalUseTime = 0;
		if (!certCache.isEmpty()) {
			Set set = certCache.keySet();
			Iterator iter = set.iterator();
			X509Certificate tmpCert = null;
			DataObject dataObj = null;
			byte[] crlCode = null;
			X509CRL tmpCRL = null;
			while (iter.hasNext()) {
				totalUseTime += useTime;
				String l2RootCertDN = (String) iter.next();
				dataObj = new DataObject();
				tmpCert = (X509Certificate) certCache.get(l2RootCertDN);
				dataObj.setCert(tmpCert);
				info="根证书["+l2RootCertDN+"]于["+sdf.format(tmpCert.getNotBefore())+"]颁发";
				if(infoViewer!=null){
					infoViewer.appendInfo(info);
				}
				logger.info(info);
				crlCode = lr.getCRLCode(l2RootCertDN);
				endTime = System.currentTimeMillis();
				// Measured from the previous iteration's end, so the logging done above is
				// included in this CRL's time.
				useTime = (endTime - startTime) / 1000.0;
				totalUseTime += useTime;
				startTime = endTime;
				// With no CRL bytes, or bytes PKIKit cannot parse, the certificate is still
				// cached, just without a CRL.
				if (crlCode != null) {
					tmpCRL = PKIKit.getX509CRL(crlCode);
					if (tmpCRL != null) {
						info="其CRL本次更新时间["+sdf.format(tmpCRL.getThisUpdate())+"],下次更新时间["+sdf.format(tmpCRL.getNextUpdate())+"]下载耗时["
						+ numFormater.format(useTime) + "]秒";
						if(infoViewer!=null){
							infoViewer.appendInfo(info);
						}
						logger.info(info);
						dataObj.setCrl(tmpCRL);
					}
				}
				// A child DN equal to the root's DN replaces the root entry in the map.
				cacheData.put(l2RootCertDN, dataObj);
			}
			info="下载所有("+certCache.size()+"个)CRL累计耗时["+ numFormater.format(totalUseTime) + "]秒";
			if(infoViewer!=null){
				infoViewer.appendInfo(info);
			}
			logger.info(info);
		} else {
			info="未获取到系统二级跟证列表导致无法下载CRL！";
			if(infoViewer!=null){
				infoViewer.appendInfo(info);
			}
			logger.warn(info);
		}
		// At least two entries are needed, so the root alone or a single child CA produces no
		// file; e.g. the root plus three child CAs gives four entries and the file is written.
		if(!cacheData.isEmpty()&&cacheData.size()>1){
			// FileOutputStream truncates any existing cacheFile at this path.
			String cacheFileName = System.getProperty("java.home")+ File.separator + "cacheFile";
			File cacheFile = new File(cacheFileName);
			ObjectOutputStream oos = null;
			try {
				oos = new ObjectOutputStream(new FileOutputStream(cacheFile));
				// Uses Java serialization, so every DataObject must be Serializable; otherwise
				// writeObject throws NotSerializableException, an IOException handled below.
				oos.writeObject(cacheData);
			} catch (IOException ex) {
				info="写本地缓存文件出错:"+ex;
				if(infoViewer!=null){
					infoViewer.appendInfo(info);
				}
				logger.error("写本地缓存文件出错:"+ex);
			} finally {
				if (oos != null) {
					// Errors on close are ignored; a write failure has already been reported in
					// the catch.
					try {
						oos.close();
					} catch (IOException ex) {
					}
				}
			}
			endTime = System.currentTimeMillis();
			// Counted from the last CRL download's end, or from the start of the CRL phase if no
			// download ran, so it mostly covers the write.
			useTime = (endTime - startTime) / 1000.0;
			// length() reports 0 when the file was never created.
			info="缓存文件["+cacheFileName+"]构建完毕！\r\n文件大小["+cacheFile.length()+"]字节,"
					+ "保存文件耗时["+numFormater.format(useTime)+"]秒";
			if(infoViewer!=null){
				infoViewer.appendInfo(info);
			}
			logger.info(info);
		}else {
			info="未获取到正确缓存数据，构建缓存文件失败！";
			if(infoViewer!=null){
				infoViewer.appendInfo(info);
			}
			logger.warn(info);
		}
	}
	
	/**
	 * Fixed DN list probed by testRefSearch; buildCacheFile does not use it.
	 */
	static String[] certDNList =
	{
		"CN=ENCA,L=00,L=00,ST=41,C=CN"
		,"CN=AHCA,L=00,L=00,ST=34,C=CN"
		,"CN=GZCA,L=00,L=00,ST=52,C=CN"
		,"CN=HLCA,L=00,L=00,ST=23,C=CN"
		,"CN=HNCA,L=00,L=00,ST=43,C=CN"
		,"CN=JXCA,L=00,L=00,ST=36,C=CN"
		,"CN=FJCA,L=00,L=00,ST=35,C=CN"
		,"CN=GXCA,L=00,L=00,ST=45,C=CN"
		,"CN=EBCA,L=00,L=00,ST=13,C=CN"
		,"CN=ZJCA,L=00,L=00,ST=33,C=CN"
		,"CN=QHCA,L=00,L=00,ST=63,C=CN"
		,"CN=JSCA,L=00,L=00,ST=32,C=CN"
		,"CN=JLCA,L=00,L=00,ST=22,C=CN"
		,"CN=LNCA,L=00,L=00,ST=21,C=CN"
		,"CN=YNCA,L=00,L=00,ST=53,C=CN"
		,"CN=GSCA,L=00,L=00,ST=62,C=CN"
		,"CN=JGCA,L=00,L=00,ST=01,C=CN"
		,"CN=XJCA,L=00,L=00,ST=65,C=CN"
		,"CN=SNCA,L=00,L=00,ST=61,C=CN"
		,"CN=HNCA,L=00,L=00,ST=46,C=CN"
		,"CN=GDCA,L=00,L=00,ST=44,C=CN"
		,"CN=NXCA,L=00,L=00,ST=64,C=CN"
		,"CN=SXCA,L=00,L=00,ST=14,C=CN"
		,"CN=SDCA,L=00,L=00,ST=37,C=CN"
		,"CN=TJCA,L=00,L=00,ST=12,C=CN"
		,"CN=HBCA,L=00,L=00,ST=42,C=CN"
		,"CN=XZCA,L=00,L=00,ST=54,C=CN"
		,"CN=NMCA,L=00,L=00,ST=15,C=CN"
		,"CN=BJCA,L=00,L=00,ST=11,C=CN"
		,"CN=SHCA,L=00,L=00,ST=31,C=CN"
		,"CN=TLCA,L=00,L=00,ST=80,C=CN"
		,"CN=BTCA,L=00,L=00,ST=66,C=CN"
		,"CN=CQCA,L=00,L=00,ST=50,C=CN"
		,"CN=SCCA,L=00,L=00,ST=51,C=CN"
		,"CN=JTCA,L=00,L=00,ST=81,C=CN"
	};
	
	/**
	 * Fetches each DN in certDNList through getCACert and logs success or failure for each;
	 * nothing is cached or returned.
	 */
	static void testRefSearch(LDAPReader lr){
		logger.info("下载二级根证测试..."+certDNList.length);
		X509Certificate tmpCert = null;
		for(int i=0;i<certDNList.length;i++){
			tmpCert = lr.getCACert(certDNList[i]);
			if(tmpCert!=null){
				logger.info("根证["+tmpCert.getSubjectDN().getName()+"]下载成功！");
			}else{
				logger.warn("根证["+certDNList[i]+"]下载失败");
			}
		}
	}
	
	public static void main(String[] args){
		logger.info("开始构建缓存文件...");
		// Timeouts and the retry count come from JMConfig, defaulting to 30, 180 and 3; they are
		// set statically before the reader is created.
		LDAPReader.setTimeOutParam(JMConfig.getInstance().getParam(
				"connTimeOut", "30"),
				JMConfig.getInstance().getParam("readTimeOut", "180"),
				JMConfig.getInstance().getParam("retryTimes", "3"));
		String ip=JMConfig.getInstance().findByName("PKIIP");
		//取第一个IP作为标准IP
		ip=LDAPReader.strSplit(ip, ",")[0];
		// The port setting is split the same way, keeping only its first entry.
		String port=JMConfig.getInstance().findByName("PKIPort");
		port=LDAPReader.strSplit(port, ",")[0];
		// Two or more arguments override both config values; a single argument is ignored.
		if(args.length>=2){
			ip=args[0];
			port=args[1];
		}
		String info="LDAP参数：PKIIP=" + ip + ",port=" + port;
		if(infoViewer!=null){
			infoViewer.appendInfo(info);
		}
		logger.info(info);
		info="正在访问LDAP，请稍等...";
		if(infoViewer!=null){
			infoViewer.appendInfo(info);
		}
		logger.info(info);
		// The reader is opened before the build and closed only after buildCacheFile returns.
		LDAPReader lr = new LDAPReader(ip,port);
		lr.open();
		/**
		 * 执行缓存文件构建
		 */
		buildCacheFile(lr);
		lr.close();
	}
}
