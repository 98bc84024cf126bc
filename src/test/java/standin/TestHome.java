package standin;

import com.talvevo.util.PKIKit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;

/**
 * Starts the stand-in once in the test's JVM and points java.home at the folder it prepares; call
 * before any class of the project that reads java.home is loaded.
 */
public class TestHome {
    static StandIn standIn;

    public static synchronized StandIn start() throws Exception {
        if (standIn == null) {
            File home = new File("target/home");
            standIn = new StandIn(new File("conf/pmiToolkits.ini"), home);
            standIn.start();
            System.setProperty("java.home", home.getAbsolutePath());
        }
        return standIn;
    }

    public static File file(String name) {
        return new File(standIn.home, name);
    }

    public static X509Certificate cert(String user) {
        return PKIKit.getX509Cert(file(user + ".cer").getPath());
    }

    /** privilege codes in a fixed order, so that the directory's order does not matter */
    public static String sorted(String privileges) {
        if (privileges == null) return null;
        String[] codes = privileges.split(":");
        Arrays.sort(codes);
        return String.join(":", codes);
    }

    /**
     * a self-signed certificate; the RDNs are encoded in the order given, so Java prints them
     * reversed; ext holds the values of the extensions 1.2.86.53525105.0.1, .0.2, ...
     */
    public static X509Certificate selfSigned(String subject, String[] ext) throws Exception {
        KeyPair kp = StandIn.newKeys();
        X500Name name = new X500Name(subject);
        return PKIKit.getX509Cert(StandIn.cert(name, kp.getPrivate(), name, kp, false, ext));
    }

    /** a self-signed certificate without extensions, valid for a day from notBefore */
    public static X509Certificate issuedOn(String subject, Date notBefore) throws Exception {
        KeyPair kp = StandIn.newKeys();
        X500Name name = new X500Name(subject);
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
            BigInteger.ONE, notBefore, new Date(notBefore.getTime() + 86400000L), name, kp.getPublic())
            .build(StandIn.signer(kp.getPrivate())));
    }

    public interface Run {
        void run() throws Exception;
    }

    /** what run prints on System.out */
    public static String printed(Run run) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }
}
