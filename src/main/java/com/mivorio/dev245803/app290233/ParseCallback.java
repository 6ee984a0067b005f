/*
 * Declares a single onParsed method taking two raw Lists, named items and entries.
 */
package com.mivorio.dev245803.app290233;

import java.util.List;

public interface ParseCallback {
	public void onParsed(List items, List entries);
}
