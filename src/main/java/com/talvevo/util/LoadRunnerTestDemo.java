/*
 * Runs a multithreaded load test of privilege lookups through JitAcComp, driven by an XML
 * test-data file, and writes timing results to an XML result file. main reads the settings, calls
 * fillTestInfo to build the result tree, then starts rounds of threads that each run doTestTask.
 * Every task appends a success or failure element through appResult, and saveResult writes a
 * running average after each round. statTestRes then averages those per-round figures, writes the
 * file a last time and exits the process. All the static methods share one result tree,
 * testResult, and update it only inside synchronized methods.
 */
package com.talvevo.util;

import com.talvevo.attr.JitAcComp;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Random;

import org.jdom.Element;

public class LoadRunnerTestDemo{
	/**
	 * Root of the parsed test-data document, set by main and read by every worker thread for the
	 * pkiConfig, pmiConfig and auditConfig children.
	 */
	static Element root = null;

	/**
	 * Default output name; fillTestInfo replaces it with a derived name unless main has already
	 * set one from the second argument.
	 */
	private static String testResultFile = "testResult.xml";

	private static String testStatInfoNodeName = "testStatInfo";

	private static String successResultNodeName = "successResult";

	private static String failedResultNodeName = "failedResult";

	private static String errorResultName = "failedInfo";

	private static String successResultName = "successInfo";

	/**
	 * Shared result tree; its successResult, failedResult and testStatInfo children must be added
	 * by fillTestInfo before appResult, saveResult or statTestRes use them.
	 */
	private static Element testResult = new Element("testResult");

	private static long totalTimes = 0;

	private static long successTimes = 0;

	private static long failedTimes = 0;

	/**
	 * Needs fillTestInfo to have run first, or getChild returns null here. An element with any
	 * other name still raises totalTimes, and the three count attributes are rewritten on every
	 * call.
	 */
	private static synchronized void appResult(Element result) {
		if (successResultName.equals(result.getName())) {
			successTimes++;
			testResult.getChild(successResultNodeName).addContent(result);
		}
		if (errorResultName.equals(result.getName())) {
			failedTimes++;
			testResult.getChild(failedResultNodeName).addContent(result);
		}
		totalTimes++;
		testResult.setAttribute("totalTimes", totalTimes + "");
		testResult.setAttribute("successTimes", successTimes + "");
		testResult.setAttribute("failedTimes", failedTimes + "");
	}

	/**
	 * The derived file name embeds the run settings, for example 5 rounds, 10 threads and 3 data
	 * entries give testResult_5_10_3.xml.
	 */
	private static synchronized void fillTestInfo(int testTimes,
			int threadCount, int dataLen) {
		Element testStatInfo = new Element(testStatInfoNodeName);
		testStatInfo.setAttribute("testTimes", testTimes + "");
		testStatInfo.setAttribute("threadCount", threadCount + "");
		testStatInfo.setAttribute("dataLen", dataLen + "");

		testResult.addContent(new Element(successResultNodeName));
		testResult.addContent(new Element(failedResultNodeName));
		testResult.addContent(testStatInfo);

		if ("testResult.xml".equals(testResultFile)) testResultFile = "testResult_" + testTimes
				+ "_" + threadCount + "_" + dataLen + ".xml";
	}

	/**
	 * Results are never cleared, so each average covers every result appended so far, preload
	 * included. For example, successes of 10 and 20 ms with one failure of 30 ms give successAvg
	 * 15, errorAvg 30 and totalAvg 60/3 = 20. The avgNode for each call is kept and is later read
	 * by statTestRes.
	 */
	private static synchronized void saveResult(int times) {
		Element tmpE = null;
		Element avgNode = new Element("avgNode");
		avgNode.setAttribute("testTimes", times + "");
		List list = testResult.getChild(successResultNodeName).getChildren(
				successResultName);
		int successTimes = list.size();
		long successTotalTime = 0;
		long successAvgTime = 0;
		for (int i = 0; i < successTimes; i++) {
			tmpE = (Element) list.get(i);
			successTotalTime += Long.parseLong(tmpE
					.getAttributeValue("useTime"));
		}
		// Divides by 1 when there are no successes, so the average is 0 rather than an
		// ArithmeticException.
		successAvgTime = successTotalTime
				/ (successTimes != 0 ? successTimes : 1);
		avgNode.setAttribute("successAvgTime", successAvgTime + "");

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

		avgNode.setAttribute("totalAvgTime", (successTotalTime + errorTotalTime)
				/ ((successTimes != 0 ? successTimes : 1) + errorTimes) + "");

		testResult.getChild(testStatInfoNodeName).addContent(avgNode);

		XMLKit.writeElementToFile(testResult, new File(testResultFile));

		System.out.println(new StringBuffer("").append(times).append(""));
	}

