package com.mivorio.dev245803.app290233;

final class LinkActionSwitchMap
{
	/**
	 * Maps each LinkAction ordinal to a switch case number. A slot left at 0 matches no case.
	 */
	static final int[] $SwitchMap$com$mivorio$dev245803$app290233$LinkAction = new int[LinkAction.values().length];

	static
	{
		// Each slot has its own guard, so a missing enum constant leaves only that slot at 0.
		try
		{
			$SwitchMap$com$mivorio$dev245803$app290233$LinkAction[LinkAction.SHOW_RSS_CONTENT.ordinal()] = 1;
		}
		catch (NoSuchFieldError obj) { }
		try
		{
			$SwitchMap$com$mivorio$dev245803$app290233$LinkAction[LinkAction.OPEN_LINK_IN_APP.ordinal()] = 2;
		}
		catch (NoSuchFieldError obj) { }
		try
		{
			$SwitchMap$com$mivorio$dev245803$app290233$LinkAction[LinkAction.OPEN_LINK_IN_BROWSER.ordinal()] = 3;
		}
		catch (NoSuchFieldError obj) { }
	}
}
