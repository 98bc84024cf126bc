/*
 * Checked exception raised when a privilege or permission check fails.
 */
package com.talvevo.exception;

/**
 * 权限验证失败,类内部异常描述
 */
public class GAPrivilegeExcepion extends Exception{
	
	public GAPrivilegeExcepion(){
		super();
	}
	
	public GAPrivilegeExcepion(String msg){
		super(msg);
	}

}
