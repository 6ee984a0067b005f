/*
 * Sets the FeedItem's thumbnail from an enclosure element: index 0 stores the type, and index 1
 * writes its URL to "thumb" only if that stored type contains "image".
 */
package com.mivorio.dev245803.app290233;

final class EnclosureRule extends com.feed.parser.rules.Rule {		
	final RuleSet parent;
	private String linkType = "";
	private String imageUrl = "";
	EnclosureRule(final RuleSet parent, final com.xmlrules.parser.model.NodeType type, final String path, final String ... attributes){
		super(type, path, attributes);
		this.parent = parent;
	}

	@Override
	public final void handleAttribute(final int index, final String value, final Object target) {
		final FeedItem item = (FeedItem)target;
		switch(index) {
			case 0:
				this.linkType = value;
				break;
			case 1:
				this.imageUrl = value;
				if(this.linkType != null && this.linkType.indexOf("image") != -1) {
					item.setField("thumb", this.imageUrl);
				}
				break;				
			// Any further index, such as a third listed attribute, is ignored.
			default:
			
		}
	}	
}
