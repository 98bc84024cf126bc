/*
 * Holds one issuer certificate and one CRL, set through setters, and runs signature,
 * validity-period and revocation checks against them, turning platform exceptions into the
 * project's own exception types.
 */
package com.talvevo.certverify;

import com.talvevo.exception.GACertCRLException;
import com.talvevo.exception.GACertParseException;
import com.talvevo.exception.GACertSignException;
import com.talvevo.exception.GACertTimeException;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.log4j.Logger;

class Verifier
{
	private X509Certificate mxRootCert;
	
	private X509CRL mX509CRL;
	
	private Logger runningLogger = Logger.getLogger("runningLogger");

	public void setX509Crl(X509CRL crl)
	{
		this.mX509CRL = crl;
	}

	public void setX509Root(X509Certificate root)
	{
		this.mxRootCert = root;
	}

	/**
	 * A null date checks against the current time. Not-yet-valid maps to GACertParseException and
	 * expired to GACertTimeException, so callers can tell the two apart.
	 */
	public void timeLimitCheck(X509Certificate mX509Cert, Date xdate)
			throws GACertTimeException, GACertParseException
	{
		try
		{
			if (xdate == null)
			{
				mX509Cert.checkValidity();
			} else
			{
				mX509Cert.checkValidity(xdate);
			}
		} catch (CertificateNotYetValidException ex)
		{
			runningLogger.error("证书无效：" + ex.toString());
			throw new GACertParseException("证书无效");
		} catch (CertificateExpiredException ex)
		{
			throw new GACertTimeException("证书已经过期");
		}
	}

	/**
	 * Needs setX509Crl first. Any exception from the CRL lookup becomes GACertParseException, and
	 * a listed certificate becomes GACertCRLException.
	 */
	public void crlCheck(X509Certificate mX509Cert)
			throws GACertCRLException, GACertParseException
	{
		// The initial true is never used, because the value is either assigned or the method
		// throws.
		boolean revokeFlag = true;

		try
		{
			revokeFlag = this.mX509CRL.isRevoked(mX509Cert);
		} catch (Exception ex)
		{
			runningLogger.error("证书注销检测异常:" + ex.toString());
			throw new GACertParseException("证书注销检测异常");
		}
		if (revokeFlag)
		{
			throw new GACertCRLException("此证书已经被注销!");
		}
	}

	/**
	 * Needs setX509Root first; any verification failure, including an unsupported key or
	 * algorithm, becomes GACertSignException.
	 */
	public void signCheck(X509Certificate cert)
			throws GACertSignException
	{		
		try
		{
			
			cert.verify(this.mxRootCert.getPublicKey());
		} catch (Exception ex)
		{
			throw new GACertSignException("证书签名错误");

		}
	}

	/**
	 * Runs the same check without stored state and reports failure as false instead of throwing.
	 */
	public static boolean signCheck(X509Certificate cert, X509Certificate rootCert)
	{
		try
		{
			cert.verify(rootCert.getPublicKey());
			return true;
		} catch (Exception ex)
		{
			return false;
		}
	}
}
