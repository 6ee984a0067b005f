package com.mivorio.dev245803.app290233;

/**
 * Writes each attribute value it receives into the FeedItem's "thumb" field without checking its
 * index, so a later value replaces an earlier one.
 */
final class GroupThumbnailRule extends com.feed.parser.rules.Rule {	
	final RuleSet parent;
	GroupThumbnailRule(final RuleSet parent, final com.xmlrules.parser.model.NodeType type, final String path, final String ... attributes){
		super(type, path, attributes);
		this.parent = parent;
	}

	@Override
	public final void handleAttribute(final int index, final String value, final Object target) {		
		final FeedItem item = (FeedItem)target;
		item.setField("thumb", value);
	}	
}
