/*
 * Loads settings once per JVM from pmiToolkits.ini under java.home into a Properties object and
 * builds the shared table that maps extension OIDs to names. The class initializer configures
 * log4j from log4j.config under java.home, falling back to BasicConfigurator. getInstance creates
 * the single instance lazily under a lock; its constructor reads the file, logs but tolerates I/O
 * errors, and then fills extInfoMap from the Ext entries.
 */
package com.talvevo.attr;

import com.talvevo.util.LDAPReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 *
 * <p> 配置信息 </p>
 * <p> 从默认配置文件中读取 </p>
 */
public class JMConfig {
  // 配置文件读入类

  private Properties prop = new Properties();
  // instance
  private static JMConfig instance = null;
  // 扩展域证书信息OID与名称对应列表
  public static final Map extInfoMap = new HashMap();


  static Logger logger = null;

  static {
    System.out.println("JMConfig static called.");
    logger = Logger.getLogger("pmsLogger");
    // Configures log4j only when the root logger has no appender yet, so an existing setup is left
    // alone.
    if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
      configLog4J();
      logger = Logger.getLogger("pmsLogger");
    }

  }//static


  // 读取默认配置
  private JMConfig() {
    String pmiConfig = System.
        getProperty("java.home") + File.separator + "pmiToolkits.ini";

    try {

      File f = new File(pmiConfig);
      InputStream is = new FileInputStream(f);
      try {
        prop.load(is);
      }
      finally {
        is.close();
      }
    }
    catch (IOException ex) {
      // A missing or unreadable file leaves prop empty, so findByName returns null and getParam
      // returns its default.
      logger.error("初始化配置文件错误:" + ex);
    }

    loadExtNameAndValue();

  }

  /**
   * 得到<code>JMConfig</code>实例
   */
  public static synchronized JMConfig getInstance() {
    // 单例模式
    if (instance == null) {
      instance = new JMConfig();
    }
    return instance;
  }

  /**
   * 由名称查找参数
   * @param name 参数名称
   * @return 查找结果
   */
  public String findByName(String name) {
    if (prop.isEmpty()) {
      return null;
    }
    return prop.getProperty(name);
  }

  /**
   * 得到工程参数
   * @param name 参数名
   * @param defaultValue 默认值
   * @return 配置值
   */

  public String getParam(String name, String defaultValue) {

    return prop.getProperty(name, defaultValue);
  }

  /**
   * 配置LOG4J的环境。
   */
  public static void configLog4J() {

    try {
      String log4JconfigFile = System.
          getProperty("java.home") + File.separator + "log4j.config";
      System.out.println("log4JconfigFile=" + log4JconfigFile);
      if (!new File(log4JconfigFile).exists()) throw new IOException(log4JconfigFile);
      PropertyConfigurator.configure(log4JconfigFile);
    }
    catch (Throwable ex) {
      System.out.println("log4JconfigFile not found,please check your JAVA_HOME config.");
      System.out.println(
          "log4J config use the default config,you may not see the log out.");
      BasicConfigurator.configure();
    }

  }

  /**
   * 初始化扩展域信息
   */
  private void loadExtNameAndValue() {
    // ExtCount defaults to 4; a non-numeric value throws NumberFormatException out of the
    // constructor.
    int iExtNum = Integer.parseInt(prop.getProperty("ExtCount", "4"));
    String strExtName;
    String strTmp;
    String[] tmpA;

    // The map is static, so it is emptied before Ext1 to ExtN are read into it.
    extInfoMap.clear();
    for (int i = 1; i <= iExtNum; i++) {
      strExtName = "Ext";

      strExtName += i;
      strTmp = prop.getProperty(strExtName, "");
      tmpA = LDAPReader.strSplit(strTmp, "=");
      // The part before = becomes the OID key that GenGACode matches, and the part after it
      // becomes the name stored in its result map.
      extInfoMap.put(tmpA[0], tmpA[1]);
    }
    // Fewer than four distinct keys, for example when duplicate entries collapse together, adds
    // the four default OIDs, and put overwrites any of those OIDs already loaded.
    if(extInfoMap.size() < 4){
      extInfoMap.put("1.2.86.53525105.0.1", "PositionLevel");

      extInfoMap.put("1.2.86.53525105.0.2", "Station");

      extInfoMap.put("1.2.86.53525105.0.3", "PoliceType");

      extInfoMap.put("1.2.86.53525105.0.4", "Position");

    }
  }
}
