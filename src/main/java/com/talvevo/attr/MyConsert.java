package com.talvevo.attr;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 按指定字符集对审计信息做URL表单编码
 */
public class MyConsert
{
    public static String encode(String text, String charset) throws UnsupportedEncodingException
    {
        return URLEncoder.encode(text, charset);
    }
}
