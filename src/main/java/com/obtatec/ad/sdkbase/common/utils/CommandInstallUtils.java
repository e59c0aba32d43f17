package com.obtatec.ad.sdkbase.common.utils;

import android.content.pm.PackageManager;
import android.net.Uri;

import com.obtatec.ad.sdkbase.common.Config;

import java.io.File;
import java.lang.reflect.Field;

public class CommandInstallUtils {
	
	public static boolean installByPackageManager(String path) {
		String class_name = PackageManager.class.getName();
		String method_name = "installPackage";
		try {
			Class<?> _observerCls = Class.forName("android.content.pm.IPackageInstallObserver");
			Class<?> _paramsCls[] = new Class<?>[] {
					Uri.class,
					_observerCls, int.class, String.class
			};

			Field field;
			try {
				field = PackageManager.class.getDeclaredField("INSTALL_REPLACE_EXISTING");
			} catch (Exception e1) {
				field = PackageManager.class.getDeclaredField("INSTALL_REPLACE_EXISTING");
			}
			int _installFalg = field.getInt(null);

			Object[] _params = new Object[] { Uri.fromFile(new File(path)), null, _installFalg, Config.APP_PACKAGE_NAME };
			PackageManager _pm = UIUtils.getContext().getPackageManager();
			ReflectionTools.getMethod(class_name, _pm, method_name, _paramsCls, _params);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
    }
}
