/*
 * Builds a small test PKI and directory and an audit listener on the local host. The steps in
 * start() must run in their fixed order: makePKI creates the root and child CA keys and names.
 * prepareHome then writes CA.cer and the user certificate files and records the serials of zhang,
 * li and wang. startDirectory opens the LDAP listener, and fillDirectory uses those serials for
 * the CRL entry and the attribute-certificate holders. The static serial counter is seeded from
 * the clock and numbers every certificate and attribute certificate made. Ports and names come
 * from the settings keys PMIPort, AuditPort, AppCode and LocalCode. The UDP thread and the HTTP
 * handler both append records to auditLog under this object's monitor, and waitAudit checks it
 * after each wake-up.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.RoleSyntax;
import org.bouncycastle.asn1.x509.X509AttributeIdentifiers;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the outside systems the middleware talks to: it plays the CA (root CA, child CA
 * HBCA with its CRL, user certificates) and the PMI system (role rules, group and personal
 * attribute certificates, PMS 3.0 resource privileges), serves them from an in-memory LDAP
 * directory (UnboundID) on 127.0.0.1, and plays the audit server (prints each UDP or HTTP audit
 * record). It also prepares the java.home folder (target/home) the programs read their files from.
 * Everything is made anew at each start, valid from now.
 *
 * Users (certificate files in target/home): zhang.cer (valid, with a personal AC), li.cer (valid,
 * no personal AC), wang.cer (revoked by the CRL), stranger.cer (issued by an unknown CA),
 * forged.cer (names HBCA as issuer but is signed by another key).
 */
public class StandIn {
    public static final String RULES_HOLDER = "13579BDF02468ACE13579BDF02468ACE000";
    public static final String CHILD_CA_DN = "CN=HBCA, L=00, L=00, ST=42, C=CN";

    /** role rules of the application: every user of unit ST=42 with police type 05 is C01 */
    public static final String RULES = "<RoleRules><RoleSet>"
        + "<GlobalRoleSet><Role Code=\"21110000\" Name=\"province\" Operater=\"AND\">"
        + "<Province Operater=\"EQ\">42</Province></Role></GlobalRoleSet>"
        + "<CustomRoleSet><Role Code=\"C01\" Name=\"checker\" Operater=\"AND\">"
        + "<Province Operater=\"EQ\">42</Province><PoliceType Operater=\"EQ\">05</PoliceType></Role>"
        + "<Role Code=\"C02\" Name=\"leader\" Operater=\"AND\">"
        + "<Position Operater=\"EQ\">0009</Position></Role></CustomRoleSet>"
        + "</RoleSet></RoleRules>";

    public final Properties settings = new Properties();
    public final File home;
    public InMemoryDirectoryServer directory;
    public BigInteger zhangSerial, liSerial, wangSerial;

    private KeyPair rootKeys, caKeys;
    private X500Name rootName, caName;
    private static long serial = System.currentTimeMillis();
    /** the four police extensions of the users: position level, station, police type, position */
    static final String[] USER_EXT = {"01", "0002", "05", "0001"};
    private DatagramSocket udp;
    private HttpServer http;

    public StandIn(File settingsFile, File home) throws Exception {
        InputStream is = new FileInputStream(settingsFile);
        settings.load(is);
        is.close();
        this.home = home;
    }

    public static void main(String[] args) throws Exception {
        StandIn s = new StandIn(new File(args.length > 0 ? args[0] : "conf/pmiToolkits.ini"),
            new File(args.length > 1 ? args[1] : "target/home"));
        s.start();
        System.out.println("stand-in ready: LDAP on 127.0.0.1:" + s.settings.getProperty("PMIPort")
            + ", audit on 127.0.0.1:" + s.settings.getProperty("AuditPort") + " (UDP and HTTP), java.home "
            + s.home.getPath());
    }

    public void start() throws Exception {
        makePKI();
        prepareHome();
        startDirectory();
        fillDirectory();
        startAudit();
    }

    public void stop() {
        if (directory != null) directory.shutDown(true);
        if (udp != null) udp.close();
        if (http != null) http.stop(0);
    }

    // ---- CA ----

    private void makePKI() throws Exception {
        rootKeys = newKeys();
        caKeys = newKeys();
        rootName = new X500Name("C=CN,O=GA,CN=RootCA");
        caName = new X500Name("C=CN,ST=42,L=00,L=00,CN=HBCA");
    }

