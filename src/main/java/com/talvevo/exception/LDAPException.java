/*
 * Checked base exception for LDAP errors, extended by PKI and PMI variants.
 */
package com.talvevo.exception;

public class LDAPException extends Exception {
	public LDAPException(){
		super();
	}
	public LDAPException(String Msg){
		super(Msg);
	}
}
