/*
 * Checked exception for signing errors, carrying an optional detail message.
 */
package com.talvevo.exception;

/**
 * 签名错误,规范类运行错误描述
 */
public class GACertSignException extends Exception{
	
	public GACertSignException(){
		super();
	}
	
	public GACertSignException(String msg){
		super(msg);
	}
	
}
