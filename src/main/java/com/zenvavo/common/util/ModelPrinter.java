package com.zenvavo.common.util;

import com.google.common.base.Preconditions;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper to print objects
 * 
 */
public class ModelPrinter {
	
	/**
	 * Print the content of an object in the log style
	 * 
	 *  EXAMPLE
	 *  ModelPrinter.printCompleteObject(object)
	 *  
	 *  *** Log info ***
	 *  Object [param1=[1, 2], param2=text]
	 * @param object Object to print content
	 * @return String formated like in the example above
	 */
	public static String printCompleteObject(Object object) {
		return printLimitedObject(object, new String[0], null);
	}
	
	/**
	 * Print the content of an object in the log style
	 * 
	 *  EXAMPLE
	 *  ModelPrinter.printCompleteObjectWithSuperclass(object, "Object")
	 *  
	 *  *** Log info ***
	 *  Object [param1=[1, 2], param2=text]
	 * @param object Object to print content
	 * @param classNameBoundary Enable reflection of the superclass, which will stop on the class with a matching name
	 * @return String formated like in the example above
	 */
	public static String printCompleteObjectWithSuperclass(Object object, String classNameBoundary) {
		return printLimitedObject(object, new String[0], classNameBoundary);
	}
	
	/**
	 * Print the content of an object in the log style
	 * 
	 *  EXAMPLE
	 *  ModelPrinter.printLimitedObject(object, new String[]{"param2"}, null)
	 *  
	 *  *** Log info ***
	 *  Object [param1=[1, 2]]
	 *  
	 * @param object Object to print content
	 * @param exclude String array of elements which should be excluded
	 * @param classNameBoundary Enable reflection of the superclass, which will stop on the class with a matching name
	 * @return String formated like in the example above
	 */
	public static String printLimitedObject(Object object, String[] exclude, String classNameBoundary) {
		try {
			List<String> excludeList = null;
			if(exclude == null) excludeList = new ArrayList<String>();
			else excludeList = Arrays.asList(exclude);
			List<String> parameter = new ArrayList<String>();
			List<Object> values = new ArrayList<Object>();
			Field fields[];
			
			Class<?> c = object.getClass();
		    String cname = c.getSimpleName();
		    
		    do {
		    	fields = c.getDeclaredFields();
				extractFields(object, excludeList, fields, parameter, values);
				if(classNameBoundary == null) break;
				else if(c.getSimpleName().equals(classNameBoundary)) break;
				c = c.getSuperclass();
		    } while(c != null);
		    
			return printCustomObject(cname, parameter.toArray(new String[parameter.size()]), values.toArray(new Object[values.size()]));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return "";
	}

	private static void extractFields(Object object, List<String> excludeList,
			Field fields[], List<String> parameter, List<Object> values) throws IllegalAccessException {
		for(int i = 0; i < fields.length; i++) {
			fields[i].setAccessible(true);
			int mod = fields[i].getModifiers();
			
			if(excludeList.contains(fields[i].getName()) || Modifier.isStatic(mod)) continue;
			parameter.add(fields[i].getName());
			Object obj = null;
			obj = fields[i].get(object);					
			values.add(obj);
		}
	}
	
	/**
	 * Print an object based on an array of parameter names and an array of values.
	 * Both arrays have to be the same size and matching.
	 * 
	 *  EXAMPLE
	 *  ModelPrinter.printCustomObject("Object", new String[]{"param1","param2"}, new Object[]{new int[]{1,2}, "text"})
	 *  
	 *  *** Log info ***
	 *  Object [param1=[1, 2], param2=text]
	 *  
	 * @param objectName Name for the object
	 * @param parameter String array of the given parameter
	 * @param values Object array of the corresponding values
	 * @return String formated like in the example above
	 */
	public static String printCustomObject(String objectName, String parameter[], Object values[]) {
		Preconditions.checkArgument(parameter.length == values.length);
		
		StringBuilder sb = new StringBuilder();
		sb.append(objectName);
		sb.append(" [");
		for(int i = 0; i < parameter.length; i++) {
			sb.append(printSingleParameter(parameter[i], values[i]));
			if(i+1 < parameter.length) sb.append(", ");
		}
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Print a single parameter for a class description.
	 * 
	 *  EXAMPLE
	 *  printSingleParameter("a_value", 10)
	 * @param parameter Name of the parameter
	 * @param value Value of the corresponding parameter
	 * @return Returns parameter=value string
	 */
	private static String printSingleParameter(String parameter, Object value) {
		return parameter + "=" + (value == null? "null" : value.toString());
	}
}
