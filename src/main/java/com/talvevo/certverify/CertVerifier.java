/*
 * Validates an X.509 certificate against issuer certificates and CRLs held in a shared DataKeeper
 * cache, looked up by distinguished name. The verifyFlag string picks the work: "path" checks the
 * signature and validity period against the issuer found by its DN, and "crl" checks revocation
 * against that issuer's CRL. Each call builds a fresh Verifier, loads it with the issuer
 * certificate or CRL, then runs its checks, and any failure comes out as one of the declared
 * exceptions. setDataKeeper has to run before any check.
 */
package com.talvevo.certverify;

import com.talvevo.exception.GACertCRLException;
import com.talvevo.exception.GACertParseException;
import com.talvevo.exception.GACertSignException;
import com.talvevo.exception.GACertTimeException;
import com.talvevo.exception.GAIOException;
import com.talvevo.exception.PKILDAPException;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

public class CertVerifier implements ICertVerifier {

  private static Logger runningLogger = Logger.getLogger("runningLogger");
  /**
   * Shared by every instance and null until setDataKeeper is called; check_old always reads it,
   * while check reads it only for "path" or "crl".
   */
  private static DataKeeper dataKeeper = null;


  /**
   * Replaces the static cache for all CertVerifier instances at once.
   */
  public static void setDataKeeper(DataKeeper dataKeeper) {
    CertVerifier.dataKeeper = dataKeeper;
  }



  /**
   * Both caches must be non-empty here, even though each mode uses only one of them. In "path"
   * mode the loop ends only by returning at a self-signed certificate or by throwing, so the CRL
   * step after the loop is reached in "crl" mode alone.
   */
  public void check_old(X509Certificate userCert, String verifyFlag)
      throws GACertCRLException, GACertSignException, GACertTimeException, PKILDAPException,
      GACertParseException, GAIOException {

    Map certMap = dataKeeper.getCertMap();
    if (certMap.isEmpty()) {
      String errInfo = "certMap is empty,cache data load faild!";
      runningLogger.error(errInfo);
      throw new GAIOException(errInfo);
    }

    Map crlMap = dataKeeper.getCRLMap();
    if (crlMap.isEmpty()) {
      String errInfo = "crlMap is empty,cache data load faild!";
      runningLogger.error(errInfo);
      throw new GAIOException(errInfo);
    }
    Verifier verify = new Verifier();
    X509Certificate rootCert = null;


    X509CRL crl = null;
    Object tmpObj = null;

    X509Certificate certToCheck = userCert;
    String certDN = null;
    String rootCertDN = null;
    // Walks up the issuer chain until a self-signed root is reached
    while (true) {
      certDN = certToCheck.getSubjectDN().getName();
      rootCertDN = certToCheck.getIssuerDN().getName();
      runningLogger.debug("正在校验证书:[" + certDN + "]");
      // Subject equal to issuer marks a self-signed root; after at least one step up, rootCert
      // already holds this same certificate, so signCheck verifies its self-signature.
      if (certDN.equals(rootCertDN)) {
        verify.setX509Root(rootCert);
        verify.signCheck(certToCheck);
        verify.timeLimitCheck(certToCheck, new Date());
        runningLogger.debug("已成功上溯校验到系统根证，校验完全通过.");
        return;
      }

      // Example: a user cert issued by CA1, and CA1 issued by Root. The first pass finds CA1 by DN
      // and verifies the user cert, the second moves to CA1, finds Root and verifies CA1, and the
      // third sees that Root is self-signed and returns.
      if ("path".equals(verifyFlag)) {
        tmpObj = certMap.get(rootCertDN);
        if (tmpObj != null && (tmpObj instanceof X509Certificate)) {
          rootCert = (X509Certificate) tmpObj;
        } else {
          String errInfo = "!!!未找到签发用户证书的根证[" + rootCertDN + "],证书链校验未通过！";
          runningLogger.error(errInfo);
          throw new GAIOException(errInfo);
        }
        verify.setX509Root(rootCert);
        verify.signCheck(certToCheck);
        verify.timeLimitCheck(certToCheck, new Date());
      }
      if ("crl".equals(verifyFlag)) {
        // The chain is not climbed in crl mode, so certToCheck is still userCert and rootCertDN is
        // its issuer DN for the lookup below.
        break;
      }
      // Move one level up: the issuer just used becomes the next certificate to check.
      certToCheck = rootCert;
    } // end while

    // The CRL is looked up under the issuer DN, not the certificate's own subject DN.
    tmpObj = crlMap.get(rootCertDN);
    if (tmpObj != null && (tmpObj instanceof X509CRL)) {
      crl = (X509CRL) tmpObj;
    } else {
      String errInfo = "!!!系统没有根证[" + rootCertDN + "]之CRL，不能进行CRL校验，不允许访问!";
      runningLogger.warn(errInfo);
      throw new GAIOException(errInfo);
    }
    verify.setX509Crl(crl);
    verify.crlCheck(certToCheck);
  }

