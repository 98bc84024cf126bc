/*
 * LDAPException subtype for PMI directory errors, caught by LDAPException handlers.
 */
package com.talvevo.exception;

public class PMILDAPException extends LDAPException {
	public PMILDAPException(){
		super();
	}
	public PMILDAPException(String Msg){
		super(Msg);
	}
}
