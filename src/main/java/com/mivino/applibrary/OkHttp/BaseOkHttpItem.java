/*
 * Mutable result holder that BaseOkHttpOperation.getResponse fills in.
 */
package com.mivino.applibrary.OkHttp;

/**
 * Status and body of one HTTP answer; a failed request keeps status 0.
 */
public class BaseOkHttpItem {
	public int responseStatus = 0;
	public String response = "";
}
