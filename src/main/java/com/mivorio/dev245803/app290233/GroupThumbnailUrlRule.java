package com.mivorio.dev245803.app290233;

/**
 * Stores every attribute value handed to it in the FeedItem's "thumb" field, ignoring the index,
 * so the last value handled is the one kept.
 */
final class GroupThumbnailUrlRule extends com.feed.parser.rules.Rule {	
	final RuleSet parent;
	GroupThumbnailUrlRule(final RuleSet parent, final com.xmlrules.parser.model.NodeType type, final String path, final String ... attributes){
		super(type, path, attributes);
		this.parent = parent;
	}

	@Override
	public final void handleAttribute(final int index, final String value, final Object target) {		
		final FeedItem item = (FeedItem)target;
    	item.setField("thumb", value);		
	}		
}
