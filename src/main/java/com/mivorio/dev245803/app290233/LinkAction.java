/*
 * Lists the three ways a feed link can be shown or opened.
 */
package com.mivorio.dev245803.app290233;

public enum LinkAction
{
	SHOW_RSS_CONTENT,
	OPEN_LINK_IN_APP,
	OPEN_LINK_IN_BROWSER;
}
