/*
 * Runs an HTTP load test of a privilege lookup and keeps running statistics in one shared XML
 * tree. init must run first: it loads the config file, one certificate per test record, and the
 * result skeleton that fillTestInfo builds. Each request in service picks a random test record and
 * calls doTestTask, which queries the component and files a success or failure element through
 * appResult. saveResult then adds a per-request average node and rewrites the result file. Every
 * statResultInterval requests, statTestRes writes totals, the file name rolls over and the lists
 * are cleared. All state is static and changed under the class lock.
 */
package com.talvevo.util;

import com.talvevo.attr.JitAcComp;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Random;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;

public class PressureTestServlet extends HttpServlet {
	/** 测试配置数据 */
	private static Element testDataRoot = null;
	/** pki组件接入配置*/
	private static Element pkiConfig = null;
	/** pmi组件接入配置*/
	private static Element pmiConfig = null;
	/** 审计组件接入配置*/
	private static Element auditConfig = null;
	/** 测试应用的用户和证书等信息*/
	private static Element testData = null;
	
	/** 测试需要的证书*/
	private static X509Certificate[] testCerts = null;
	
	/**测试数据配置*/
	private static List testDatas = null;
	
	/** 子测试结果存在文件名*/
	private static String testResultFile = "testResult.xml";
	
	/** 测试用資源base dir */
	private static String baseDir = "";
	
	private static String testStatInfoNodeName = "testStatInfo";
	private static String successResultNodeName = "successResult";
	private static String failedResultNodeName = "failedResult";
	/**子测试失败名*/
	private static String errorResultName = "failedInfo";
	private static String successResultName = "successInfo";
	
	/**
	 * Root of the result document, written again on every request. fillTestInfo gives it the
	 * success, failed and statistics children that later code fetches with getChild.
	 */
	private static Element testResult = new Element("testResult");
	
	/**测试数据长度*/
	private static int testDataLength = 0;
	/**多久统一测试结果*/
	private static int statResultInterval = 1000;
	/**已经形成的测试结果数*/
	private static int statTimes =0;
	/**已经进行的所有测试次数*/
	private static long testTimes =0;
	/**
	 * These three counters live in attributes on testResult and are never reset at a rollover, so
	 * they stay cumulative across result files.
	 */
	private static long totalTimes =0;
	private static long successTimes =0;
	private static long failedTimes =0;

	
	/**
	 * Counts the result and files it under the matching list by element name. An element with any
	 * other name raises only totalTimes. The attributes are rewritten as strings on each call.
	 */
	private static synchronized void appResult(final Element result) {
		if(successResultName.equals(result.getName())) {
			successTimes++;
			testResult.getChild(successResultNodeName).addContent(result);
			
		}
		
		if(errorResultName.equals(result.getName())) {
			failedTimes ++;
			testResult.getChild(failedResultNodeName).addContent(result);
		}
		
		
		totalTimes ++;
		testResult.setAttribute("totalTimes", totalTimes + "");
		testResult.setAttribute("successTimes", successTimes + "");
		testResult.setAttribute("failedTimes", failedTimes + "");
	}
	
	/**
	 * Must run once before appResult or saveResult, because both call getChild on the nodes added
	 * here and would get null without them. It also sets the first file name, testResult_0.xml.
	 */
	private static synchronized void fillTestInfo(final int testTimes,
			final int threadCount, final int dataLen) {
		Element testStatInfo = new Element(testStatInfoNodeName);
		testStatInfo.setAttribute("testTimes", testTimes + "");
		testStatInfo.setAttribute("threadCount", threadCount + "");
		testStatInfo.setAttribute("dataLen", dataLen + "");
		testResult.addContent(new Element(successResultNodeName));
		testResult.addContent(new Element(failedResultNodeName));
		testResult.addContent(testStatInfo);
		testResultFile = "testResult_0.xml";
	}
	
