/*
 * Opens ConfigKit's window once, presses its buttons with doClick, and reads the results from the
 * info area, the fields, the settings file and the dialogs' messages. The buttons open modal
 * dialogs on the clicking thread, which would block it. A daemon thread started before the window
 * therefore closes each visible JDialog once the test thread is waiting inside the dialog's loop.
 * It also keeps the JOptionPane message in messages, newest last, for lastMessage. All tests share
 * one window, so field values set by one test stay for the next.
 */
package com.talvevo.util;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.security.Permission;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHome;

/** each control of ConfigKit's window, clicked through its own handler (needs a display: Xvfb) */
public class ConfigKitWindowTest {
    static ConfigKit kit;
    /** messages of the dialogs the window opened, which a thread here dismisses */
    static final Vector messages = new Vector();

    @BeforeClass
    public static void openTheWindow() throws Exception {
        TestHome.start();
        // The dismisser needs the clicking thread to tell whether that thread has reached a
        // dialog's wait.
        final Thread tester = Thread.currentThread();
        Thread dismisser = new Thread() {
            public void run() {
                while (true) {
                    Window[] windows = Window.getWindows();
                    for (int i = 0; i < windows.length; i++) {
                        // A dialog is closed only while tester waits in WaitDispatchSupport. A
                        // dialog still being shown is left for a later round, 50 ms on.
                        if (windows[i] instanceof JDialog && windows[i].isVisible() && waitsInDialog(tester)) {
                            // In a JOptionPane dialog the content pane's first child is the option
                            // pane. Other dialogs are closed with no message kept.
                            Component pane = ((JDialog) windows[i]).getContentPane().getComponent(0);
                            if (pane instanceof JOptionPane) messages.add(((JOptionPane) pane).getMessage());
                            windows[i].dispose();
                        }
                    }
                    try {
                        // Interruption ends the loop. Otherwise it polls for the life of the JVM,
                        // which the daemon flag does not hold open.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        dismisser.setDaemon(true);
        dismisser.start();
        // TestHome.start ran first, so the window reads its files from the test home.
        kit = new ConfigKit();
        kit.initUI();
        kit.showUI(kit);
    }

    /** a dialog closed before the thread that opened it waits in the dialog's loop never returns */
    static boolean waitsInDialog(Thread t) {
        // Only the WAITING state counts; any other state gives false even if the frame is on the
        // stack.
        if (t.getState() != Thread.State.WAITING) return false;
        StackTraceElement[] frames = t.getStackTrace();
        for (int i = 0; i < frames.length; i++) {
            if ("java.awt.WaitDispatchSupport".equals(frames[i].getClassName())) return true;
        }
        return false;
    }

    /**
     * Searches the components depth first and clicks a button whose label equals text, on the
     * calling thread. A handler that opens a modal dialog therefore returns only after the
     * dismisser closes it.
     */
    static void click(Container c, String text) {
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof JButton && text.equals(((JButton) cs[i]).getText())) {
                ((JButton) cs[i]).doClick();
                return;
            }
            if (cs[i] instanceof Container) click((Container) cs[i], text);
        }
    }

    /** waits for the info window to show text */
    static String shown(String text) throws Exception {
        // Up to 200 rounds of 50 ms, about 10 s. Each round first runs an empty task through
        // invokeAndWait, so that updates queued on the event thread before it are done before
        // infoArea is read.
        for (int i = 0; i < 200; i++) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
            String all = kit.infoViewer.infoArea.getText();
            if (all.indexOf(text) != -1) return all;
            Thread.sleep(50);
        }
        // fail throws AssertionError, so the return after it only completes the method.
        fail("not shown: " + text + " in\n" + kit.infoViewer.infoArea.getText());
        return null;
    }

    static String lastMessage() throws Exception {
        // Waits up to about 5 s (100 × 50 ms) for a message, then takes out the newest. A later
        // call therefore sees only later messages. Null means no message arrived.
        for (int i = 0; i < 100 && messages.isEmpty(); i++) Thread.sleep(50);
        return messages.isEmpty() ? null : (String) messages.remove(messages.size() - 1);
    }

    @Test
    public void loadAndSaveTheSettings() throws Exception {
        // Clearing the port first shows that loading refills it from pmiToolkits.ini.
        kit.auditServerPort.setText("");
        click(kit, "载入配置");
        assertEquals("3000", kit.auditServerPort.getText());
        assertEquals("420000", kit.localCode.getText());

        // A blank app code is refused with a message before anything is written.
        kit.appCode.setText(" ");
        click(kit, "保存配置");
        assertEquals("请输入应用码!", lastMessage());
        kit.appCode.setText("13000");
        kit.auditServerPort.setText("3001");
        click(kit, "保存配置");
        assertEquals("参数保存成功！", lastMessage());
        Properties saved = new Properties();
        FileInputStream in = new FileInputStream(TestHome.file("pmiToolkits.ini"));
        saved.load(in);
        in.close();
        assertEquals("3001", saved.getProperty("AuditPort"));
        assertEquals("2", saved.getProperty("PrivilegeSetType"));
        // Puts the port back to 3000, the value in the settings file that StandIn's audit server
        // also listens on. The lastMessage call after it takes out the success message.
        kit.auditServerPort.setText("3000");
        click(kit, "保存配置");
        lastMessage();

        // a settings file that cannot be written is not reported as saved
        File ini = TestHome.file("pmiToolkits.ini");
        File kept = TestHome.file("pmiToolkits.kept");
        // A directory under the settings file's name makes the write fail. The real file is moved
        // aside and restored in finally.
        assertTrue(ini.renameTo(kept) && ini.mkdir());
        try {
            click(kit, "保存配置");
            String message = lastMessage();
            assertTrue(message, message.startsWith("参数保存失败"));
        } finally {
            ini.delete();
            kept.renameTo(ini);
        }
    }

    @Test
    public void buildAndViewTheCacheFile() throws Exception {
        // Building writes CA certificate and CRL files under cas and crls in the working folder;
        // the deletes at the end remove them. Waiting for ==End== waits for the whole listing.
        click(kit, "构建缓存文件");
        shown("构建完毕");
        click(kit, "查看缓存文件");
        assertTrue(shown("==End==").indexOf("CN=HBCA, L=00, L=00, ST=42, C=CN") != -1);
        new java.io.File("cas", "CN=HBCA, L=00, L=00, ST=42, C=CN.cer").delete();
        new java.io.File("cas", "CN=RootCA, O=GA, C=CN.cer").delete();
        new java.io.File("crls", "CN=HBCA, L=00, L=00, ST=42, C=CN.crl").delete();
        new java.io.File("cas").delete();
        new java.io.File("crls").delete();
    }

    @Test
    public void viewTheRoleRulesOfTheApplication() throws Exception {
        // The shown rules are StandIn's RULES, read from the directory.
        click(kit, "查看定义");
        shown("<Role Code=\"C01\" Name=\"checker\"");
    }

    @Test
    public void testTheSettingsWithACertificate() throws Exception {
        // An empty certificate path is refused with a message before any lookup.
        kit.certFile.setText("");
        click(kit, "测试配置");
        assertEquals("请选择证书文件！", lastMessage());
        kit.certFile.setText(TestHome.file("zhang.cer").getPath());
        click(kit, "测试配置");
        // 2001 is among the codes only because zhang has a personal attribute certificate.
        String shown = shown("权限码为[");
        assertTrue(shown, shown.indexOf("获取权限成功！") != -1);
        assertTrue(shown, shown.indexOf("2001") != -1);
    }

    @Test
    public void showTheSampleCode() throws Exception {
        click(kit, "改造代码");
        shown("\"127.0.0.1\",\"1389\",\"13000\",\"420000\");");
    }

    @Test
    public void exitEndsTheProgram() throws Exception {
        // Every permission is allowed except exit, which becomes a SecurityException carrying the
        // status. The test JVM therefore survives and can check the status, exit 0. The manager is
        // removed in finally.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            click(kit, "退出");
            fail();
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }
}
