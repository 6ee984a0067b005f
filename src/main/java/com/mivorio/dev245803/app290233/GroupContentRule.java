/*
 * Sets the FeedItem's media_link from a group content element: index 0 stores the URL, and index 1
 * compares the format attribute with "5", writing the stored URL only on an exact match, so index
 * 1 must follow 0.
 */
package com.mivorio.dev245803.app290233;

final class GroupContentRule extends com.feed.parser.rules.Rule {	
	final RuleSet parent;
	private String url = "";
	private String format = "";
	GroupContentRule(final RuleSet parent, final com.xmlrules.parser.model.NodeType type, final String path, final String ... attributes){
		super(type, path, attributes);
		this.parent = parent;
	}

	@Override
	public final void handleAttribute(final int index, final String value, final Object target) {		
		final FeedItem item = (FeedItem)target;
		switch(index) {
			case 0:			
				this.url = value;
				break;
			case 1:
				this.format = value;
				if(this.format != null) {
					if(this.format.equals("5")){
						item.setField("media_link", this.url);
					}
				}				
				break;
		}
	}	
}
