/*
 * Looks up a method by class name, name and parameter types, invokes it on the receiver and
 * returns the result, letting lookup and invocation exceptions propagate.
 */
package com.obtatec.ad.sdkbase.common.utils;

import java.lang.reflect.Method;

/**
 * 反射调用隐藏接口。
 */
public class ReflectionTools {

	/**
	 * 在 className 类上找 methodName(paramTypes)，以 receiver 调用(静态方法时 receiver 可为 null)，
	 * 返回调用结果。公开方法找不到时再找本类声明的方法。调用失败的异常原样抛出。
	 */
	public static Object getMethod(String className, Object receiver, String methodName,
			Class<?>[] paramTypes, Object[] params) throws Exception {
		Class<?> cls = Class.forName(className);
		Method method;
		try {
			method = cls.getMethod(methodName, paramTypes);
		} catch (NoSuchMethodException e) {
			// getDeclaredMethod finds only this class's own methods, not inherited ones.
			// setAccessible lets a private one be invoked.
			method = cls.getDeclaredMethod(methodName, paramTypes);
			method.setAccessible(true);
		}
		return method.invoke(receiver, params);
	}
}
