package com.mivorio.dev442089.app465876;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from themes.
 */
public class ThemeUtils {

	/** The resource id an attribute of the context's theme points at, or 0. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	/** The colour an attribute of the context's theme resolves to, or 0. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
	}

	public static Context getThemedContext(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	public static int getPrimaryTextColor(Context themedContext) {
		return resolveColor(themedContext, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour for icons, or the given colour when it has none. */
	public static int getIconColor(Context themedContext, int defaultColor) {
		int color = resolveColor(themedContext, android.R.attr.textColorSecondary);
		return color != 0 ? color : defaultColor;
	}
}
