/*
 * Sets link or image fields on a FeedItem from one element's attributes, handled by index: 0
 * stores rel, 1 stores the MIME type, and 2 writes fields using both stored values, so index 2
 * must come after the other two.
 */
package com.mivorio.dev245803.app290233;

final class AtomEntryRule extends com.feed.parser.rules.Rule {	
	final AtomFeedParser parent;
	private String value = "";
	private String rel = "";
	private String mimeType = "";
	AtomEntryRule(final AtomFeedParser parent, final com.xmlrules.parser.model.NodeType type, final String path, final String ... attributes){
		super(type, path, attributes);
		this.parent = parent;
	}

	@Override
	public final void handleAttribute(final int index, final String attributeValue, final Object target) {				
		FeedItem item = (FeedItem)target;
		switch(index) {
			case 0:
				this.rel = attributeValue;
				break;
			case 1:
				this.mimeType = attributeValue;
				break;
			case 2:
				this.value = attributeValue;
				// A null or "text/html" type sets link only when rel is null, "self" or
				// "alternate"; separately, a type containing "image" with rel "enclosure" sets
				// both media_link and thumb.
				if(this.mimeType == null || this.mimeType.equals("text/html")) {
					if(this.rel != null) {
						if(this.rel.equals("self")) 
						{
							item.setField("link", attributeValue);
						} 
					
						if(this.rel.equals("alternate")) 
						{
							item.setField("link", attributeValue);
						}
					} else {
						item.setField("link", attributeValue);
					}
				} 
			
				if(this.mimeType != null) {
					if(this.mimeType.indexOf("image") != -1) {
						if(this.rel != null && this.rel.equals("enclosure")) {
							item.setField("media_link", attributeValue);
							item.setField("thumb", attributeValue);
						}
					}					
				}				
				break;
		}								
	}	
}
