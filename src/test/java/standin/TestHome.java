package standin;

import com.talvevo.util.PKIKit;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Arrays;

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
}
