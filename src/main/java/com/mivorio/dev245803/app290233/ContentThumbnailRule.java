/*
 * Writes every attribute value it receives into the FeedItem's "thumb" field whatever its index,
 * so if several attributes were listed the last one handled would win.
 */
package com.mivorio.dev245803.app290233;

final class ContentThumbnailRule extends com.feed.parser.rules.Rule {	
	final RuleSet parent;
	ContentThumbnailRule(final RuleSet parent, final com.xmlrules.parser.model.NodeType type, final String path, final String ... attributes){
		super(type, path, attributes);
		this.parent = parent;		
	}

	
	@Override
	public final void handleAttribute(final int index, final String value, final Object target) {
		final FeedItem item = (FeedItem)target;
		item.setField("thumb", value);
	}	
}
