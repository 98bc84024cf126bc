/*
 * A Swing panel for editing, saving and trying out middleware settings that are kept as key/value
 * pairs in a properties file under the JRE home directory. The file is loaded into prop, shown in
 * the text fields, and on save the field values are written back into prop and the file, then
 * reloaded. Test, cache, role-definition and sample-code buttons read the current field values and
 * report into one shared InfoViewer. Slow LDAP work runs on new threads. main runs a console test
 * instead when given a certificate path, reading its settings through JMConfig. initUI must run
 * before showUI.
 */
package com.talvevo.util;

import com.talvevo.attr.JMConfig;
import com.talvevo.attr.JitAcComp;
import com.talvevo.certverify.DataKeeper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import jit.pms.ACCert.AttributeCertificate;
import jit.pms.ACCert.CertificateFactory;
import jit.pms.ACCert.X509Role;
import jit.pms.app.rolerules.GARoleMatcher;
import jit.pms.app.rolerules.RoleMatcher;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * 验证中间件配置情况的小工具
 */

public class ConfigKit extends JPanel {

    /**
     * The same path is used both to load and to save, so the process needs write access to the JRE
     * home directory for saving to work.
     */
    private static final String pmiConfig = System.getProperty("java.home") + File.separator + "pmiToolkits.ini";

    /**
     * Holds the values last loaded or saved. getRoleMatcherCode and doTestConfig read BaseDN from
     * here rather than from pmiBaseDN, so they see the stored value.
     */
    private Properties prop = new Properties();

    /**
     * Reloads the file before copying values into the fields, so every field shows the file's
     * value or the default given here. Properties.load merges into prop, so a key dropped from the
     * file keeps its earlier value.
     */
    private void fillParams() {
        loadProperties();

        pkiLdapIP.setText(prop.getProperty("PKIIP", "127.0.0.1"));
        pkiLdapPort.setText(prop.getProperty("PKIPort", "389"));
        pkiBaseDN.setText(prop.getProperty("baseDN", "c=cn"));
        // 校验证书链
        checkRootCA.setSelected("true".equals(prop.getProperty("IsCheckCertPath", "true")));
        // 校验CRL
        checkCRL.setSelected("true".equals(prop.getProperty("IsCheckCRL", "true")));
        downLoadCRLTime.setText(prop.getProperty("downLoadCRLTime", "4:30"));

        pmiLdapIP.setText(prop.getProperty("PMIIP", "127.0.0.1"));
        pmiLdapPort.setText(prop.getProperty("PMIPort", "389"));
        pmiBaseDN.setText(prop.getProperty("BaseDN", "c=cn"));
        appCode.setText(prop.getProperty("AppCode", "23100"));
        localCode.setText(prop.getProperty("LocalCode", "000000"));
        // Maps the stored code to a combo index: 0 gives index 2, -1 gives 0, 1 gives 1, 2 gives
        // 3. This is the inverse of getSelectedPrivilegeType. Any other code leaves the current
        // selection as it is.
        String type = prop.getProperty("PrivilegeSetType", "0").toLowerCase();
        if ("0".equals(type)) {
            privilegeType.setSelectedIndex(2);
        } else if ("-1".equals(type)) {
            privilegeType.setSelectedIndex(0);
        } else if ("1".equals(type)) {
            privilegeType.setSelectedIndex(1);
        } else if ("2".equals(type)) {
            privilegeType.setSelectedIndex(3);
        }

        needAudit.setSelected("true".equals(prop.getProperty("IsAudit", "true")));
        String method = prop.getProperty("AuditMethod", "udp").toLowerCase();
        // Only "udp", in any letter case, selects index 0 (UDP). Every other stored value shows
        // index 1 (HTTP).
        if ("udp".equals(method)) {
            auditMethod.setSelectedIndex(0);
        } else {
            auditMethod.setSelectedIndex(1);
        }
        auditServerIP.setText(prop.getProperty("AuditIP", "127.0.0.1"));
        auditServerPort.setText(prop.getProperty("AuditPort", "3000"));
    }