    static KeyPair newKeys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }

    static byte[] cert(X500Name issuer, PrivateKey issuerKey, X500Name subject, KeyPair keys, boolean ca,
                        String[] extValues) throws Exception {
        Date now = new Date();
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(issuer, BigInteger.valueOf(serial++),
            new Date(now.getTime() - 60000L), new Date(now.getTime() + 365L * 86400000L), subject,
            org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        if (ca) b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        for (int i = 0; extValues != null && i < extValues.length; i++) {
            b.addExtension(new ASN1ObjectIdentifier("1.2.86.53525105.0." + (i + 1)), false,
                extValues[i].getBytes("UTF-8"));
        }
        return b.build(signer(issuerKey)).getEncoded();
    }

    /** a police DN: CN=name id, OU, OU, O, L (county), L (city), ST, C */
    static X500Name policeName(String name, String id) {
        return new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "CN").addRDN(BCStyle.ST, "42")
            .addRDN(BCStyle.L, "01").addRDN(BCStyle.L, "02").addRDN(BCStyle.O, "03")
            .addRDN(BCStyle.OU, "04").addRDN(BCStyle.OU, "05").addRDN(BCStyle.CN, name + " " + id).build();
    }

    private byte[] user(String file, String name, String id) throws Exception {
        byte[] der = cert(caName, caKeys.getPrivate(), policeName(name, id), newKeys(), false,
            USER_EXT);
        Files.write(new File(home, file).toPath(), der);
        return der;
    }

    /** the child CA's CRL, revoking wang, with the given next update */
    public byte[] crl(Date nextUpdate) throws Exception {
        X509v2CRLBuilder b = new X509v2CRLBuilder(caName, new Date(System.currentTimeMillis() - 60000L));
        b.setNextUpdate(nextUpdate);
        b.addCRLEntry(wangSerial, new Date(System.currentTimeMillis() - 60000L), CRLReason.keyCompromise);
        return b.build(signer(caKeys.getPrivate())).getEncoded();
    }

    // ---- java.home ----

    private void prepareHome() throws Exception {
        home.mkdirs();
        Path realHome = Paths.get(System.getProperty("java.home")).toRealPath();
        String[] links = {"conf", "lib"};
        for (int i = 0; i < links.length; i++) {
            Path link = home.toPath().resolve(links[i]);
            if (!Files.exists(link) && !realHome.equals(home.toPath().toRealPath()))
                Files.createSymbolicLink(link, realHome.resolve(links[i]));
        }
        File conf = new File("conf");
        Files.copy(new File(conf, "pmiToolkits.ini").toPath(), new File(home, "pmiToolkits.ini").toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File(conf, "log4j.config").toPath(), new File(home, "log4j.config").toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        new File(home, "cacheFile").delete();
        Files.write(new File(home, "CA.cer").toPath(),
            cert(rootName, rootKeys.getPrivate(), rootName, rootKeys, true, null));
        zhangSerial = new X509CertificateHolder(user("zhang.cer", "张三", "420101197001010011")).getSerialNumber();
        liSerial = new X509CertificateHolder(user("li.cer", "李四", "420101197001010022")).getSerialNumber();
        wangSerial = new X509CertificateHolder(user("wang.cer", "王五", "420101197001010033")).getSerialNumber();
        KeyPair other = newKeys();
        X500Name otherCA = new X500Name("C=CN,ST=99,CN=OtherCA");
        Files.write(new File(home, "stranger.cer").toPath(), cert(otherCA, other.getPrivate(),
            policeName("赵六", "420101197001010044"), newKeys(), false, USER_EXT));
        Files.write(new File(home, "forged.cer").toPath(), cert(caName, other.getPrivate(),
            policeName("钱七", "420101197001010055"), newKeys(), false, USER_EXT));
    }

    // ---- directory (PKI and PMI) ----

    private void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("c=cn");
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getByName("127.0.0.1"), Integer.parseInt(settings.getProperty("PMIPort")), null));
        directory = new InMemoryDirectoryServer(config);
        directory.startListening();
    }

    private void fillDirectory() throws Exception {
        directory.add(new Entry("c=cn", new Attribute("objectClass", "country"), new Attribute("c", "cn")));
        directory.add(new Entry("st=42,c=cn", new Attribute("objectClass", "locality")));
        directory.add(new Entry("l=00,st=42,c=cn", new Attribute("objectClass", "locality")));
        directory.add(new Entry("l=00,l=00,st=42,c=cn", new Attribute("objectClass", "locality")));
        directory.add(new Entry("cn=HBCA,l=00,l=00,st=42,c=cn", new Attribute("objectClass", "jitca"),
            new Attribute("jitcertpos", "0"), new Attribute("cACertificate;binary",
            cert(rootName, rootKeys.getPrivate(), caName, caKeys, true, null))));
        publishCrl(new Date(System.currentTimeMillis() + 86400000L));

        // PMI: ACs of the application, below CN=<AppCode><LocalCode>,<BaseDN>
        String app = "cn=" + settings.getProperty("AppCode") + settings.getProperty("LocalCode") + ",c=cn";
        directory.add(new Entry(app, new Attribute("objectClass", "organizationalUnit")));
        addAC(app, "rules", RULES_HOLDER, null, new String[] {RULES});
        addAC(app, "group-C01", "C01", null, new String[] {"1001", "1002"});
        addAC(app, "group-C02", "C02", null, new String[] {"1009"});
        addAC(app, "person-zhang", zhangSerial.toString(16), "CN=张三", new String[] {"2001"});

        // PMS 3.0: below CN=<AppCode>,<BaseDN>
        String app3 = "cn=" + settings.getProperty("AppCode") + ",c=cn";
        directory.add(new Entry(app3, new Attribute("objectClass", "organizationalUnit")));
        addAC(app3, "ac-zhang", zhangSerial.toString(16), "CN=张三", new String[] {"roleA", "roleB"});
        addRes(app3, "res-roleA", "roleA", "res1", "roleA|read,write");
        addRes(app3, "res-roleB", "roleB", "res2", "roleB|view");
        addRes(app3, "res-zhang", zhangSerial.toString(16), "res3", zhangSerial.toString(16) + "|print");
    }

    /** replaces the child CA's CRL entry */
    public void publishCrl(Date nextUpdate) throws Exception {
        String dn = "cn=crl,cn=HBCA,l=00,l=00,st=42,c=cn";
        if (directory.getEntry(dn) != null) directory.delete(dn);
        directory.add(new Entry(dn, new Attribute("objectClass", "cRLDistributionPoint"),
            new Attribute("certificateRevocationList;binary", crl(nextUpdate))));
    }

    private void addAC(String parent, String cn, String holder, String holderDN, String[] roles)
        throws Exception {
        X509v2AttributeCertificateBuilder b = new X509v2AttributeCertificateBuilder(
            new AttributeCertificateHolder(new X500Name(holderDN == null ? "CN=" + holder : holderDN)),
            new AttributeCertificateIssuer(rootName), BigInteger.valueOf(serial++),
            new Date(System.currentTimeMillis() - 60000L), new Date(System.currentTimeMillis() + 365L * 86400000L));
        ASN1Encodable[] values = new ASN1Encodable[roles.length];
        for (int i = 0; i < roles.length; i++) {
            values[i] = new RoleSyntax(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, "PMI")),
                new GeneralName(GeneralName.uniformResourceIdentifier, roles[i]));
        }
        b.addAttribute(X509AttributeIdentifiers.id_at_role, values);
        Entry e = new Entry("cn=" + cn + "," + parent, new Attribute("objectClass", "x509AC"),
            new Attribute("attributeCertificateAttribute", b.build(signer(rootKeys.getPrivate())).getEncoded()),
            new Attribute("x509acHolderPKCSerialNumber", holder));
        if (holderDN != null) e.addAttribute("x509acHolderDN", holderDN);
        directory.add(e);
    }

    private void addRes(String parent, String entry, String cn, String resoid, String action) throws Exception {
        directory.add(new Entry("cn=" + entry + "," + parent, new Attribute("objectClass", "jitResource"),
            new Attribute("cn", cn), new Attribute("resoid", resoid), new Attribute("action", action)));
    }

    // ---- audit server ----

    private void startAudit() throws Exception {
        int port = Integer.parseInt(settings.getProperty("AuditPort"));
        InetAddress local = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(port, local);
        Thread t = new Thread() {
            public void run() {
                byte[] buf = new byte[8192];
                while (!udp.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        udp.receive(p);
                        audit("UDP", new String(p.getData(), 0, p.getLength(), "GBK"));
                    } catch (Exception e) {
                        if (!udp.isClosed()) e.printStackTrace();
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        http = HttpServer.create(new InetSocketAddress(local, port), 0);
        http.createContext("/mvcOpt/mvcOpt.do", new HttpHandler() {
            public void handle(HttpExchange ex) {
                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    InputStream in = ex.getRequestBody();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                    audit("HTTP " + ex.getRequestMethod(), java.net.URLDecoder.decode(body.toString("GBK"), "UTF-8"));
                    ex.sendResponseHeaders(200, -1);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ex.close();
                }
            }
        });
        http.start();
    }

    /** the audit records received so far, one a line, as "<method> <record>" */
    public final StringBuffer auditLog = new StringBuffer();

    private synchronized void audit(String method, String record) {
        auditLog.append(method).append(' ').append(record).append('\n');
        System.out.println("[audit " + method + "] " + record);
        notifyAll();
    }

    /** waits up to ms for an audit record containing text */
    public synchronized boolean waitAudit(String text, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (auditLog.indexOf(text) == -1 && System.currentTimeMillis() < end) wait(100);
        return auditLog.indexOf(text) != -1;
    }
}
