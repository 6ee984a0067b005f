/*
 * Maps each `LinkAction` ordinal to a case number from 1 to 3. Each store sits in its own catch
 * for `NoSuchFieldError`, so a missing constant leaves its slot at 0.
 */
package com.mivorio.dev245803.app290233;

final class LinkActionSwitchMap
{
	static final int[] SWITCH_MAP_LINK_ACTION = new int[LinkAction.values().length];

	static
	{
		try
		{
			SWITCH_MAP_LINK_ACTION[LinkAction.SHOW_RSS_CONTENT.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) { }
		try
		{
			SWITCH_MAP_LINK_ACTION[LinkAction.OPEN_LINK_IN_APP.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) { }
		try
		{
			SWITCH_MAP_LINK_ACTION[LinkAction.OPEN_LINK_IN_BROWSER.ordinal()] = 3;
		}
		catch (NoSuchFieldError e) { }
	}
}
