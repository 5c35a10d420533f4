/*
 * Small reflection helpers: one reads an int field by name, one calls public methods matched by
 * name suffix and returns the last result, and one uses that to fetch supported camera video
 * sizes.
 */
package com.lanranex.utils;

import android.hardware.Camera;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/*
 * 命名规则
 * 公有方法
 * 变量，常量：对外的统一使用驼峰式命名
 */
public class JavaReflect {
	private static final String TAG = "ZC_JAVA_JavaReflect";
	private static final boolean DEBUG = true;
	
    public static Object getPropertyValueByName(Class beanClass,String filedName){
    	if(DEBUG)
	    	Log.i(TAG, "[getPropertyValueByName] filedName:"+filedName +",beanClass:"+beanClass);
    	// Stays -1 when no declared field has that name or the read fails, so callers can't tell
    	// those cases apart.
    	Object obj = -1;
    	Field[] fs = beanClass.getDeclaredFields();
    	for(Field f:fs){
    		if(f.getName().equals(filedName)){
    			try {
					// The Class object is passed as the instance, so the field is read as a static
					// int.
					obj = f.getInt(beanClass);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
    			break;
    		}
    	}
    	return obj;
    }
    
    /**
     * 得到需要的方法的返回值
     * @param beanClass
     * @param methodName
     * @return
     */
    public static Object callReturnMethod(Object beanClass,String methodName,Object... args){
    	if(DEBUG)
    		Log.i(TAG, "[callReturnMethod] beanClass："+beanClass+",methodName:"+methodName);

   		Object result = null;
   		// 获得对象的公有方法
    	Method[] methods = beanClass.getClass().getMethods();
    	for(Method m:methods){
    		// Matching is by suffix and the loop keeps going, so every public method ending with
    		// methodName is invoked and the last one's return value wins; a failed call is logged
    		// and leaves result as it was.
    		if (m.getName().endsWith(methodName)){
    			try{
    				result = m.invoke(beanClass, args);
    			}catch (IllegalArgumentException e) {
    				e.printStackTrace();
    			} catch (IllegalAccessException e) {
    				e.printStackTrace();
    			} catch (InvocationTargetException e) {
    				e.printStackTrace();
    			}	
    		}
    	}
    	
    	return result;	
    }
    
    /**
     * 得到支持的视频尺寸
     * @param params
     * @return
     */
    public static List<Camera.Size> getSupportedVideoSizes(Camera.Parameters params){
    	return (List<Camera.Size>) JavaReflect.callReturnMethod(params, "getSupportedVideoSizes");
    }
}
