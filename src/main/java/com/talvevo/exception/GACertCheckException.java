/*
 * Checked exception raised when certificate verification fails, optional detail message.
 */
package com.talvevo.exception;

/**
 * 验证证书出错,规范运行错误描述
 */
public class GACertCheckException extends Exception{
	
	public GACertCheckException(){
		super();
	}

	public GACertCheckException(String Msg){
		super(Msg);
	}
	
}
