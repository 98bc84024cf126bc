/*
 * Wraps JDOM parsing and writing. All three parse methods use a builder with external entity
 * loading turned off; on any error they print the stack trace and return null. Write methods
 * pretty-print, fall back to UTF-8 when the encoding is null, and turn an IOException into a
 * RuntimeException. main is a small demonstration of building, printing and loading elements.
 */
package com.talvevo.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * <dl>
 * 
 * <dt><b>Title:</b></dt>
 * 
 * <dd>JIT tool kit</dd>
 * 
 * <dt><b>Description:</b></dt>
 * 
 * <dd>simplify some operater so op to visit
 * </dd>
 * 
 * 
 * </dl>
 */

public class XMLKit {

	/** SAXBuilder that does not resolve external entities */
	private static SAXBuilder createBuilder() {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return builder;
	}

	public static Element getRootElement(File xmlFile){
		try {
			Document doc = createBuilder().build(xmlFile);
			// Detaching leaves the root without a parent, so it can later be wrapped in a new
			// Document, as writeElementToFile does.
			return doc.detachRootElement();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static Element getRootElement(InputStream inputStream){
		try {
			Document doc = createBuilder().build(inputStream);
			return doc.detachRootElement();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static void writeElementToFile(Element e,File fileObj,String enCode){
		try {
			FileOutputStream fow = new FileOutputStream(fileObj);
			try {
				XMLOutputter xo = new XMLOutputter(Format.getPrettyFormat()
						.setEncoding((enCode!=null?enCode:"UTF-8")));
				// A Document cannot take an element that already has a parent. Detaching after
				// output lets the same element, such as the servlet's result tree, be written
				// again.
				xo.output(new Document(e), fow);
				e.detach();
			} finally {
				// The stream is closed even when output fails; the failure then reaches the catch
				// below.
				fow.close();
			}
		}catch (IOException ex) {
			ex.printStackTrace();
			throw new RuntimeException("write [" + fileObj + "] failed: " + ex);
		}
	}

	public static void writeElementToFile(Element e,File fileObj) {
		writeElementToFile(e,fileObj,"UTF-8");
	}
	
	public static void writeElementToFile(Element e,String fileName) {
		writeElementToFile(e,new File(fileName));
	}
	
	public static void writeElementToFile(Element e,String fileName,String enCode){
		writeElementToFile(e,new File(fileName),enCode);
	}

	public static Element parseElement(String xmlCode) {
		
		Element e = null;
		try {
			 // Unlike getRootElement, the returned root stays attached to its parsed document.
			 e = createBuilder()
			 		.build(new StringReader(xmlCode))
					.getRootElement();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return e;
	}

	/**
	 * Output errors are only printed, so the caller may receive partial or empty text.
	 */
	public static String Element2Str(Element e, String enCode) {
		StringWriter sw = new StringWriter();
		try {
			XMLOutputter xo = new XMLOutputter(Format.getPrettyFormat()
					.setEncoding((enCode==null?"UTF-8":enCode)));
			xo.output(e, sw);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return sw.toString();
	}
	public static void main(String[] args) {
		Element node = new Element("Role");
		node.setAttribute("code", "");
		node.setAttribute("name", "");
		Element appCode = new Element("ApplicationCode");
		appCode.setAttribute("Operater", "");
		
		appCode.setText("ApplicationCodeValueAll");
		node.addContent(appCode);
		
		String str = Element2Str(node,"");
		
		System.out.println("str=\r\n" + str);
		
		Element root = getRootElement(
				new File("GARole.xml"));
		System.out.println(root.getName());
		root.setAttribute("checked", "");
		System.out.println(root.getAttributeValue("checked"));
	}
}
