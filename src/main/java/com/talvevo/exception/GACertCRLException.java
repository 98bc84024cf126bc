/*
 * Checked exception raised when fetching a certificate CRL fails.
 */
package com.talvevo.exception;

/**
 * 取证书CRL失败,规范类运行错误描述
 */
public class GACertCRLException extends Exception {
	
	public GACertCRLException(){
		super();
	}

	public GACertCRLException(String msg){
		super(msg);
	}
	
}