    /**
     * Returns true when the field is empty or holds only whitespace. In that case it shows the
     * prompt and moves focus to the field.
     */
    boolean noInput(JTextField tf, String desc) {
        if (("".equals(tf.getText())) ||
                (tf.getText().trim().length() == 0)) {
            echoInfo("请输入" + desc);
            tf.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Checks fields in on-screen order and stops at the first missing one, so at most one prompt
     * appears per click. The two base DN fields and the check boxes are not checked, so they may
     * be saved empty.
     */
    boolean isInputOk() {
        if (noInput(pkiLdapIP, "PKI之LDAP地址!")) return false;
        if (noInput(pkiLdapPort, "PKI之LDAP端口!")) return false;

        if (noInput(downLoadCRLTime, "每天下载CRL时间")) return false;

        if (noInput(pmiLdapIP, "PMI之LDAP地址!")) return false;
        if (noInput(pmiLdapPort, "PMI之LDAP端口!")) return false;
        if (noInput(appCode, "应用码!")) return false;
        if (noInput(localCode, "本地码!")) return false;

        if (noInput(auditServerIP, "AQS地址!")) return false;
        if (noInput(auditServerPort, "AQS端口!")) return false;

        return true;
    }

    /**
     * Copies every field into prop, writes the file with a header comment, then reloads it. If
     * writing throws, a message is shown and the method returns before reloading, but prop already
     * holds the new values.
     */
    private void saveConfig() {
        prop.setProperty("PKIIP", pkiLdapIP.getText());
        prop.setProperty("PKIPort", pkiLdapPort.getText());
        prop.setProperty("baseDN", pkiBaseDN.getText());

        prop.setProperty("IsCheckCertPath",
                checkRootCA.isSelected() ? "true" : "false");
        prop.setProperty("IsCheckCRL",
                checkCRL.isSelected() ? "true" : "false");
        prop.setProperty("downLoadCRLTime", downLoadCRLTime.getText());

        prop.setProperty("PMIIP", pmiLdapIP.getText());
        prop.setProperty("PMIPort", pmiLdapPort.getText());
        prop.setProperty("BaseDN", pmiBaseDN.getText());
        prop.setProperty("AppCode", appCode.getText());
        prop.setProperty("LocalCode", localCode.getText());
        int type = getSelectedPrivilegeType();
        // Stored as the numeric code, not the combo index. For example, index 0 is saved as "-1".
        prop.setProperty("PrivilegeSetType", type + "");

        prop.setProperty("IsAudit", needAudit.isSelected() ? "true" : "false");
        prop.setProperty("AuditIP", auditServerIP.getText());
        prop.setProperty("AuditPort", auditServerPort.getText());
        // Written in lower case ("udp"/"http"), the form fillParams compares against.
        if (auditMethod.getSelectedIndex() == 0) {
            prop.setProperty("AuditMethod", "udp");
        } else {
            prop.setProperty("AuditMethod", "http");
        }

        File configFile = new File(pmiConfig);
        try {
            OutputStream out = new FileOutputStream(configFile);
            prop.store(out, "[PKI/PMI/Audit Parameters config file]");

            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            echoInfo("参数保存失败：" + e);
            return;
        }
        //再重新载入
        loadProperties();
        echoInfo("参数保存成功！");
    }

    /**
     * Merges the file into prop. Any failure, such as a missing or unreadable file, shows a
     * blocking dialog and then exits with -1, so the tool cannot run without this file. It is
     * called from fillParams during initUI and after each save.
     */
    void loadProperties() {
        File configFile = new File(pmiConfig);
        try {
            InputStream is = new FileInputStream(configFile);
            prop.load(is);

            is.close();
        } catch (Exception e) {
            echoInfo("载入配置文件["
                    + configFile.getAbsolutePath()
                    + "]失败！"
                    + "\r\n请检查该文件是否部署在正确位置(JDK之jre目录)。");

            System.exit(-1);
        }
    }

    /**
     * 界面变量组
     */
    JTextField pkiLdapIP = new JTextField(); //PKI目录服务器地址(串)
    JTextField pkiLdapPort = new JTextField(); //PKI目录服务器端口(串)
    JTextField pkiBaseDN = new JTextField(); // PKI根节点
    JCheckBox checkRootCA = new JCheckBox("校验证书链"); //是否检验证书链
    JCheckBox checkCRL = new JCheckBox("校验CRL"); //是否检验证书吊销列表

    JTextField downLoadCRLTime = new JTextField(); //每天下载CRL的时间

    JTextField pmiLdapIP = new JTextField(); //PMI目录服务器地址(串)
    JTextField pmiLdapPort = new JTextField(); //PMI目录服务器端口(串)
    JTextField pmiBaseDN = new JTextField(); //PMI目录服务器根节点

    JTextField appCode = new JTextField(); // 应用码
    JTextField localCode = new JTextField(); // 本地码

    /**
     * Its four items are added in buildPMIPanel. Their order fixes the index-to-code mapping used
     * by fillParams and getSelectedPrivilegeType.
     */
    JComboBox privilegeType = new JComboBox();

    JCheckBox needAudit = new JCheckBox("发送审计信息");

    /**
     * Index 0 is UDP and index 1 is HTTP. The items are added in buildAuditPanel.
     */
    JComboBox auditMethod = new JComboBox();

    JTextField auditServerIP = new JTextField(); //Audit收集器地址(串)
    JTextField auditServerPort = new JTextField(); //Audit收集器端口(串)

    JPanel paramPanel = new JPanel();
    JPanel ctrlPanel = new JPanel();
    JPanel progressPanel = new JPanel();

    JPanel pkiPanel = new JPanel();
    JPanel pmiPanel = new JPanel();
    JPanel auditPanel = new JPanel();

    /**
     * Builds the three parameter panels before fillParams runs. fillParams selects combo indices,
     * and setSelectedIndex on a combo with no items throws, so this order is needed. The control
     * panel and the viewer are set up last.
     */
    void initUI() {
        this.setLayout(new BorderLayout());

        this.add(paramPanel, BorderLayout.NORTH);
        this.add(ctrlPanel, BorderLayout.CENTER);
        this.add(progressPanel, BorderLayout.SOUTH);

        paramPanel.setPreferredSize(new Dimension(330, 380));
        paramPanel.setLayout(new FlowLayout());
        paramPanel.add(pkiPanel);
        paramPanel.add(pmiPanel);
        paramPanel.add(auditPanel);
        buildPKIPanel();
        buildPMIPanel();
        buildAuditPanel();

        this.fillParams();

        buildCtrlPanel();

        infoViewer.initUI();
    }

    /**
     * The certificate path used by doTestConfig. It can be typed in or filled by the chooser.
     */
    JTextField certFile = new JTextField();
    Insets btInsets = new Insets(2, 2, 2, 2);
    //取得当前工作目录
    String mWorkDir = System.getProperty("user.dir");
    /**
     * Shared by the cache, role-definition, sample-code and test actions. Each resizes it and
     * shows it with its own title, and background threads append to it.
     */
    InfoViewer infoViewer = new InfoViewer(); //用来显示工作过程的面板

    /**
     * Lays out two rows: certificate selection, then the test, save, reload, sample-code and exit
     * buttons.
     */
    void buildCtrlPanel() {
        ctrlPanel.setPreferredSize(new Dimension(330, 76));
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 1));
        contentPanel.setPreferredSize(new Dimension(320, 74));
        contentPanel.setBorder(BorderFactory.createTitledBorder(""));
        ctrlPanel.add(contentPanel);

        JPanel row1 = new JPanel();
        row1.add(new JLabel("证书文件:"));
        certFile.setPreferredSize(new Dimension(176, 20));
        row1.add(certFile);

        JButton btSelectCert = new JButton("选择...");
        btSelectCert.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                JFileChooser fileChooser = new JFileChooser();
                fileChooser.setFileFilter(new FileFilter() {
                    public boolean accept(File f) {
                        // Directories stay visible so the user can navigate. Otherwise only names
                        // ending in ".cer" are shown, in any letter case.
                        if (!f.isDirectory() && !(f.getName().toLowerCase().endsWith(".cer"))) {
                            return false;
                        }
                        return true;
                    }

                    public String getDescription() {
                        return "公钥证书文件(.cer)";
                    }
                });

                fileChooser.setCurrentDirectory(new File(mWorkDir));
                // If the user cancels, the field keeps its previous text.
                if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    String strFN = fileChooser.getSelectedFile().getPath();
                    certFile.setText(strFN);
                }
            }
        });
        btSelectCert.setMargin(btInsets);
        btSelectCert.setPreferredSize(new Dimension(52, 20));
        row1.add(btSelectCert);

        contentPanel.add(row1);

        JPanel row2 = new JPanel();

        JButton btTestConf = new JButton("测试配置");
        btTestConf.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                doTestConfig();
            }
        });

        btTestConf.setMargin(btInsets);
        btTestConf.setPreferredSize(new Dimension(62, 20));
        row2.add(btTestConf);

        JButton btSaveConf = new JButton("保存配置");
        btSaveConf.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Saving happens only after every required field has text.
                if (!isInputOk()) return;

                saveConfig();
            }
        });

        btSaveConf.setMargin(btInsets);
        btSaveConf.setPreferredSize(new Dimension(62, 20));
        row2.add(btSaveConf);

        JButton btReloadConf = new JButton("载入配置");
        btReloadConf.setToolTipText("重新载入配置文件中的参数值");
        btReloadConf.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Discards unsaved edits: fillParams reads the file again and overwrites every
                // field.
                fillParams();
            }
        });

        btReloadConf.setMargin(btInsets);
        btReloadConf.setPreferredSize(new Dimension(62, 20));
        row2.add(btReloadConf);

        JButton btShowSampleCode = new JButton("改造代码");
        btShowSampleCode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                infoViewer.resize(600, 400);
                infoViewer.showUI("应用改造示例代码展示(基于JSP代码，供改造参考，详细信息请参考API说明文档)");

                infoViewer.appendInfo("<%@ page contentType=\"text/html; charset=GBK\" pageEncoding=\"GBK\"%>");
                infoViewer.appendInfo("<%@ page import=\"com.talvevo.attr.JitAcComp\"%>");
                infoViewer.appendInfo("<%@ page import=\"java.security.cert.X509Certificate\"%>");
                infoViewer.appendInfo("<%");
                infoViewer.appendInfo("//保存用户权限码列表的变量");
                infoViewer.appendInfo("String userPrivilege = null;");
                infoViewer.appendInfo("try{");
                infoViewer.appendInfo("  //从requst对象中获取用户证书");
                infoViewer.appendInfo("  X509Certificate[] certs=(X509Certificate[])request.");
                infoViewer.appendInfo("    getAttribute(\"javax.servlet.request.X509Certificate\");");
                infoViewer.appendInfo("  if(certs == null){");
                infoViewer.appendInfo("    out.println(\"未获取到用户证书！\");");
                infoViewer.appendInfo("    return;");
                infoViewer.appendInfo("   }");
                infoViewer.appendInfo("  X509Certificate userCert = certs[0];");

                infoViewer.appendInfo("  //定义中间件实例，用它来获取权限");
                infoViewer.appendInfo("  JitAcComp jitaccomp = new JitAcComp();");
                infoViewer.appendInfo("  //注入必要的PKI之LDAP参数");
                infoViewer.appendInfo("  jitaccomp.setParameter(\"" + pkiLdapIP.getText() + "\",\"" + pkiLdapPort.getText() + "\");");
                infoViewer.appendInfo("  //设置是否需要校验证书链");
                infoViewer.appendInfo("  jitaccomp.isCheckCertPath(" + checkRootCA.isSelected() + ");");
                infoViewer.appendInfo("  //设置是否需要校验CRL");
                infoViewer.appendInfo("  jitaccomp.isCheckCRL(" + checkCRL.isSelected() + ");");

                infoViewer.appendInfo("  //通过request获取用户IP地址");
                infoViewer.appendInfo("  String ip = request.getRemoteAddr();");
                infoViewer.appendInfo("  //注入IP地址以进行审计");
                infoViewer.appendInfo("  jitaccomp.setClientIP(ip);");
                // The sample uses the upper-case method names "UDP"/"HTTP", matching the combo
                // items.
                if (auditMethod.getSelectedIndex() == 0) {
                    infoViewer.appendInfo("  jitaccomp.setAuditMethod(\"UDP\");");
                } else {
                    infoViewer.appendInfo("  jitaccomp.setAuditMethod(\"HTTP\");");
                }
                infoViewer.appendInfo("  //设置审计服务器地址和端口");
                infoViewer.appendInfo("  jitaccomp.setAuditParameter(\"" + auditServerIP.getText() + "\", \"" + auditServerPort.getText() + "\");");

                infoViewer.appendInfo("  //设置权限类型");
                // Embeds the numeric code, not the combo index; for example, index 2 gives
                // setPrivilegeSetType(0).
                infoViewer.appendInfo("  jitaccomp.setPrivilegeSetType(" + getSelectedPrivilegeType() + ");");

                infoViewer.appendInfo("  //注入用户证书(通过它来获取权限)");
                infoViewer.appendInfo("  jitaccomp.setPKICertificate(userCert);");

                infoViewer.appendInfo("  //通过给定的PMI之LDAP获取用户权限");
                infoViewer.appendInfo("  userPrivilege = jitaccomp.getPrivilegeList(");
                infoViewer.appendInfo("    \"" + pmiLdapIP.getText() + "\",\"" + pmiLdapPort.getText() + "\",\"" + appCode.getText() + "\",\"" + localCode.getText() + "\");");

                infoViewer.appendInfo("}catch(Exception e){");
                infoViewer.appendInfo("  out.println(\"获取用户权限是发生错误:\"+e);");
                infoViewer.appendInfo("  return;");
                infoViewer.appendInfo("}");
                infoViewer.appendInfo("%>");
                infoViewer.appendInfo("<html>");
                infoViewer.appendInfo("<head>");
                infoViewer.appendInfo("<title> 中间件调用测试 </title>");
                infoViewer.appendInfo("</head>");
                infoViewer.appendInfo("<body>");
                infoViewer.appendInfo("获取到权限后，输出查看之，如果有值，则中间件调用正常<br />");
                infoViewer.appendInfo("userPrivilege=<%=userPrivilege%>");
                infoViewer.appendInfo("</body>");
                infoViewer.appendInfo("</html>");
            }
        });
        btShowSampleCode.setMargin(btInsets);
        btShowSampleCode.setPreferredSize(new Dimension(62, 20));
        row2.add(btShowSampleCode);

        JButton btExit = new JButton("退出");
        btExit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                System.exit(0);
            }
        });
        btExit.setMargin(btInsets);
        btExit.setPreferredSize(new Dimension(36, 20));
        row2.add(btExit);

        contentPanel.add(row2);
    }

    /**
     * Shows a modal dialog that blocks the caller until the user dismisses it.
     */
    void echoInfo(String msg) {
        JOptionPane.showMessageDialog(this, msg, "Infomation", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The same Dimension objects are shared as the preferred size of several fields.
     */
    Dimension textFieldDim1 = new Dimension(140, 20);
    Dimension textFieldDim2 = new Dimension(234, 20);
    Dimension textFieldDim3 = new Dimension(234, 20);

    /**
     * 构造pki面板
     */
    void buildPKIPanel() {
        // Four grid rows: address list with cache build, port list with cache view, base DN, and
        // the CRL options.
        pkiPanel.setBorder(BorderFactory.createTitledBorder("PKI之LDAP参数配置"));
        pkiPanel.setPreferredSize(new Dimension(320, 130));
        pkiPanel.setLayout(new GridLayout(4, 1, 2, 2));

        JPanel row1 = new JPanel();
        row1.setLayout(new FlowLayout(FlowLayout.LEADING));
        row1.add(new JLabel("地址列表:"));
        row1.add(pkiLdapIP);
        pkiLdapIP.setPreferredSize(textFieldDim1);
        pkiLdapIP.setToolTipText("若输入多个地址须用,分割");

        JButton btBuildCache = new JButton("构建缓存文件");
        btBuildCache.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Values are read on the event thread and captured as finals for the worker. Only
                // an exactly empty string is rejected here.
                final String pkiIp = pkiLdapIP.getText();
                if ("".equals(pkiIp)) {
                    echoInfo("请输入PKI之LDAP地址！");
                    return;
                }
                final String pkiPort = pkiLdapPort.getText();
                if ("".equals(pkiPort)) {
                    echoInfo("请输入PKI之LDAP端口！");
                    return;
                }
                CacheFileBuilder cfb = new CacheFileBuilder();
                infoViewer.resize(580, 420);
                infoViewer.showUI("构建缓存文件运行提示信息");
                cfb.setInfoViewer(infoViewer);
                cfb.setBaseDN(pkiBaseDN.getText());
                // Only the first entry that LDAPReader.strSplit returns for each comma list is
                // passed on. The work runs on a new thread so the window stays responsive.
                new Thread() {
                    public void run() {
                        CacheFileBuilder.main(new String[]{
                                LDAPReader.strSplit(pkiIp, ",")[0],
                                LDAPReader.strSplit(pkiPort, ",")[0]});
                    }
                }.start();
            }
        });
        btBuildCache.setMargin(btInsets);
        btBuildCache.setPreferredSize(new Dimension(88, 20));
        row1.add(btBuildCache);

        pkiPanel.add(row1);

        JPanel row2 = new JPanel();
        row2.setLayout(new FlowLayout(FlowLayout.LEADING));
        row2.add(new JLabel("端口列表:"));
        row2.add(pkiLdapPort);
        pkiLdapPort.setPreferredSize(textFieldDim1);
        pkiLdapPort.setToolTipText("若输入多个端口须用,分割，并要与地址个数相等");

        JButton btViewCache = new JButton("查看缓存文件");
        btViewCache.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The viewer is shown before the worker thread starts, and the worker calls the
                // static main with no arguments.
                CacheFileViewer cfv = new CacheFileViewer();
                infoViewer.resize(580, 420);
                infoViewer.showUI("查看缓存文件内容");
                cfv.setInfoViewer(infoViewer);
                new Thread() {
                    public void run() {
                        CacheFileViewer.main(new String[]{});
                    }
                }.start();
            }
        });
        btViewCache.setMargin(btInsets);
        btViewCache.setPreferredSize(new Dimension(88, 20));
        row2.add(btViewCache);

        pkiPanel.add(row2);

        JPanel row3 = new JPanel();
        row3.setLayout(new FlowLayout(FlowLayout.LEADING));
        row3.add(new JLabel("根节点名:"));
        pkiBaseDN.setPreferredSize(textFieldDim1);
        pkiBaseDN.setToolTipText("输入本地PKI之LDAP根节点名称");
        row3.add(pkiBaseDN);

        pkiPanel.add(row3);

        JPanel row4 = new JPanel();
        row4.setLayout(new FlowLayout(FlowLayout.LEADING));
        checkRootCA.setPreferredSize(new Dimension(90, 18));
        checkCRL.setPreferredSize(new Dimension(72, 18));
        row4.add(checkRootCA);
        row4.add(checkCRL);

        row4.add(new JLabel("每天"));
        downLoadCRLTime.setPreferredSize(new Dimension(38, 20));
        row4.add(downLoadCRLTime);
        row4.add(new JLabel("下载CRL"));

        pkiPanel.add(row4);
    }

    /**
     * Stays null until a successful doTestConfig run assigns DataKeeper.getInstance(). The
     * role-definition action rebuilds the role matcher only after that.
     */
    DataKeeper dataKeeper = null;//缓存者实例

    /**
     * 构造pmi面板
     */
    void buildPMIPanel() {
        pmiPanel.setBorder(BorderFactory.createTitledBorder("PMI之LDAP参数配置"));
        pmiPanel.setPreferredSize(new Dimension(320, 132));
        pmiPanel.setLayout(new GridLayout(4, 1, 2, 2));

        JPanel row1 = new JPanel();
        row1.setLayout(new FlowLayout(FlowLayout.LEADING));
        row1.add(new JLabel("权限类型:"));

        // Changing the order of these items changes what each index means in fillParams and
        // getSelectedPrivilegeType, so both must change with it.
        privilegeType.addItem("仅返回个人授权");
        privilegeType.addItem("仅返回群体权限(扩展屏蔽标准)");
        privilegeType.addItem("个人授权优先，群体授权其次(扩展屏蔽标准)");
        privilegeType.addItem("返回个人授权和群体授权(扩展屏蔽标准)");
        privilegeType.setPreferredSize(textFieldDim2);
        row1.add(privilegeType);

        pmiPanel.add(row1);

        JPanel row2 = new JPanel();
        row2.setLayout(new FlowLayout(FlowLayout.LEADING));
        row2.add(new JLabel("地址列表:"));
        row2.add(pmiLdapIP);
        pmiLdapIP.setPreferredSize(textFieldDim2);
        pmiLdapIP.setToolTipText("若输入多个地址须用,分割");

        pmiPanel.add(row2);

        JPanel row3 = new JPanel();
        row3.setLayout(new FlowLayout(FlowLayout.LEADING));
        row3.add(new JLabel("端口列表:"));
        row3.add(pmiLdapPort);
        pmiLdapPort.setPreferredSize(new Dimension(60, 20));
        pmiLdapPort.setToolTipText("若输入多个端口须用,分割，并要与地址个数相等");

        row3.add(new JLabel("根节点名:"));
        pmiBaseDN.setPreferredSize(new Dimension(110, 20));
        row3.add(pmiBaseDN);

        pmiPanel.add(row3);

        JPanel row4 = new JPanel();
        row4.setLayout(new FlowLayout(FlowLayout.LEADING));
        row4.add(new JLabel("应用编码:"));
        appCode.setPreferredSize(new Dimension(60, 20));
        appCode.setToolTipText("公安系统应用码为5位数字");
        row4.add(appCode);
        row4.add(new JLabel("本地编码:"));
        localCode.setPreferredSize(new Dimension(46, 20));
        localCode.setToolTipText("公安系统本地码为6位数字");
        row4.add(localCode);

        //按应用码和本地码获取角色定义
        JButton btGetRoleMatcher = new JButton("查看定义");
        btGetRoleMatcher.addActionListener(new ActionListener() {
            // Shows the viewer at once, then looks up the definition on a new thread. It appends
            // either the text or a failure message.
            public void actionPerformed(ActionEvent ae) {
                infoViewer.resize(336, 96);
                infoViewer.showUI("查看应用[" + appCode.getText() + "@"
                        + localCode.getText() + "]之群体定义...");
                new Thread() {
                    public void run() {
                        String xml = getRoleMatcherCode();
                        if (xml != null)
                            infoViewer.appendInfo(xml);
                        else
                            infoViewer.appendInfo(" 构建权限匹配对象失败！\r\n 请检查PMI之LDAP参数、应用码和本地码是否正确。");
                        //如若dataKeeper不为空，则需要重建RM
                        if (dataKeeper != null)
                            DataKeeper.buildRoleMatcher();
                    }
                }.start();

            }
        });
        btGetRoleMatcher.setMargin(btInsets);
        btGetRoleMatcher.setPreferredSize(new Dimension(60, 20));
        row4.add(btGetRoleMatcher);

        pmiPanel.add(row4);
    }


    /**
     * Returns the role names that build a GARoleMatcher for the current application and local
     * codes, or null on failure. It first sets up log4j if no appender exists, then reads
     * attribute certificates from the first PMI address and port, takes the first role name of
     * each and joins them. The joined text must construct a GARoleMatcher for it to be returned.
     */
    String getRoleMatcherCode() {
        String appCodeValue = appCode.getText();
        String localCodeValue = localCode.getText();
        String pmiIP = pmiLdapIP.getText();
        String pmiPort = pmiLdapPort.getText();
        // Runs only while the root logger has no appenders, so log4j is configured once per
        // process.
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            try {
                // Throwing here sends a missing config file to the same fallback as a bad one:
                // BasicConfigurator.
                if (!new File(System.getProperty("java.home"), "log4j.config").exists()) throw new IOException();
                PropertyConfigurator.configure(
                        System.getProperty("java.home") + File.separator + "log4j.config");
            } catch (Exception ex) {
                System.out.println("没有找到配置文件，系统使用默认配置...");
                BasicConfigurator.configure();
            }
        }
        LDAPReader ldapReader =
                new LDAPReader(LDAPReader.strSplit(pmiIP, ",")[0], LDAPReader.strSplit(pmiPort, ",")[0]);
        ldapReader.open();
        // The entry name joins the two codes with no separator. For example, 23100 and 000000 with
        // BaseDN c=cn give "CN=23100000000,c=cn".
        List acList = ldapReader.getGARoleAC(
                "CN=" + appCodeValue + localCodeValue + "," + prop.getProperty("BaseDN", "c=cn")
        );
        ldapReader.close();
        // A null list means the lookup failed. An empty list skips the loop and leaves the text
        // empty.
        if (acList == null) return null;

        StringBuffer buf = new StringBuffer();
        try {
            int len = acList.size();
            for (int i = 0; i < len; i++) {
                AttributeCertificate acparser =
                        CertificateFactory.generateAttributeCertificate((byte[]) acList.get(i), "der");
                // Only the first role of each certificate is used. A certificate with no roles
                // throws, and the catch below turns that into null.
                X509Role role = acparser.getRoles()[0];
                buf.append(role.getRoleName());
            }
        } catch (Exception e) {
            System.out.println("解析属性证书时出错：" + e);
            return null;
        }
        RoleMatcher matcher = null;
        try {
            // Constructing the matcher checks that the joined text is accepted. If it throws, null
            // is returned and the caller reports a failure.
            matcher = new GARoleMatcher(buf.toString());
        } catch (Exception e) {
            System.out.println("构建公安角色匹配实例出错：" + e.toString());
            return null;
        }

        // Carriage returns become newlines for display in the viewer.
        return buf.toString().replace('\r', '\n');
    }

    /**
     * 构造审计服务器面板
     */
    void buildAuditPanel() {
        // Three grid rows: audit switch with send method, audit address, and audit port.
        auditPanel.setBorder(BorderFactory.createTitledBorder("审计服务参数配置"));
        auditPanel.setPreferredSize(new Dimension(320, 106));
        auditPanel.setLayout(new GridLayout(3, 1, 2, 2));

        JPanel row1 = new JPanel();
        row1.setLayout(new FlowLayout(FlowLayout.LEADING));
        needAudit.setPreferredSize(new Dimension(112, 18));
        row1.add(needAudit);

        row1.add(new JLabel("发送方式:"));
        row1.add(auditMethod);
        auditMethod.addItem("UDP");
        auditMethod.addItem("HTTP");
        auditMethod.setPreferredSize(new Dimension(60, 20));

        auditPanel.add(row1);

        JPanel row2 = new JPanel();
        row2.setLayout(new FlowLayout(FlowLayout.LEADING));
        row2.add(new JLabel("审计地址:"));
        row2.add(auditServerIP);
        auditServerIP.setPreferredSize(textFieldDim3);

        auditPanel.add(row2);

        JPanel row3 = new JPanel();
        row3.setLayout(new FlowLayout(FlowLayout.LEADING));
        row3.add(new JLabel("审计端口:"));
        row3.add(auditServerPort);
        auditServerPort.setPreferredSize(textFieldDim3);

        auditPanel.add(row3);
    }

    /**
     * Tests the current, possibly unsaved, field values against a chosen certificate. The
     * certificate is loaded and the JitAcComp is set up on the event thread. Errors while setting
     * PKI or audit parameters are reported, and the test still goes on. The LDAP calls run on a
     * new thread.
     */
    void doTestConfig() {
        // The viewer is shown before validation, so it stays visible even when the test stops
        // early.
        infoViewer.showUI("测试通过中间件获取权限");
        infoViewer.resize(560, 200);

        final String certFileName = certFile.getText();
        if ("".equals(certFileName)) {
            echoInfo("请选择证书文件！");
            return;
        }
        //准备要校验的证书
        final X509Certificate userCert = PKIKit.getX509Cert(certFileName);
        if (userCert == null) {
            echoInfo("无法将文件[" + certFileName + "]转换为证书！");
            return;
        }

        infoViewer.appendInfo("正在用DN为\r\n[" + userCert.getSubjectDN().getName() + "]\r\n的证书测试获取权限...");

        final JitAcComp jitaccomp = new JitAcComp();
        try {
            jitaccomp.setParameter(pkiLdapIP.getText(), pkiLdapPort.getText());
            jitaccomp.isCheckCertPath(checkRootCA.isSelected());
            jitaccomp.isCheckCRL(checkCRL.isSelected());
        } catch (Exception e) {
            infoViewer.appendInfo("注入PKI之LDAP参数失败！");
            infoViewer.appendInfo(e.toString());
        }
        //是否需要审计
        if (needAudit.isSelected()) {
            jitaccomp.setNeedAudit(true);
            // Passes the combo text "UDP" or "HTTP", upper case, while the file stores lower case.
            jitaccomp.setAuditMethod(auditMethod.getSelectedItem().toString());
            //设置审计服务参数
            try {
                jitaccomp.setAuditParameter(auditServerIP.getText(), auditServerPort.getText());
            } catch (Exception e) {
                infoViewer.appendInfo("注入审计信息参数失败！");
                infoViewer.appendInfo(e.toString());
            }
        } else {
            jitaccomp.setNeedAudit(false);
        }

        // Base DN comes from prop, so it is the value last loaded or saved, not pmiBaseDN's text.
        jitaccomp.setBaseDN(prop.getProperty("BaseDN", "c=cn"));
        //设置权限类型
        jitaccomp.setPrivilegeSetType(getSelectedPrivilegeType());
        //注入用户证书
        jitaccomp.setPKICertificate(userCert);

        new Thread() {
            public void run() {
                String privilege = "";
                try {
                    // updateParam runs before getPrivilegeList. If either throws, the worker
                    // reports the error and returns before the success lines and before setting
                    // dataKeeper.
                    jitaccomp.updateParam(
                            pkiLdapIP.getText(),
                            pkiLdapPort.getText(),
                            pmiLdapIP.getText(),
                            pmiLdapPort.getText(),
                            appCode.getText(),
                            localCode.getText()
                    );
                    privilege = jitaccomp.getPrivilegeList(
                            pmiLdapIP.getText(),
                            pmiLdapPort.getText(),
                            appCode.getText(),
                            localCode.getText()
                    );
                } catch (Exception e) {
                    infoViewer.appendInfo("获取权限失败！");
                    infoViewer.appendInfo(e.toString());
                    return;
                }

                infoViewer.appendInfo("获取权限成功！");
                infoViewer.appendInfo("权限码为[" + privilege + "]");

                // Set only after a successful lookup. It enables the role-matcher rebuild in the
                // role-definition action.
                dataKeeper = DataKeeper.getInstance();
            }
        }.start();
    }

    /**
     * Converts the combo index to the stored code: 0→-1, 1→1, 2→0, 3→2. Any other index, including
     * -1 for no selection, gives 0.
     */
    int getSelectedPrivilegeType() {
        int type = 0;
        switch (privilegeType.getSelectedIndex()) {
            case 0:
                type = -1;
                break;
            case 1:
                type = 1;
                break;
            case 2:
                type = 0;
                break;
            case 3:
                type = 2;
                break;
            default:
                type = 0;
        }
        return type;
    }

    /**
     * Puts comp in a fixed-size frame that cannot be resized; closing it ends the process. Each
     * size is clamped to the screen and then centred. For example, on a 1920×1080 screen the frame
     * lands at x=(1920-348)/2=786, y=(1080-498)/2=291.
     */
    public void showUI(Component comp) {
        JFrame frame = new JFrame("中间件配置测试工具v3521");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        frame.setSize(new Dimension(348, 498));
        frame.setResizable(false);

        frame.getContentPane().add(comp);

        //Center the window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = frame.getSize();
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
        frame.setVisible(true);
    }

    /**
     * Runs the same lookup as doTestConfig, but on the calling thread and printing to standard
     * output. Its settings come from JMConfig instead of the form. A PrivilegeSetType that is not
     * numeric makes Integer.parseInt throw out of this method.
     */
    static void doConsoleTest(String certFileName, String appCode, String localCode) {
        //准备要校验的证书
        X509Certificate userCert = PKIKit.getX509Cert(certFileName);
        if (userCert == null) {
            System.out.println("Can't covent file[" + certFileName + "]to a CertObject");
            return;
        }
        System.out.println("Use The Cert which DN is\r\n[" + userCert.getSubjectDN().getName() + "]\r\n to get Privilege...");
        //定义中间件实例，用它来获取权限
        JitAcComp jitaccomp = new JitAcComp();

        try {
            //注入必要的PKI之LDAP参数
            jitaccomp.setParameter(JMConfig.getInstance().findByName("PKIIP"), JMConfig.getInstance().findByName("PKIPort"));
            //设置是否需要校验证书链
            jitaccomp.isCheckCertPath("true".equalsIgnoreCase(JMConfig.getInstance().findByName("IsCheckCertPath")));
            //设置是否需要校验CRL
            jitaccomp.isCheckCRL("true".equalsIgnoreCase(JMConfig.getInstance().findByName("IsCheckCRL")));
        } catch (Exception e) {
            System.out.println("input PKI's LDAP parameters faild！");
            System.out.println(e.toString());
        }
        //是否需要审计
        if ("true".equalsIgnoreCase(JMConfig.getInstance().findByName("IsAudit"))) {
            jitaccomp.setNeedAudit(true);
            jitaccomp.setAuditMethod(JMConfig.getInstance().findByName("AuditMethod"));
            //设置审计服务参数
            try {
                jitaccomp.setAuditParameter(JMConfig.getInstance().findByName("AuditIP"), JMConfig.getInstance().findByName("AuditPort"));
            } catch (Exception e) {
                System.out.println("Input Audit parameters faild！");
                System.out.println(e.toString());
            }
        }
        jitaccomp.setBaseDN(JMConfig.getInstance().getParam("BaseDN", "c=cn"));
        //设置权限类型
        jitaccomp.setPrivilegeSetType(Integer.parseInt(JMConfig.getInstance().getParam("PrivilegeSetType", "0")));
        //注入用户证书
        jitaccomp.setPKICertificate(userCert);

        String privilege = "";
        try {
            // If this throws, privilege stays "" and the failure text is printed before the final
            // line.
            privilege =
                    jitaccomp.getPrivilegeList(JMConfig.getInstance().findByName("PMIIP"),
                            JMConfig.getInstance().findByName("PMIPort"),
                            appCode,
                            localCode);
        } catch (Exception e) {
            System.out.println("get Privilege failed！");
            System.out.println(e.toString());
        }
        // Success is printed only for a non-null, non-empty result. The final line is printed in
        // every case, showing "[]" or "[null]" when nothing was found.
        if (privilege != null && privilege.length() > 0) {
            System.out.println("get Privilege successful！");
        }
        System.out.println("The Privilege is[" + privilege + "]");
    }

    /**
     * One argument runs the console test with the codes from JMConfig. Three or more use args[1]
     * and args[2] as the codes. With exactly two, the second is ignored. System.exit after the
     * console test keeps the GUI from starting. With no arguments the GUI opens, and a failure to
     * set the look and feel is only printed.
     */
    public static void main(String[] args) {
        System.out.println("you can give me certfile parameter to run in Console mode.\r\n" +
                "or give three parameters certfile appCode localCode also run Console mode\r\n" +
                "give no parameter will run in GUI mode.");

        if (args.length >= 1) {
            String certFileName = args[0];
            String appCode = JMConfig.getInstance().findByName("AppCode");
            String localCode = JMConfig.getInstance().findByName("LocalCode");

            if (args.length >= 3) {
                appCode = args[1];
                localCode = args[2];
            }
            System.out.println("Use cert[" + certFileName + "] to test...");
            System.out.println("appCode is [" + appCode + "],localCode is[" + localCode + "]");

            doConsoleTest(certFileName, appCode, localCode);

            System.exit(0);
        }

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ConfigKit ck = new ConfigKit();
        ck.initUI();
        ck.showUI(ck);
    }
}
