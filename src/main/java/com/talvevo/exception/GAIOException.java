/*
 * Checked exception wrapping IO failures, with an optional detail message.
 */
package com.talvevo.exception;

/**
 * IO操作异常信息,规范异常描述
 */
public class GAIOException extends Exception{

	public GAIOException(){
		super();
	}
	
	public GAIOException(String msg){
		super(msg);
	}
}
