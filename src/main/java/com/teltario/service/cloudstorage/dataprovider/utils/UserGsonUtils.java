package com.teltario.service.cloudstorage.dataprovider.utils;

import android.util.Log;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Every method logs a failure and returns null instead of throwing.
 */
public class UserGsonUtils {

	private final static String TAG = "JsonUtils";
	private static Gson mGson = new Gson();

	/**
	 * obj to json
	 * 
	 * @param obj
	 * @return json
	 */
	public static String toJson(Object obj) {
		String json = null;
		try {
			json = mGson.toJson(obj);
		} catch (Exception ex) {
			Log.e(TAG, "toJson ex: " + ex.getMessage());
		}
		return json;
	}

	/**
	 * obj to json
	 * 
	 * @param obj
	 * @param type
	 * @return json
	 */
	public static String toJson(Object obj, Type type) {
		String json = null;
		try {
			// The Type form keeps generic type arguments that a Class cannot carry, such as the
			// element type of a List.
			json = mGson.toJson(obj, type);
		} catch (Exception ex) {
			Log.e(TAG, "toJson ex: " + ex.getMessage());
		}
		return json;
	}

	/**
	 * json to obj
	 * 
	 * @param json
	 * @param resultClass
	 * @return obj
	 */
	public static Object fromJson(String json, Class<?> resultClass) {
		Object obj = null;
		try {
			// The result is an untyped Object, so the caller must cast it. Unparseable input gives
			// null.
			obj = mGson.fromJson(json, resultClass);
		} catch (Exception ex) {
			Log.e(TAG, "fromJson ex: " + ex.getMessage());
		}
		return obj;
	}

	/**
	 * json to obj
	 * 
	 * @param json
	 * @param type
	 * @return obj
	 */
	public static Object fromJson(String json, Type type) {
		Object obj = null;
		try {
			obj = mGson.fromJson(json, type);
		} catch (Exception ex) {
			Log.e(TAG, "fromJson ex: " + ex.getMessage());
		}
		return obj;
	}

}
