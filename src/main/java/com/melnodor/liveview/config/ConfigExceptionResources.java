/*
 * Exposes every ConfigExceptionType template as resource-bundle content, keyed by the constant's
 * numeric code written as decimal text, so message lookup goes from code to template.
 */
package com.melnodor.liveview.config;

import java.util.ListResourceBundle;

public final class ConfigExceptionResources extends ListResourceBundle
{
	private static final Object[][] CONTENTS = new Object[ConfigExceptionType.values().length][2];
	static
	{
		int i = 0;
		for (ConfigExceptionType et : ConfigExceptionType.values())
		{
			CONTENTS[i][0] = String.valueOf(et.getCode());
			CONTENTS[i++][1] = et.getTemplate();
		}
	}
	
	@Override
	protected Object[][] getContents()
	{
		return CONTENTS;
	}
}