	/**
	 * Averages the per-round averages with equal weight. For example, rounds with successAvgTime
	 * 10 and 30 give 20 whatever their result counts. System.exit also ends any worker threads
	 * still running.
	 */
	private static synchronized void statTestRes() {
		Element statNode = testResult.getChild(testStatInfoNodeName);
		List avgNodes = statNode.getChildren("avgNode");
		if (avgNodes != null) {
			Element tmpE = null;
			Element totalStatNode = new Element("totalAvgNode");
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
			testTimes = testTimes == 0 ? 1 : testTimes;
			totalStatNode.setAttribute("successAvgTime", totalSuccessAvgTime
					/ testTimes + "");
			totalStatNode.setAttribute("errorAvgTime", totalErrorAvgTime
					/ testTimes + "");
			totalStatNode.setAttribute("totalAvgTime", totalTotalAvgTime
					/ testTimes + "");

			statNode.addContent(totalStatNode);
		}
		XMLKit.writeElementToFile(testResult, new File(testResultFile));

		System.out.println(new StringBuffer("").append(testResultFile)
				.append("]"));
		System.exit(0);
	}

	/**
	 * Returns without recording a result if any config or the test data is null, so such runs do
	 * not appear in the counts. The measured time spans the JitAcComp setup as well as the lookup.
	 */
	static void doTestTask(JitAcComp jitaccomp, Element pkiConfig,
			Element pmiConfig, Element auditConfig, Element testData,
			X509Certificate userCert) {
		if (pkiConfig == null) {
			System.out.println("pkiConfig is null,doTestTask quit!");
			return;
		}
		if (pmiConfig == null) {
			System.out.println("pmiConfig is null,doTestTask quit!");
			return;
		}
		if (auditConfig == null) {
			System.out.println("auditConfig is null,doTestTask quit!");
			return;
		}

		if (testData == null) {
			System.out.println("testData is null,doTestTask quit!");
			return;
		}
		long startTime = System.currentTimeMillis();
		long useTime = 0;

		// Create JITAC
		if (jitaccomp == null) {
			// A null component means one instance per task, which main passes when singleInstance
			// is off.
			jitaccomp = new JitAcComp();
		}

		// set PKI Information
		try {
			jitaccomp.setParameter(pkiConfig.getAttributeValue("ip", ""),
					pkiConfig.getAttributeValue("port", "389"));
			jitaccomp.isCheckCertPath("true".equals(pkiConfig
					.getAttributeValue("checkCertChain", "false")));
			jitaccomp.isCheckCRL("true".equals(pkiConfig.getAttributeValue(
					"checkCRL", "false")));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// set Need Audit Infomation
		if ("true".equals(auditConfig.getAttributeValue("sendAudit", "false"))) {
			try {
				jitaccomp.setAuditParameter(auditConfig.getAttributeValue("ip",
						""), auditConfig.getAttributeValue("port", "8000"));
				jitaccomp.setNeedAudit(true);
				jitaccomp.setAuditMethod(auditConfig.getAttributeValue("method",
						"udp"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			jitaccomp.setNeedAudit(false);
		}

		// set PMI Parameter
		jitaccomp.setPrivilegeSetType(2);

		// Label in the form cert@appCode:localCode, used in the text of both result kinds.
		String testInfo = testData.getChildText("cert") + "@" + testData.getChildText("appCode")
				+ ":" + testData.getChildText("localCode");
		String privilege = null;
		// threads that share one JitAcComp take turns with its certificate
		synchronized (jitaccomp) {
			jitaccomp.setPKICertificate(userCert);
			try {
				privilege = jitaccomp.getPrivilegeList(pmiConfig.getAttributeValue(
						"ip", ""), pmiConfig.getAttributeValue("port", "389"),
						testData.getChildText("appCode"), testData
								.getChildText("localCode"));
			} catch (Exception e) {
				privilege = null;
			}
		}
		// An exception from getPrivilegeList, a null return and an empty string are all recorded
		// as failures.
		if (privilege == null || privilege.length() == 0) {
			Element errorRes = new Element(errorResultName);
			errorRes.addContent(testInfo + "'s privilege failed get failed");
			useTime = System.currentTimeMillis() - startTime;
			errorRes.setAttribute("useTime", useTime + "");
			appResult(errorRes);
		} else {
			Element successRes = new Element(successResultName);
			successRes.addContent(testInfo + "'s privilege are[" + privilege + "]");
			useTime = System.currentTimeMillis() - startTime;
			successRes.setAttribute("useTime", useTime + "");
			appResult(successRes);
		}

	}

	/**
	 * Returns a value from 0 to rang minus 1; a rang of zero or less makes Random.nextInt throw.
	 */
	static synchronized int getRdIndex(int rang) {
		return new Random().nextInt(rang);
	}

	/**
	 * Arguments are the test-data path and an optional result path, in that order. The delete runs
	 * before fillTestInfo, so it targets the file name as it stands at that point.
	 */
	public static void main(String[] args) {
		String testDataFile = "testData.xml";
		if (args.length > 0)
			testDataFile = args[0];
		if (args.length > 1) {
			testResultFile = args[1];
		}

		File resFile = new File(testResultFile);
		if (resFile.exists()) {
			resFile.delete();
		}

		root = XMLKit.getRootElement(new File(testDataFile));
		if (root == null) {
			System.out.println("load testDataFile[" + testDataFile + "] failed.");
			return;
		}

		Element pressure = root.getChild("pressure");
		int testTimes = Integer.parseInt(pressure.getAttributeValue(
				"testTimes", "1"));
		int threadCount = Integer.parseInt(pressure.getAttributeValue(
				"threadCount", "1"));

		List testDatas = root.getChildren("testData");
		if (testDatas == null || testDatas.size() == 0) {
			System.out.println("testDatas is null.quit!");
			return;
		}
		int testDataLength = testDatas.size();
		final X509Certificate[] testCerts = new X509Certificate[testDataLength];
		Element tmpE = null;
		for (int i = 0; i < testCerts.length; i++) {
			tmpE = (Element) testDatas.get(i);
			// The cert text is read as a file path; a certificate that fails to load leaves a null
			// entry in the array.
			testCerts[i] = PKIKit.getX509Cert(tmpE.getChildText("cert"));
		}

		System.out.println("");
		fillTestInfo(testTimes, threadCount, testDatas.size());
		{
			// init jitaccomp for test;
			boolean doPreload = "true".equals(pressure.getAttributeValue(
					"preload", "false"));

			final JitAcComp testObj = new JitAcComp();
			final boolean singleInstance = "true".equals(pressure
					.getAttributeValue("singleInstance", "false"));
			System.out.println(new StringBuffer("").append(
					singleInstance ? "" : "").append(""));

			// The preload runs one task on the first data entry and records it as round 0,
			// followed by a pause that defaults to 10 seconds.
			if (doPreload) {
				System.out.println("");
				doTestTask(singleInstance ? testObj : null, root
						.getChild("pkiConfig"), root.getChild("pmiConfig"),
						root.getChild("auditConfig"), (Element) testDatas
								.get(0), testCerts[0]);
				saveResult(0);

				int pause = Integer.parseInt(pressure.getAttributeValue(
						"pauseAfterPreload", "10"));
				if (pause > 0) {
					System.out
							.println("" + pause + "");
					try {
						Thread.sleep(pause * 1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			int pauseEachTime = Integer.parseInt(pressure.getAttributeValue(
					"pauseEachTime", "0"));

			System.out.println("");
			for (int i = 0; i < testTimes; i++) {
				System.out.println(new StringBuffer("").append(i + 1).append(
						"").append(threadCount).append(""));
				for (int k = 0; k < threadCount; k++) {
					// dataIndex and tmpNode are final so that the anonymous thread can capture
					// them; each thread gets a random data entry.
					final int dataIndex = new Random()
							.nextInt(testDataLength);
					final Element tmpNode = (Element) testDatas.get(dataIndex);
					System.out.print(new StringBuffer("").append(k + 1).append(
							"").append(dataIndex).append(">"));
					new Thread() {
						public void run() {
							doTestTask(singleInstance ? testObj : null, root
									.getChild("pkiConfig"), root
									.getChild("pmiConfig"), root
									.getChild("auditConfig"), tmpNode,
									testCerts[dataIndex]);
						}
					}.start();
				}
				System.out.println("Thread Run over.");
				// Worker threads are not awaited, so this pause and the final saveResDelay give
				// them time to append results before saving. The pause is skipped after the last
				// round.
				if (pauseEachTime > 0 && i != testTimes - 1) {
					System.out.println("" + pauseEachTime +"");
					try {
						Thread.sleep(pauseEachTime * 1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				saveResult(i + 1);
			}

			System.out.println("");

			int saveResDelay = Integer.parseInt(pressure.getAttributeValue(
					"saveResDelay", "10"));
			System.out
					.println("" + saveResDelay + "");
			try {
				Thread.sleep(saveResDelay * 1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			statTestRes();
		}

	}

}
