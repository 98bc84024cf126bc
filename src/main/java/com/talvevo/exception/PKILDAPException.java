/*
 * LDAPException subtype for PKI directory errors, caught by LDAPException handlers.
 */
package com.talvevo.exception;

public class PKILDAPException extends LDAPException {
	public PKILDAPException(){
		super();
	}
	public PKILDAPException(String Msg){
		super(Msg);
	}
}
