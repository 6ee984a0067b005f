/*
 * Stores the element's text in the FeedItem field named by key after removing only leading
 * whitespace; trailing whitespace stays, so "  Title \n" becomes "Title \n".
 */
package com.mivorio.dev245803.app290233;

final class TrimmedFieldRule extends com.feed.parser.rules.Rule {
	final String key;
	TrimmedFieldRule(final com.xmlrules.parser.model.NodeType type, final String path, final String[] attributes, final String key) {
		super(type, path, attributes);
		this.key = key;
	}
	
	@Override
	public final void handleCharacters(final String text, final Object target) {
		final String trimmed = text.replaceAll("^\\s+", "");
		final FeedItem item = (FeedItem)target;
		item.setField(this.key, trimmed);
	}
}
