/*
 * Reads a link element's attributes into a FeedItem: index 0 stores the type, 1 the rel, and 2 the
 * href, which is then written using the two stored values, so index 2 must come last.
 */
package com.mivorio.dev245803.app290233;

final class AtomLinkRule extends com.feed.parser.rules.Rule {	
	final RuleSet parent;
	private String type = "";
	private String rel = "";
	private String href = "";
	AtomLinkRule(final RuleSet parent, final com.xmlrules.parser.model.NodeType type, final String path, final String ... attributes){
		super(type, path, attributes);
		this.parent = parent;
	}

	@Override
	public final void handleAttribute(final int index, final String value, final Object target) {		
		final FeedItem item = (FeedItem)target;
		switch(index) {
			case 0:
				this.type = value;
				break;
			case 1:
				this.rel = value;
				
				break;
			case 2:
				this.href = value;
				// A type containing "image", such as "image/png", with rel "enclosure" sets both
				// media_link and thumb to the href.
				if(this.type != null && this.type.indexOf("image") !=-1) {
					if(this.rel != null && this.rel.equals("enclosure")) {
						item.setField("media_link", this.href);
						item.setField("thumb", this.href);
					}
				}
	        
				// Checked apart from the image case: a null or "text/html" type sets link when rel
				// is null, "self" or "alternate".
				if(this.type == null || this.type.equals("text/html")) {
					if(this.rel != null) {
						if(this.rel.equals("self")) 
						{
							item.setField("link", value);
						} 
					
						if(this.rel.equals("alternate")) 
						{
							item.setField("link", value);
						}
					} else {
						item.setField("link", value);
					}
				} 

				break;
			default:
				//do nothing
		}								
	}	
}
