/*
 * Copies the value of the first attribute given to the constructor into the FeedItem's
 * "feed_xmlbase" field; a null value leaves the field untouched and any other index is ignored.
 */
package com.mivorio.dev245803.app290233;

final class FeedBaseRule extends com.feed.parser.rules.Rule {	
	final AtomFeedParser parent;
	FeedBaseRule(final AtomFeedParser parent, final com.xmlrules.parser.model.NodeType type, final String path, final String ... attributes){
		super(type, path, attributes);
		this.parent = parent;
	}

	@Override
	public final void handleAttribute(final int index, final String value, final Object target) {				
		final FeedItem item = (FeedItem)target;
		switch(index) {
			case 0:
				if(value != null) {
					item.setField("feed_xmlbase", value);
				} 
				break;
		}								
	}	
}
