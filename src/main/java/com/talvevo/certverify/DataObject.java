/*
 * Holds an optional certificate and an optional CRL and serializes them by hand as length-prefixed
 * encoded bytes, which are decoded back through PKIKit on read.
 */
package com.talvevo.certverify;

import com.talvevo.util.PKIKit;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

public class DataObject implements Serializable 
{
	private static final long serialVersionUID = -2000022320500225L;
	private X509Certificate cert =null;
	private X509CRL crl = null;
	
	public X509Certificate getCert() {
		return cert;
	}
	public void setCert(X509Certificate certCode) {
		this.cert = certCode;
	}
	
	public X509CRL getCrl() {
		return crl;
	}
	public void setCrl(X509CRL crl) {
		this.crl = crl;
	}
	
    /**
     * Writes two records in a fixed order, certificate then CRL, each as an int length followed by
     * that many bytes, where length 0 means absent; readObject must read them in the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException 
    {
    	if(cert != null)
    	{
		    try
		    {
		    	byte[] buf = cert.getEncoded();
		    	out.writeInt(buf.length);
		    	out.write(buf, 0, buf.length);
		    }
		    catch(Exception e)
		    {
		    	e.printStackTrace();
		    	// Encoding fails before any bytes are written, so writing 0 keeps the stream
		    	// aligned and the field reads back as null.
		    	out.writeInt(0);
		    }
    	}
    	else
    		out.writeInt(0);
    	
    	if(crl != null)
    	{
    		try
    		{
		    	byte[] buf = crl.getEncoded();
		    	out.writeInt(buf.length);
		    	out.write(buf, 0, buf.length);
    		}
		    catch(Exception e)
		    {
		    	e.printStackTrace();
		    	out.writeInt(0);
		    }
    	}
    	else
    		out.writeInt(0);
    }
    
    private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException 
    {
        // A length of 0 restores the field as null; otherwise exactly len bytes are read, e.g. a
        // 900-byte certificate takes 4 length bytes plus 900 data bytes.
        int len = in.readInt();
        if(len != 0)
        {
        	byte[] buf = new byte[len];
        	in.readFully(buf, 0, len);
        	cert = PKIKit.getX509Cert(buf);
        }        
        else cert = null;
        
        len = in.readInt();
        if(len != 0)
        {
        	byte[] buf = new byte[len];
        	in.readFully(buf, 0, len);
        	crl = PKIKit.getX509CRL(buf);
        }        
        else crl = null;
    }	
}
