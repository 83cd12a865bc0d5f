/*
 * Resolves ${...} placeholders in configuration strings against a Map. A value that is exactly one
 * placeholder returns the resolved object itself, or, for constant. and dbfunction. names, the
 * text after the first dot. Mixed text has each placeholder replaced by the resolved object's
 * toString, or removed when that is null. A dotted path takes its first segment from the map, then
 * walks each later segment by reflection: segments ending in ")" call that public method with
 * literal arguments, and others call the matching getter. Reflection failures surface as
 * BadConfigException.
 */
package com.lornelix.commons.reflect;

import com.lornelix.commons.BadConfigException;
import com.lornelix.commons.util.StringUtil;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Vector;

/**
 * 此类实现对激活实体的属性变量的替换
 */

public class VariableResolver {
	
	/**
	 * 把字符串中的${...}替换为Map中对应的参数值
	 * 
	 * @param sValue
	 *            String 格式如${ACTION}
	 * @param maps
	 *            Map
	 * @return Object
	 */
	public Object translateVariables(String sValue, Map maps) throws BadConfigException {
		int iBegin = -1; // 起始位置
		int iEnd = -1; // 结束位置
		String sVar = null;
		Object object;

		// 当变量为${...}的形式时，特殊处理，返回变量的原有类型
		if (sValue.trim().startsWith("${") && sValue.trim().endsWith("}")
				&& sValue.trim().indexOf('$', 1) == -1) {
			sVar = sValue.trim().substring(2, sValue.trim().length() - 1);
			if (isConstant(sVar))
				object = getConstant(sVar);
			else
				object = getVariableFromMaps(sVar, maps);

			return object;
		}

		// Each pass rewrites the leftmost placeholder, and the loop ends when no "${" with a later
		// "}" remains.
		while (true) {
			iBegin = sValue.indexOf("${");
			iEnd = sValue.indexOf("}", iBegin);
			if (iBegin == -1 || iEnd == -1)
				break;
			sVar = sValue.substring(iBegin + 2, iEnd);

			String sActVar = null;
			object = getVariableFromMaps(sVar, maps);
			if (object != null)
				sActVar = object.toString();

			if (sActVar != null) {
				sValue = sValue.substring(0, iBegin) + sActVar
						+ sValue.substring(iEnd + 1);
			} else {
				sValue = sValue.substring(0, iBegin)
						+ sValue.substring(iEnd + 1);
			}
		}

		return sValue;
	}

	/**
	 * Case-insensitive prefix test that accepts the name with or without its "${" wrapper.
	 */
	public boolean isDbFunction(String VarName) {
		if (VarName == null)
			return false;
		else if(VarName.toLowerCase().startsWith("dbfunction.")||VarName.toLowerCase().startsWith("${dbfunction."))
			return true;
		else
			return false;
	}

	public String getDbFunction(String VarName) {

		if (VarName == null)
			return null;
		
		// Keeps the text after the first dot and drops one trailing "}", so "${dbfunction.now()}"
		// yields "now()".
		int pos = VarName.indexOf('.');
		if (pos >= 0)
			VarName = VarName.substring(pos + 1);
		if(VarName.endsWith("}"))
			VarName = VarName.substring(0, VarName.length() - 1);
		return VarName;
	}
	
	public boolean isConstant(String VarName) {

		// Dbfunction names count as constants, so translateVariables returns their text instead of
		// looking them up.
		if (VarName == null)
			return false;
		else if (isDbFunction(VarName))//兼容数据函数
			return true;
		else if(VarName.toLowerCase().startsWith("constant.")||VarName.toLowerCase().startsWith("${constant."))
			return true;
		else
			return false;
	}

	public String getConstant(String VarName) {

		if (VarName == null)
			return null;

		int pos = VarName.indexOf('.');
		if (pos >= 0)
			VarName = VarName.substring(pos + 1);
		if(VarName.endsWith("}"))
			VarName = VarName.substring(0, VarName.length() - 1);
		return VarName;
	}

	/**
	 * Uses the same whole-value test as translateVariables: "${a.b}" gives "a.b", while "x${a}"
	 * gives null.
	 */
	public String getActualVarName(String sValue) {
		if (sValue == null)
			return null;

		// 当变量为${...}的格式时，才进行运算
		// 否则返回null
		if (sValue.trim().startsWith("${") && sValue.trim().endsWith("}")
				&& sValue.trim().indexOf('$', 1) == -1)
			return sValue.trim().substring(2, sValue.trim().length() - 1);

		return null;
	}

