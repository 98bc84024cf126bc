/*
 * Exercises LoadRunnerTestDemo and PressureTestServlet with testData.xml from the working folder,
 * against StandIn's directory. The whole demo runs in a child JVM whose java.home is the test
 * home. Single tasks run in this JVM through doTestTask, with JitAcComp subclasses that replace
 * the privilege request. These show that two threads' tasks overlap and that a shared component
 * keeps each thread's certificate. The servlet gets dynamic proxies for its servlet API arguments.
 * Each run's result file is read and then deleted.
 */
package com.talvevo.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.talvevo.attr.JitAcComp;

import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHome;

/** LoadRunnerTestDemo and PressureTestServlet on the shipped testData.xml */
public class LoadToolsTest {
    static Element root;

    @BeforeClass
    public static void home() throws Exception {
        TestHome.start();
        // Reflection reaches the private static fillTestInfo, so that its set-up with 1, 2, 1 has
        // run before any task calls doTestTask.
        Method fill = LoadRunnerTestDemo.class.getDeclaredMethod("fillTestInfo", int.class, int.class, int.class);
        fill.setAccessible(true);
        fill.invoke(null, 1, 2, 1);
        root = XMLKit.getRootElement(new File("testData.xml"));
    }

    /** one task of LoadRunnerTestDemo on the first user of testData.xml */
    static void task(JitAcComp comp) {
        LoadRunnerTestDemo.doTestTask(comp, root.getChild("pkiConfig"), root.getChild("pmiConfig"),
            root.getChild("auditConfig"), root.getChild("testData"), null);
    }

    @Test
    public void loadRunnerRunsItsThreadsAndWritesTheResults() throws Exception {
        File result = new File("testResult_3_4_2.xml");
        // The child gets this JVM's class path and the test home as java.home, so it reads the
        // settings StandIn copied there. inheritIO shows its output in the build log.
        Process p = new ProcessBuilder("java", "-Djava.home=" + TestHome.file("").getPath(), "-cp",
            System.getProperty("java.class.path"), "com.talvevo.util.LoadRunnerTestDemo", "testData.xml")
            .inheritIO().start();
        assertEquals(0, p.waitFor());
        Element res = XMLKit.getRootElement(result);
        assertTrue(result.delete());
        assertEquals("13", res.getAttributeValue("totalTimes"));
        assertEquals("13", res.getAttributeValue("successTimes"));
        assertTrue(res.getChild("successResult").getChildText("successInfo").indexOf("privilege are[1001:1002") != -1);
        assertNotNull(res.getChild("testStatInfo").getChild("totalAvgNode"));
    }

    @Test(timeout = 20000)
    public void loadRunnerThreadsRunTogether() throws Exception {
        // Each request counts the latch down, then waits up to 5 s for the other. met is true for
        // both only if the two requests ran at the same time. If the threads ran one after the
        // other, the first would wait out 5 s and record false.
        final CountDownLatch both = new CountDownLatch(2);
        final boolean[] met = new boolean[2];
        Thread[] threads = new Thread[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            threads[i] = new Thread() {
                public void run() {
                    task(new JitAcComp() {
                        public String getPrivilegeList(String ip, String port, String app, String local)
                            throws Exception {
                            both.countDown();
                            met[n] = both.await(5, TimeUnit.SECONDS);
                            return "1";
                        }
                    });
                }
            };
            threads[i].start();
        }
        for (int i = 0; i < 2; i++) threads[i].join();
        assertTrue(met[0] && met[1]);
    }

    @Test(timeout = 20000)
    public void threadsSharingOneJitAcCompKeepTheirOwnCertificate() throws Exception {
        // The loop starts the first thread and waits until it is inside its request before
        // starting the second. mixed becomes true if the certificate is set again while a request
        // runs. If each task keeps its set and its request together, the second set cannot come in
        // between. The first request then waits out the 1 s and sees the same count.
        final CountDownLatch inRequest = new CountDownLatch(1);
        final CountDownLatch secondUser = new CountDownLatch(1);
        final int[] sets = new int[1];
        final boolean[] mixed = new boolean[1];
        final JitAcComp shared = new JitAcComp() {
            public void setPKICertificate(X509Certificate cert) {
                // The second setPKICertificate call, from the second thread's task, releases the
                // waiting request.
                if (++sets[0] == 2) secondUser.countDown();
            }
            public String getPrivilegeList(String ip, String port, String app, String local) throws Exception {
                int mine = sets[0];
                inRequest.countDown();
                secondUser.await(1, TimeUnit.SECONDS);
                mixed[0] |= sets[0] != mine;
                return "1";
            }
        };
        Thread[] threads = new Thread[2];
        for (int i = 0; i < 2; i++) {
            threads[i] = new Thread() {
                public void run() {
                    task(shared);
                }
            };
            threads[i].start();
            inRequest.await();
        }
        for (int i = 0; i < 2; i++) threads[i].join();
        assertFalse(mixed[0]);
    }

    /**
     * Makes a dynamic proxy of an interface whose methods answer from answers, which alternates
     * method name and return value. A method not named returns null.
     */
    static Object proxy(Class type, final Object... answers) {
        return Proxy.newProxyInstance(LoadToolsTest.class.getClassLoader(), new Class[] {type},
            new InvocationHandler() {
                public Object invoke(Object o, Method m, Object[] args) {
                    for (int i = 0; i < answers.length; i += 2) {
                        if (answers[i].equals(m.getName())) return answers[i + 1];
                    }
                    return null;
                }
            });
    }

    @Test
    public void servletAnswersEachRequestWithOneTestAndGrowsTheResultFile() throws Exception {
        // getRealPath gives the working folder's absolute path, whatever is asked.
        ServletContext context = (ServletContext) proxy(ServletContext.class,
            "getRealPath", new File("").getAbsolutePath());
        PressureTestServlet servlet = new PressureTestServlet();
        // Every init parameter is answered with testData.xml.
        servlet.init((ServletConfig) proxy(ServletConfig.class, "getInitParameter", "testData.xml",
            "getServletContext", context));
        StringWriter page = new StringWriter();
        // Only the response's getWriter is answered; it collects the page in a StringWriter. The
        // request answers null to every call.
        servlet.service((HttpServletRequest) proxy(HttpServletRequest.class),
            (HttpServletResponse) proxy(HttpServletResponse.class, "getWriter", new PrintWriter(page)));
        assertTrue(page.toString(), page.toString().indexOf("1001:1002") != -1);

        File result = new File("testResult_0.xml");
        Element res = XMLKit.getRootElement(result);
        assertTrue(result.delete());
        // One request makes one test, so successTimes is 1.
        assertEquals("1", res.getAttributeValue("successTimes"));
    }
}
