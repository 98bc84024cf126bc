/*
 * Reads a serialized cache file whose top-level object is a Map from CA DN strings to DataObject
 * entries. It then writes each entry's certificate to cas/<DN>.cer and its CRL, when present, to
 * crls/<DN>.crl, reporting validity dates, revoked counts and totals as it goes. All state is
 * static: loadMap fills map, fillCrlMap copies each entry's CRL into crlMap, and echoInfo reads
 * map. main runs initLog4J, loadMap, fillCrlMap and echoInfo in that order. Messages always go to
 * the log4j logger, and also to the InfoViewer when one has been set.
 */
package com.talvevo.util;

import com.talvevo.certverify.DataObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * 该类供考证存储cacheFile缓存数据使用,也可用于测试。
 */
public class CacheFileViewer {
    /**
     * Static, so setting it through any instance redirects output for every static method; while
     * it is null, messages reach only the logger.
     */
    static InfoViewer infoViewer = null;
    public void setInfoViewer(InfoViewer infoViewer) {
        this.infoViewer = infoViewer;
    }

    private static Logger logger = Logger.getLogger("pmsLogger");
    private static SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    /** 保存所有缓存 */
    private static Map map = null;
    /** 仅保存CRL的缓存，提高效率 */
    private static final Map crlMap = new HashMap();

