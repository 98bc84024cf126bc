/*
 * Checked exception for audit failures, with an optional detail message.
 */
package com.talvevo.exception;

/**
 * 审计类运行错误,规范运行错误描述
 */
public class GAAuditException extends Exception{
	public GAAuditException(){
		super();
	}
	public GAAuditException(String Msg){
		super(Msg);
	}
}