	/**
	 * 统计一次测试的结果
	 * @param times 本次已经测试次数
	 */
	private static synchronized void saveResult(final long times) {
		Element tmpE = null;
		
		// One avgNode is added per request, holding the averages of every result filed since the
		// last rollover.
		Element avgNode = new Element("avgNode");
		avgNode.setAttribute("testTimes", times + "");
		
		List list = testResult.getChild(successResultNodeName).getChildren(
				successResultName);
		//成功信息
		int successTimes = list.size();
		long successTotalTime = 0;
		long successAvgTime = 0;
		for (int i = 0; i < successTimes; i++) {
			tmpE = (Element) list.get(i);
			successTotalTime += Long.parseLong(tmpE
					.getAttributeValue("useTime"));
		}
		// Integer division in milliseconds; with no successes the divisor becomes 1, so the
		// average is 0.
		successAvgTime = successTotalTime
				/ (successTimes != 0 ? successTimes : 1);
		avgNode.setAttribute("successAvgTime", successAvgTime + "");
		
		//失败信息
		list = testResult.getChild(failedResultNodeName).getChildren(
				errorResultName);
		int errorTimes = list.size();
		long errorTotalTime = 0;
		long errorAvgTime = 0;
		if (errorTimes != 0) {
			for (int i = 0; i < errorTimes; i++) {
				tmpE = (Element) list.get(i);
				errorTotalTime += Long.parseLong(tmpE
						.getAttributeValue("useTime"));
			}
			errorAvgTime = errorTotalTime / errorTimes;
		} else {
			errorAvgTime = 0;
		}
		avgNode.setAttribute("errorAvgTime", errorAvgTime + "");
		// The divisor also uses 1 in place of a zero success count. Example: successes of 10 and
		// 20 ms and one 30 ms failure give 60/3 = 20.
		avgNode.setAttribute("totalAvgTime", ((successTotalTime + errorTotalTime)
						/ ((successTimes != 0 ? successTimes : 1) + errorTimes)) + "");

		testResult.getChild(testStatInfoNodeName).addContent(avgNode);
		XMLKit.writeElementToFile(testResult, new File(baseDir, testResultFile));
	}
	
	/**
	 * 统计到目前为止的测试结果
	 */
	private static synchronized void statTestRes() {
		Element statNode = testResult.getChild(testStatInfoNodeName);
		List avgNodes = statNode.getChildren("avgNode");
		if (avgNodes != null) {
			Element tmpE = null;
			int testTimes = avgNodes.size();
			long totalSuccessAvgTime = 0;
			long totalErrorAvgTime = 0;
			long totalTotalAvgTime = 0;
			for (int i = 0; i < testTimes; i++) {
				tmpE = (Element) avgNodes.get(i);
				totalSuccessAvgTime += Long.parseLong(tmpE
						.getAttributeValue("successAvgTime"));
				totalErrorAvgTime += Long.parseLong(tmpE
						.getAttributeValue("errorAvgTime"));
				totalTotalAvgTime += Long.parseLong(tmpE
						.getAttributeValue("totalAvgTime"));
			}
			// Guards the divisions below; with no avgNodes the totals are 0 and stay 0.
			if(testTimes == 0){
				testTimes = 1 ;
			}
			
			Element totalStatNode = statNode.getChild("totalAvgNode");
			if(totalStatNode == null){
				totalStatNode = new Element("totalAvgNode");
				statNode.addContent(totalStatNode);
			}
			totalStatNode.setAttribute("totalTestTimes", testTimes + "");
			totalStatNode.setAttribute("successAvgTime", totalSuccessAvgTime / testTimes + "");
			totalStatNode
					.setAttribute("errorAvgTime", totalErrorAvgTime / testTimes + "");
			totalStatNode
					.setAttribute("totalAvgTime", totalTotalAvgTime / testTimes + "");
		}
		XMLKit.writeElementToFile(testResult,new File(baseDir,testResultFile));
		
	}

