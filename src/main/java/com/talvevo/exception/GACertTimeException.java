/*
 * Checked exception raised when reading a certificate's validity period fails.
 */
package com.talvevo.exception;

/**
 * 取证书有效期出错,规范类运行错误描述
 */
public class GACertTimeException extends Exception{
	
	public GACertTimeException(){
		super();
	}
	
	public GACertTimeException(String Msg){
		super(Msg);
	}
	
}
