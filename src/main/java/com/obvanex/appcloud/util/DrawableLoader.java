/*
 * Looks up a drawable by its resource name through the package manager; loadDrawable points that
 * lookup at the app's own package. A missing package or resource is printed and yields null
 * instead of an exception.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Drawable加载工具
 */
public final class DrawableLoader {

	/** 
	 * 加载指定包名的资源文件
	 */
	private static Drawable loadDrawableFromPackage(Context context, String pkg, String name) {
		Drawable drawable = null;
		try {
			PackageManager pm = context.getPackageManager();
			Resources resources = pm.getResourcesForApplication(pkg);
			// An unknown name gives id 0, so getDrawable throws NotFoundException, which the catch
			// turns into a null result.
			int id = resources.getIdentifier(name, "drawable", pkg);
			drawable = resources.getDrawable(id);
		} catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
			e.printStackTrace();
		}

		return drawable;
	}	
	
	/**
	 * 加载本地Drawable资源
	 */
	public static Drawable loadDrawable(Context context, String name) {
		return loadDrawableFromPackage(context, context.getPackageName(), name);
	}

}
