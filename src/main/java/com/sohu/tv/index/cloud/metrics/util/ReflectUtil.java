/*
 * Reads or writes a field by name through reflection, with access forced so private fields work;
 * any failure is logged and not thrown.
 */
package com.sohu.tv.index.cloud.metrics.util;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class ReflectUtil {
    private static Logger logger = LoggerFactory.getLogger(ReflectUtil.class);

    /**
     * Looks only at fields declared on targetClass, not inherited ones. Returns null on failure,
     * which callers cannot tell apart from a null field; the cast to T is unchecked.
     */
    public static <T> T getFieldObject(Object target, Class<?> targetClass, String field) {
        try {
            Field f = targetClass.getDeclaredField(field);
            f.setAccessible(true);
            return (T) f.get(target);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * On failure the field keeps its old value and the caller is not told.
     */
    public static <T> void setFieldObject(Object target, Class<?> targetClass, String field, T value) {
        try {
            Field f = targetClass.getDeclaredField(field);
            f.setAccessible(true);
            f.set(target, value);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