    /**
     * 载入缓存文件。
     *
     * @param cacheFile
     *            缓存文件名
     */
    @SuppressWarnings("unchecked")
	private static synchronized void loadMap(final String cacheFile) {
        String info = "正在载入[" + cacheFile + "]文件...";
        if (infoViewer != null) {
            infoViewer.appendInfo(info);
        }
        logger.info(info);
        Object sObj = null;// 读取缓存文件
        // Cleared before reading, so a missing file, a read error or a top-level object that is
        // not a Map all leave map null, which echoInfo reports as empty data.
        map = null;
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(cacheFile);
            ois = new ObjectInputStream(fis);
            // Only the first serialized object in the file is read; anything after it is ignored.
            sObj = ois.readObject();
        } catch (Exception ex) {
            info = "读取本地缓存文件出错:" + ex.toString();
            if (infoViewer != null) {
                infoViewer.appendInfo(info);
            }
            logger.error(info);
            map = null;
        } finally {
            try {
                // Closing the ObjectInputStream also closes fis, so fis is closed directly only
                // when the ObjectInputStream constructor failed, e.g. on a bad stream header;
                // close errors are ignored.
                if (ois != null) {
                    ois.close();
                } else if (fis != null) {
                    fis.close();
                }
            } catch (IOException e1) {
            }
        }
        if (null != sObj) {
            if (sObj instanceof Map) {
                map = (Map) sObj;
            }
        }
    }

    /**
     * 仅CRL Map填充。
     */
    private static void fillCrlMap() {
        // Cleared first so that a second call after reloading does not keep entries from the
        // previous map.
        if (!crlMap.isEmpty()) {
            crlMap.clear();
        }
        if (map == null) {
            return;
        }
        Set set = map.keySet();
        Iterator iter = set.iterator();
        String key = null;
        while (iter.hasNext()) {
            // Assumes every key is a String and every value a DataObject; a DataObject without a
            // CRL is stored with a null value.
            key = (String) iter.next();
            crlMap.put(key, ((DataObject) map.get(key)).getCrl());
        }
    }

    /**
     * 把字节内容保存到文件中。
     *
     * @param fileObj
     *            保存文件对象
     * @param fileContent
     *            文件字节
     */
    static void saveFile(File fileObj, byte[] fileContent) {
        // Creates or overwrites fileObj; failures are printed, not thrown, so callers cannot tell
        // whether the write succeeded.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileObj);
            fos.write(fileContent);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * 把根证书保存到cas目录下的文件中
     */
    static void saveCACertFile(String fileName, byte[] certCode) {
        String dirName = "cas";
        // The directory is relative to the working directory, and mkdir creates only this one
        // level.
        if (!new File(dirName).exists()) {
            new File(dirName).mkdir();
        }
        // The file name is the CA DN plus .cer, so DN characters such as = and , appear in it
        // unchanged.
        saveFile(new File(dirName, fileName), certCode);
    }

    /**
     * 把CRL保存到crls目录下的文件中
     */
    static void saveCRLFile(String fileName, byte[] crlCode) {
        String dirName = "crls";
        if (!new File(dirName).exists()) {
            new File(dirName).mkdir();
        }
        saveFile(new File(dirName, fileName), crlCode);
    }

    private static void echoInfo() throws Exception {
        // Returns before writing any file when nothing was loaded.
        if (null == map || map.isEmpty()) {
            logger.info("缓存数据为空或丢失！");
            return;
        }
        Set set = map.keySet();
        Iterator iter = set.iterator();
        Object tmpObj = null;
        DataObject dataObj = null;
        X509Certificate tmpCert = null;
        X509CRL tmpCRL = null;

        String cACertDN = null;
        int certCount = 0;
        int crlCount = 0;
        byte[] crlCode = null;
        
        String info = "缓存文件内容展示如下：";
        if (infoViewer != null) {
            infoViewer.appendInfo(info);
        }
        logger.info(info);
        long totalRvkCount = 0;
        long totalCRLSize = 0;
        while (iter.hasNext()) {
            cACertDN = (String) iter.next();
            tmpObj = map.get(cACertDN);
            // Entries whose value is not a DataObject are skipped and not counted.
            if (tmpObj != null && tmpObj instanceof DataObject) {
                dataObj = (DataObject) tmpObj;

                tmpCert = dataObj.getCert();
                // A CertificateEncodingException here propagates out of echoInfo, so main prints
                // it and the remaining entries are not processed.
                saveCACertFile(cACertDN + ".cer", tmpCert.getEncoded());
                certCount++;
                info = 
                        "====================================================================";
                if (infoViewer != null) {
                    infoViewer.appendInfo(info);
                }
                logger.info(info);
                info = "DN=[" + cACertDN + "]的根证内容长度：[" + tmpCert.getEncoded().length
                        + "]字节";
                if (infoViewer != null) {
                    infoViewer.appendInfo(info);
                }
                logger.info(info);
                info = "有效期从[" + sdf.format(tmpCert.getNotBefore()) + "]至["
                        + sdf.format(tmpCert.getNotAfter()) + "]";
                if (infoViewer != null) {
                    infoViewer.appendInfo(info);
                }
                logger.info(info);

                tmpCRL = dataObj.getCrl();
                
                if (tmpCRL != null) {
                	crlCode = tmpCRL.getEncoded();
                	totalCRLSize += crlCode.length;
                    saveCRLFile(cACertDN + ".crl", crlCode);
                    Set rvkSet = tmpCRL.getRevokedCertificates();
                    // getRevokedCertificates returns null when the CRL lists no revoked
                    // certificates, which is counted as zero.
                    totalRvkCount += rvkSet == null ? 0 : rvkSet.size();
                    info = "已下载到此根证所发布的CRL，目前其中有["
                            + (rvkSet == null ? 0 : rvkSet.size()) + "]项被注销的证书。";
                    if (infoViewer != null) {
                        infoViewer.appendInfo(info);
                    }
                    logger.info(info);
                    info = "该CRL本次更新@[" + sdf.format(tmpCRL.getThisUpdate()) + "]，下次更新@["
                            + sdf.format(tmpCRL.getNextUpdate()) + "]";
                    if (infoViewer != null) {
                        infoViewer.appendInfo(info);
                    }
                    logger.info(info);
                    crlCount++;
                } else {
                    info = "未能正确下载到CRL或此CA不发布CRL!";
                    if (infoViewer != null) {
                        infoViewer.appendInfo(info);
                    }
                    logger.warn(info);
                }
            }
        }
        info = 
                "====================================================================";
        if (infoViewer != null) {
        	// Integer division truncates: 3,500,000 bytes gives 3,500,000/1024 = 3417, then
        	// 3417/1024 = 3 M, and anything under 1,048,576 bytes shows 0. These three summary
        	// lines go only to the InfoViewer, never to the logger.
        	infoViewer.appendInfo("所有CRL加起来共计[" + (totalCRLSize/1024/1024) + "]M");
        	infoViewer.appendInfo("所有CRL加起来共计注销证书：[" + totalRvkCount + "]张");
        	infoViewer.appendInfo("当前JVM内存情况：已分配["
        			+ (Runtime.getRuntime().totalMemory()/(1024 * 1024)) + "]M，空闲["
        			+ (Runtime.getRuntime().freeMemory()/(1024 * 1024)) + "]M");
        }
        if (infoViewer != null) {
            infoViewer.appendInfo(info);
        }
        logger.info(info);
        
        // certCount counts every DataObject entry and crlCount only those with a CRL, so crlCount
        // never exceeds certCount.
        info = "缓存中共有证书[" + certCount + "]项，有CRL[" + crlCount + "]项(系统根证无CRL)";
        if (infoViewer != null) {
            infoViewer.appendInfo(info);
        }
        logger.info(info);
        info = 
                "==============================End===================================";
        if (infoViewer != null) {
            infoViewer.appendInfo(info);
        }
        logger.info(info);
    }

    /**
     * Resolved once at class load from the java.home system property.
     */
    private static final String log4Config = System.getProperty("java.home")
            + File.separator + "log4j.config";

    /**
     * 初始化 Log4j.
     */
    private static void initLog4J() {
        try {
            // Throwing sends a missing file into the same fallback as a malformed one;
            // BasicConfigurator then logs to the console.
            if (!new File(log4Config).exists()) throw new FileNotFoundException(log4Config);
            PropertyConfigurator.configure(log4Config);
        } catch (Exception ex) {
            logger.warn("没有找到配置文件，系统使用默认配置...");
            BasicConfigurator.configure();
        }
    }

    /**
     * 测试调用
     */
    public static void main(String[] args) {
        initLog4J();
        // Defaults to a file named cacheFile under java.home; the first argument, if given,
        // replaces it, and any further arguments are ignored.
        String cacheFile = System.getProperty("java.home") + File.separator + "cacheFile";
        if (args.length >= 1) {
            cacheFile = args[0];
        }
        loadMap(cacheFile);
        // Must follow loadMap, since it copies from whatever map holds at that moment.
        fillCrlMap();
        try {
            echoInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
