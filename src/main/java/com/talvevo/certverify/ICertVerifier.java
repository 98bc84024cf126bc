/*
 * Declares the single certificate check that callers run, taking the certificate and a mode string
 * and reporting any failure through exceptions.
 */
package com.talvevo.certverify;

import com.talvevo.exception.GACertCRLException;
import com.talvevo.exception.GACertParseException;
import com.talvevo.exception.GACertSignException;
import com.talvevo.exception.GACertTimeException;
import com.talvevo.exception.GAIOException;
import com.talvevo.exception.PKILDAPException;

import java.security.cert.X509Certificate;

public interface ICertVerifier
{
	/**
	 * CertVerifier treats the String as the mode and acts on "path" or "crl".
	 */
	void check(X509Certificate paramX509Certificate, String paramString)
			throws GACertCRLException, GACertSignException,
			GACertTimeException, PKILDAPException, GACertParseException,
			GAIOException;
}
