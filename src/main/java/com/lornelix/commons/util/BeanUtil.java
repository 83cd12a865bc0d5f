/*
 * Copies property values from one object to another by reflection. Each get or is method on the
 * source class is paired with a public one-argument set method of the same property name on the
 * target class. Only methods declared directly on each class are seen, so inherited accessors are
 * ignored. Null values are skipped unless copyNull is true, and a failure on one property does not
 * stop the others.
 */
package com.lornelix.commons.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class BeanUtil {

    private BeanUtil(){

    }

    public static void copy(Object desObj, Object srcObj) {
        copy(desObj,srcObj,false);
    }

    public static void copy(Object desObj, Object srcObj,boolean copyNull) {
        if(desObj == null || srcObj == null){
            return;
        }

        Method[] getters = srcObj.getClass().getDeclaredMethods();
        Method[] setters = desObj.getClass().getDeclaredMethods();

        for (int i = 0; i < getters.length; i++) {
            Method m = getters[i];
            String methodName = m.getName();
            String subName = null;

            // Any method whose name starts with get or is and is longer than the prefix qualifies;
            // ones that need arguments or are not accessible fail at invoke and are skipped below.
            if(methodName.startsWith("get") && methodName.length() > 3){
                subName = methodName.substring(3);
            }else if(methodName.startsWith("is") && methodName.length() > 2){
                subName = methodName.substring(2);
            }else{
                continue;
            }

            Object value = null;

            try {
                // The null argument array means the getter is called with no arguments.
                value = m.invoke(srcObj, null);
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                // getter could not be read, skip this property
                continue;
            }

            if (value == null && !copyNull) {
                continue;
            }

            methodName = "set" + subName;

            for (int k = 0; k < setters.length; k++) {
                Method method = setters[k];

                // Names are matched ignoring case, so getURL would pair with setUrl.
                if (method.getName().equalsIgnoreCase(methodName) && Modifier.isPublic(method.getModifiers())) {

                    Class<?>[] params = method.getParameterTypes();

                    // The parameter type must equal the getter's return type exactly, so int does
                    // not match Integer; a null value with copyNull skips the type check, and
                    // every one-argument setter of that name is then called.
                    if (params != null && params.length == 1
                            && (value == null && copyNull || params[0].equals(m.getReturnType()))) {
                        Object[] argObjs = new Object[1];
                        argObjs[0] = value;

                        try {
                            method.invoke(desObj, argObjs);
                        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                            // a failing setter ends the copy of this property
                            break;
                        }
                    }
                }
            }
        }

    }
}
