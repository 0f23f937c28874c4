/*
 * Reflection helpers built on JavaBeans introspection. getWriteMethods maps writable properties to
 * their setters, and setProperties uses that map to push string values from a Properties object
 * into a bean. readBean prints a class's methods and properties to standard output, then creates
 * an instance and prints the result of one chosen method, looked up through findMethod.
 */
package com.velberen.util;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class BeanUtils
{
	// Hashtable of "setProperty" methods, keyed by the
    // method name without "set" and with the following
    // character lowercased.
	public static Hashtable getWriteMethods(Object bean)
		throws Exception
	{
		
	   	Hashtable methods = new Hashtable();
			
		BeanInfo info = Introspector.getBeanInfo(bean.getClass());

		PropertyDescriptor properties[] =    
	 		info.getPropertyDescriptors();
	 	for ( int i=0; i<properties.length; i++ )
	 	{
	 		PropertyDescriptor property = properties[i];
	 		Method writeMethod = property.getWriteMethod();
	 		if ( writeMethod != null ) 
	 		{
	 			String methodName = writeMethod.getName();
	 			// For example setMaxSize becomes the key maxSize; a write method not starting with
	 			// "set" is stored under its full name.
	 			if (methodName.startsWith("set")) {
	 				String startChar = methodName.substring(3, 4);
	 				startChar = startChar.toLowerCase();
	 				methodName = startChar + methodName.substring(4, 
	 					methodName.length());
	 			}
		 		methods.put(methodName, writeMethod);
	 		}
	 	} 							
		
		return methods;
		
	}
	
	/**
	 * Pads msg with spaces up to len characters; a longer msg is printed whole, never cut.
	 */
	private static void put(String msg, int len)
	{
		System.out.print(msg);
		for ( int i = msg.length(); i<len ; i++) {
			System.out.print(" ");
		}
	}
	
	private static void putln(String msg)
	{
		// Passing the message's own length means no padding is ever added.
		put(msg, msg.length());
		System.out.println("");
	}
	
	/**
	 * Matches on the name alone, ignoring parameter types, so with overloads the result is
	 * whichever one getMethods lists first; inherited public methods are included.
	 */
	public static Method findMethod(Class clazz, String name)
	{
		try
		{
			Method methods[] = clazz.getMethods();
			for ( int i=0;i<methods.length ;i++ )
			{
				Method m = methods[i];
				if ( m.getName().equals(name)) {
					return m;		
				}
			}
			// Error is not an Exception, so this one passes the catch below unchanged; the catch
			// only wraps exceptions raised by getMethods.
			throw new Error("method " + name + " not found");
		}
		catch ( Exception e )
		{
			throw new Error("findMethod caught : " + e);
		}
	}

	public static void readBean(Class clazz) 
	{
		try
		{
			BeanInfo info = Introspector.getBeanInfo(clazz);
		
			putln("CLASS: " + clazz.getName() );
			MethodDescriptor methods[] = info.getMethodDescriptors();
			String displayMethod = null;
			putln("\nMethods:"); 
			for ( int i=0; i<methods.length; i++ ) {
				MethodDescriptor m = methods[i];
				// Tests the full signature text, not just the method name, and keeps the last
				// match.
				if (m.getMethod().toString().indexOf("Display")!=-1) {
					displayMethod = m.getMethod().getName();	
				}
				put(" ",1);
				putln(m.getMethod().getName());
			} 
			putln("");
	
			PropertyDescriptor properties[] = info.getPropertyDescriptors();
			putln("\nProperties:");
			for ( int i=0; i<properties.length; i++ ) {
				PropertyDescriptor property = properties[i];
				put(" ",1);
				Method acc = property.getReadMethod();
				Method mut = property.getWriteMethod();
				String name = property.getName();
				putln(	name + " " +
						(acc==null?"na":acc.getName()) + "/" +
						(mut==null?"na":mut.getName()) );
			} 						
			putln("");		
			
			// If no signature contained "Display", displayMethod is null, findMethod throws an
			// Error, and because the catch takes only Exception it escapes this method.
			putln("Executing " + displayMethod + "...");
			Object bean = clazz.newInstance();
			Method m = findMethod(clazz,displayMethod);
			// A null argument array means a call with no arguments; a non-String result fails the
			// cast and is printed by the catch.
			String ret = (String)m.invoke(bean,null);
			putln(ret);
			
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		
	}

			
	public static void setProperties(Object bean, Properties props)
		throws Exception
	{
		Hashtable writeMethods = getWriteMethods(bean);
		Enumeration enm = props.propertyNames();
	    while (enm.hasMoreElements()) {
	        String name = (String)enm.nextElement();
	        // The name is trimmed only for this lookup, and names with no setter are skipped; the
	        // value is passed as a String, so a setter taking another type makes invoke throw, and
	        // that propagates to the caller.
	        Method writeMethod = (Method)writeMethods.get(name.trim());
	        if (writeMethod!=null) {
	        
	        	String value = props.getProperty(name);
	        	Object args[] = new Object[] {value};
	        
	    		writeMethod.invoke(bean,args);
	    	}
	    }    
	    
    }
		
}
