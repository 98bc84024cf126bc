/*
 * Decodes X.509 certificates and CRLs from a file or from byte arrays with the JDK
 * CertificateFactory, returning null when decoding fails. Each static method creates its own
 * factory, so none of them uses the singleton instance or its certFactory field.
 */
package com.talvevo.util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * 该类的方法直接在内存中对公钥证书和CRL文件进行解码转换，同时直接返回。
 */
public class PKIKit {
	private static PKIKit instance = null;
	/**
	 * Stays null if the provider has no X.509 support, because the constructor ignores the
	 * exception.
	 */
	private CertificateFactory certFactory = null;

	private PKIKit() {
		try {
            certFactory = CertificateFactory.getInstance("X.509");
          } catch (CertificateException ce) {}
	}

	/**
	 * Creates the single instance lazily on first call.
	 */
	public static PKIKit getInstance() {
		if (instance == null) {
			instance = new PKIKit();
		}
		return instance;
	}
	/**
	 * 从文件读取公钥证书。
	 * 
	 * @param certFile
	 *            String 公钥证书文件路径。
	 * @return X509Certificate 返回公钥证书，失败时返回null
	 */

	public static X509Certificate getX509Cert(String certFile) {
	    // The stream is closed only on success; any failure prints the stack trace and returns
	    // null.
	    X509Certificate certObj=null;
        InputStream is = null;
        try {
            is = new FileInputStream(certFile);
            CertificateFactory cf=CertificateFactory.getInstance("X.509");
            certObj=(X509Certificate) cf.generateCertificate(is);
            is.close();
            return certObj;
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
	}

	/**
	 * Expects one encoded certificate in certCode and parses it in memory, with no file access.
	 */
	public static X509Certificate getX509Cert(byte[] certCode) {
	    X509Certificate certObj=null;
        ByteArrayInputStream bais = null;        
        try {                    
            bais = new ByteArrayInputStream(certCode);
            CertificateFactory cf=CertificateFactory.getInstance("X.509");
            certObj=(X509Certificate) cf.generateCertificate(bais);  
            bais.close();
            return certObj;
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
	}
	
	/**
	 * Parses an encoded CRL from memory; failures print the stack trace and yield null.
	 */
	public static X509CRL getX509CRL(byte[] crlCode){
	    X509CRL tempCRL=null;
	    try{
	        CertificateFactory certFactory=CertificateFactory.getInstance("X.509");
	        ByteArrayInputStream bais=new ByteArrayInputStream(crlCode);
	        tempCRL=(X509CRL)certFactory.generateCRL(bais);
	        bais.close();
	    }catch(Exception ex){
	        ex.printStackTrace();
	        tempCRL=null;
	    }
	    return tempCRL;
	}
}
