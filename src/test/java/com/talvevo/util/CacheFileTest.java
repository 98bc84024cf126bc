/*
 * Builds the cache file from the directory once with CacheFileBuilder, then reads it directly,
 * exports it with CacheFileViewer and finally starts DataKeeper from it with the directory shut
 * down.
 */
package com.talvevo.util;

import static org.junit.Assert.*;

import com.talvevo.certverify.DataKeeper;
import com.talvevo.certverify.DataObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandIn;
import standin.TestHome;

/** builder, viewer and DataKeeper's start from the file, in this order, in one JVM */
public class CacheFileTest {
    static StandIn standIn;

    @BeforeClass
    public static void buildTheFile() throws Exception {
        standIn = TestHome.start();
        CacheFileBuilder.main(new String[] {"127.0.0.1", "1389"});
    }

    @Test
    public void builderWritesRootAndChildCAWithItsCrl() throws Exception {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(TestHome.file("cacheFile")));
        // The file holds one serialized Map keyed by CA subject DN, with DataObject values.
        Map cache = (Map) in.readObject();
        in.close();
        // There are two entries: the child CA, whose CRL has one revoked certificate, and the root
        // CA, which has no CRL.
        assertEquals(2, cache.size());
        DataObject child = (DataObject) cache.get(StandIn.CHILD_CA_DN);
        assertEquals(1, child.getCrl().getRevokedCertificates().size());
        assertNull(((DataObject) cache.get("CN=RootCA, O=GA, C=CN")).getCrl());
    }

    @Test
    public void viewerWritesTheCertificatesAndCrlsAndReportsABadFile() throws Exception {
        CacheFileViewer.main(new String[] {TestHome.file("cacheFile").getPath()});
        // The viewer writes each certificate to cas and each CRL to crls in the working directory,
        // named by subject DN, and these deletes both check and clean up those files.
        File cer = new File("cas", StandIn.CHILD_CA_DN + ".cer");
        File crl = new File("crls", StandIn.CHILD_CA_DN + ".crl");
        assertTrue(cer.delete());
        assertTrue(crl.delete());
        assertTrue(new File("cas", "CN=RootCA, O=GA, C=CN.cer").delete());
        // The folders are removed after their files because File.delete fails on a non-empty
        // folder.
        new File("cas").delete();
        new File("crls").delete();

        // the viewer configures log4j anew: its console appender writes to the System.out of then
        String log = TestHome.printed(new TestHome.Run() {
            public void run() {
                CacheFileViewer.main(new String[] {"target/no-such-cacheFile"});
            }
        });
        assertTrue(log, log.indexOf("读取本地缓存文件出错") != -1);
        // A failed read must create no output folders.
        assertFalse(new File("cas").exists());
    }

    @Test
    public void dataKeeperStartsFromTheFileWithoutTheDirectory() throws Exception {
        // With the directory down, the keeper can only take these maps from the file built above.
        standIn.directory.shutDown(true);
        DataKeeper dk = DataKeeper.getInstance("127.0.0.1", "1389", "127.0.0.1", "1389", "13000", "420000");
        assertTrue(dk.getCertMap().containsKey(StandIn.CHILD_CA_DN));
        assertTrue(dk.getCRLMap().containsKey(StandIn.CHILD_CA_DN));
    }
}
