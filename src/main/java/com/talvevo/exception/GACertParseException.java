/*
 * Checked exception raised when assembling a parsed result object fails.
 */
package com.talvevo.exception;

/**
 * 返回结果对象组装失败,规范类运行错误描述
 */
public class GACertParseException extends Exception{

	public GACertParseException(){
		super();
	}
	
	public GACertParseException(String msg){
		super(msg);
	}
	
}