  /**
   * Checks one level only, so the issuer is not itself verified up to a root. Each mode loads only
   * the cache it needs, which means an empty CRL cache does not block a "path" check. A flag other
   * than "path" or "crl" runs no checks and returns normally.
   */
  public void check(X509Certificate userCert, String verifyFlag)
      throws GACertCRLException, GACertSignException, GACertTimeException, PKILDAPException,
      GACertParseException, GAIOException {
    Verifier verify = new Verifier();
    Object tmpObj = null;
    String certDN = userCert.getSubjectDN().getName();
    String rootCertDN = userCert.getIssuerDN().getName();
    runningLogger.debug("正在校验证书:[" + certDN + "]...");

    if ("path".equals(verifyFlag)) {
      Map certMap = dataKeeper.getCertMap();
      if (certMap.isEmpty()) {
        String errInfo = "certMap is empty,cache data load faild!";
        runningLogger.error(errInfo);
        throw new GAIOException(errInfo);
      }
      X509Certificate rootCert = null;
      // The issuer must be stored under its exact DN string as an X509Certificate; a missing entry
      // or one of another type fails with GAIOException.
      tmpObj = certMap.get(rootCertDN);
      if (tmpObj != null && (tmpObj instanceof X509Certificate)) {
        rootCert = (X509Certificate) tmpObj;
      } else {
        String errInfo = "!!!未找到签发用户证书的根证[" + rootCertDN + "],证书链校验未通过！";
        runningLogger.error(errInfo);
        throw new GAIOException(errInfo);
      }
      verify.setX509Root(rootCert);
      // 验证是否被签名,检测签发者
      verify.signCheck(userCert);
      // 验证时间限制
      verify.timeLimitCheck(userCert, new Date());
      runningLogger.debug("证书[" + certDN + "]校验通过.");
    }
    if ("crl".equals(verifyFlag)) {
      Map crlMap = dataKeeper.getCRLMap();
      if (crlMap.isEmpty()) {
        String errInfo = "crlMap is empty,cache data load faild!";
        runningLogger.error(errInfo);
        throw new GAIOException(errInfo);
      }
      X509CRL crl = null;
      // Without a CRL for the issuer, the certificate is rejected rather than treated as
      // unrevoked.
      tmpObj = crlMap.get(rootCertDN);
      if (tmpObj != null && (tmpObj instanceof X509CRL)) {
        crl = (X509CRL) tmpObj;
      } else {
        String errInfo = "!!!系统没有根证[" + rootCertDN + "]之CRL，不能进行CRL校验，不允许访问!";
        runningLogger.warn(errInfo);
        throw new GAIOException(errInfo);
      }

      verify.setX509Crl(crl);

      verify.crlCheck(userCert);
      runningLogger.debug("证书[" + certDN + "]CRL校验通过.");
    }
  }

}
