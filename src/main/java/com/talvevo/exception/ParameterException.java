/*
 * Checked exception raised when validating a parameter fails, optional message.
 */
package com.talvevo.exception;

/**
 * 校验参数过程出错,类声明中定制的异常描述
 */
public class ParameterException extends Exception{
	
	public ParameterException(){
		super();
	}
	
	public ParameterException(String Msg){
		super(Msg);
	}

}