	/**
	 * init guarantees testDataLength is positive, which nextInt requires.
	 */
	protected void service(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		int dataIndex = (new Random()).nextInt(testDataLength);
		String testRes = doTestTask(null,(Element)testDatas.get(dataIndex),testCerts[dataIndex]);
		// Holds the class lock across saving, the interval check and the reset, so no other
		// request can file a result between them. Otherwise results could land in a file that has
		// already been closed off.
		synchronized (PressureTestServlet.class) {
			saveResult(++testTimes);
			// Example: with an interval of 1000, requests 1000, 2000 and so on write totals,
			// switch to the next file and clear the three lists.
			if(testTimes% statResultInterval == 0){
				statTestRes();
				statTimes ++;
				testResultFile = "testResult_" + statTimes + ".xml";
				testResult.getChild(successResultNodeName).removeContent();
				testResult.getChild(failedResultNodeName).removeContent();
				testResult.getChild(testStatInfoNodeName).removeContent();
			}
		}
		
		res.setContentType("text/html;charset=UTF-8");
		PrintWriter out = res.getWriter();
		out.println("<h1 align=\"center\">");
		out.println(new StringBuffer("").append(testTimes).append("").toString());
		out.println("");
		out.println("");
		out.println(testRes);
		out.println("");
		out.flush();
	}
	/**
	 * 
	 * @param jitaccomp pki封装组件实例
	 * @param testData 测试数据
	 * @param userCert 有的用户证书
	 * @return 测试结果
	 */
	private String doTestTask(JitAcComp jitaccomp,final Element testData,final X509Certificate userCert) {
		
		long startTime = System.currentTimeMillis();
		long useTime = 0;
		if(jitaccomp==null){
			jitaccomp = new JitAcComp();
		}
		//--pki准备
		try {
			// Settings come from the config file with fallbacks: port 389 for PKI, and chain and
			// CRL checks off unless the attribute is "true".
			jitaccomp.setParameter(pkiConfig	.getAttributeValue("ip","")	                
					, (pkiConfig.getAttributeValue("port","389")));
			jitaccomp.isCheckCertPath("true".equals(pkiConfig.getAttributeValue("checkCertChain","false")));
			jitaccomp.isCheckCRL("true".equals(pkiConfig.getAttributeValue("checkCRL","false")));
		}catch(Exception e){
			return new StringBuffer("")
				.append(e).toString();
		}
		//--审计参数准备
		if("true".equals(auditConfig.getAttributeValue("sendAudit","false"))){
			try{
				jitaccomp.setAuditParameter(
						auditConfig.getAttributeValue("ip","")	                
						, auditConfig.getAttributeValue("port","8000"));
				jitaccomp.setNeedAudit(true);
				jitaccomp.setAuditMethod(auditConfig.getAttributeValue("method","udp"));
			}catch(Exception e){
				return new StringBuffer("")
					.append(e).toString();
			}
		}else{
			jitaccomp.setNeedAudit(false);
		}
		jitaccomp.setPrivilegeSetType(2);
		
		String appCode = testData.getChildText("appCode");
		String localCode = testData.getChildText("localCode");
		String testInfo =  new StringBuffer("")
			.append(testData.getChildText("cert")).append("@")
			.append(appCode).append(":").append(localCode).toString();
		//证书
		jitaccomp.setPKICertificate(userCert);
		String privilege =null;
		// A lookup exception is treated like an empty answer, so it is counted as a failure.
		try{
			privilege = jitaccomp.getPrivilegeList(
					pmiConfig.getAttributeValue("ip","")	                
					, (pmiConfig.getAttributeValue("port","389"))
					,appCode, localCode);
		}catch(Exception e){
			privilege = null;
		}
		Element res;
		// Only a non-empty privilege string counts as success.
		if (privilege != null && privilege.length() != 0) {
			res = new Element(successResultName);
			
			res.addContent(testInfo + "'s privilege are[" + privilege + "]");
			useTime = System.currentTimeMillis() - startTime;
			res.setAttribute("useTime", useTime + "");
			appResult(res);
			return new StringBuffer("")
					.append(testInfo).append("")
					.append(privilege).append("")
					.append(useTime).append("")
					.toString();
		}
		res = new Element(errorResultName);
		res.addContent(testInfo + "'s privilege failed get failed");
		useTime = System.currentTimeMillis() - startTime;
		res.setAttribute("useTime", useTime + "");
		appResult(res);
		return new StringBuffer("")
				.append(testInfo).append("")
				.append(useTime).append("")
				.toString();
	}

public void init(ServletConfig servletConfig) throws ServletException {
	super.init(servletConfig);
	
	//初始化資源
	baseDir = servletConfig.getServletContext().getRealPath("");
	String configFile = servletConfig.getInitParameter("configFile");
	System.out.println("init(ServletConfig arg0) called.");
	System.out.println("configFile=" + configFile);
	System.out.println("baseDir=" + baseDir);
	 
	testDataRoot = XMLKit.getRootElement(new File(baseDir,configFile));
	if(testDataRoot == null){
		System.out.println("load testData[" + configFile + "] error!");
		throw new ServletException("load testData[" + configFile + "] error!");
	}
	
	pkiConfig = testDataRoot.getChild("pkiConfig");
	pmiConfig = testDataRoot.getChild("pmiConfig");
	auditConfig = testDataRoot.getChild("auditConfig");
	testDatas = testDataRoot.getChildren("testData");
	// Missing or empty test data makes init throw, so service never runs with zero records.
	if(testDatas !=null && testDatas.size() != 0){
		testDataLength= testDatas.size();
		testCerts = new X509Certificate[testDataLength];
		for(int i =0;i < testCerts.length;i++){
			Element tmpE =(Element)testDatas.get(i);
			testCerts[i]= PKIKit.getX509Cert(baseDir + File.separator + tmpE.getChildText("cert"));
		}
		
		//测试统计信息
		statResultInterval = Integer.parseInt(testDataRoot.getChild("pressure")
				.getAttributeValue("statResultInterval","1000"));
		System.out.println("");
		fillTestInfo(1,1,testDataLength);
		return;
	}
	//测试数据错误
	System.out.println("testDatas is null.quit!");
	throw new ServletException("testDatas is null.quit!");
	
}

}
