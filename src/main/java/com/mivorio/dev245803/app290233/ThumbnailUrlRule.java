package com.mivorio.dev245803.app290233;

/**
 * Puts every attribute value handled into the FeedItem's "thumb" field whatever its index, so when
 * several arrive the last one is what the item keeps.
 */
final class ThumbnailUrlRule extends com.feed.parser.rules.Rule {	
	final RuleSet parent;	
	ThumbnailUrlRule(final RuleSet parent, final com.xmlrules.parser.model.NodeType type, final String path, final String ... attributes){
		super(type, path, attributes);
		this.parent = parent;
	}

	
	@Override
	public final void handleAttribute(final int index, final String value, final Object target) {		
		final FeedItem item = (FeedItem)target;
		item.setField("thumb", value);
	}	
}