	/**
	 * 使用点分隔符解析Map中的变量 如<br>
	 * vcs.hostdc,<br>
	 * vcs.switchmode.trim().substring(1,4).toUpperCase().toLowerCase(),<br>
	 * count.rqsfcy1.set(1,11).get(1)<br>
	 * 
	 * <首先> 从Map中取出首个变量<br>
	 * 
	 * <后续>
	 * 按顺序检查后续项，根据是否以()结尾区分为函数调用或者属性引用,<br>
	 * 把前项对象的后项属性作为本次的解析<br>
	 * 
	 * @param sName
	 *            String 要解析的对象引用,如vcs.switchmode.trim().toUpperCase()<br>
	 * 
	 * 
	 */

	public Object getVariableFromMaps(String sName, Map maps)
			throws BadConfigException {

		int pos = sName.indexOf('.');
		// With no dot, the whole name is the map key and its value is returned directly.
		Object varParent = maps.get(pos != -1 ? sName.substring(0, pos) : sName);

		//取对象的属性
		while (pos != -1) {
			// A null at any step yields null instead of making the next reflective call fail.
			if (varParent == null)
				return null;

			sName = sName.substring(pos + 1);
			// Dots inside arguments also split segments, so "a.f(1.5)" is read as "f(1" followed
			// by "5)".
			pos = sName.indexOf('.');
			String expr = pos == -1 ? sName : sName.substring(0, pos);

			//函数调用
			if (expr.endsWith(")")) {
				String funName = expr.substring(0,
						expr.indexOf("("));

				Object[] objOfParams = getParamsFromFunctionName(expr);

				varParent = getVarFromFunction(varParent, funName,
						objOfParams);
			} else
				varParent = getVarFromProperty(varParent, expr);
		}
		return varParent;

	}

	/**
	 * Metod getParamsFromFunctionName. 获取函数参数
	 */
	public Object[] getParamsFromFunctionName(String funName) {

		Vector vec = new Vector();
		// Takes the text between the first "(" and the first ")"; "set(1,11)" gives [1, 11] and
		// "trim()" gives an empty array.
		String strParams = funName.substring(funName.indexOf("(") + 1, funName
				.indexOf(")"));
        int pos=strParams.indexOf(',');
		while (pos!=-1) {
			String oneParam = strParams.substring(0,pos);
			if (oneParam.matches("\\d+"))//如果只包含数字就转换数字
				vec.add(new Integer(oneParam));
			else
				vec.add(oneParam);
			strParams=strParams.substring(pos+1);
			pos=strParams.indexOf(',');

		}
		// The last piece is added when it is non-empty or follows a comma, so "f(1,)" gives [1,
		// ""].
		if ((strParams != null&&strParams.length()>0)||vec.size()>0){
			if (strParams.matches("\\d+"))//如果只包含数字就转换数字
				vec.add(new Integer(strParams));
			else
				vec.add(strParams);			
		}
		return vec.toArray();
	}

	/**
	 * Metod getVarFromFunction. 获取函数的返回结果
	 */
	public Object getVarFromFunction(Object varParent, String funcName,
			Object[] objOfParams) throws BadConfigException {
		try {
			if (objOfParams == null)
				objOfParams = new Object[] {};

			Object result;
			// Integers match int parameters and strings match String, so substring(1,4) finds
			// substring(int,int).
			Class[] classOfParams = new Class[objOfParams.length];
			for (int i = 0; i < objOfParams.length; i++) {
				if (objOfParams[i].getClass().equals(Integer.class))
					classOfParams[i] = Integer.TYPE;
				else{
					classOfParams[i] = objOfParams[i].getClass();
					//去除打头、结尾的单引号
					objOfParams[i]=StringUtil.trim(""+objOfParams[i],"'".charAt(0));
				}
			}
			Class cls = varParent.getClass();
			// getMethod finds only public methods, including inherited ones.
			Method mtd = cls.getMethod(funcName, classOfParams);
			result = mtd.invoke(varParent, objOfParams);
			return result;
		} catch (Exception e) {
			throw new BadConfigException("获取函数" + funcName + "出错:"
					+ e.getMessage());
		}
	}

	/**
	 * Metod getVarFromProperty. 获取属性
	 */
	public Object getVarFromProperty(Object varParent, String property)
			throws BadConfigException {

		// "hostdc" becomes a call to getHostdc() with no arguments; an empty property throws
		// before reaching the try.
		String funcName = "get"
				+ property.substring(0, 1).toUpperCase()
				+ property.substring(1);
		return getVarFromFunction(varParent, funcName, new Object[0]);
	}
	
}
