/*
 * Takes an image from a media content element: index 0 stores the URL, and index 1, the type,
 * writes it when the type contains "image", always to media_link and to thumb only if thumb is
 * still empty.
 */
package com.mivorio.dev245803.app290233;

final class MrssContentRule extends com.feed.parser.rules.Rule {	
	final RuleSet parent;
	private String url = "";
	private String mediaType = "";
	MrssContentRule(final RuleSet parent, final com.xmlrules.parser.model.NodeType type, final String path, final String ... attributes){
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
				this.mediaType = value;	
				if(this.mediaType != null) {
					if(this.mediaType.indexOf("image") != -1) {
						// Only use the image as thumbnail if none was set yet
						if("".equals(item.thumb) == true) {
							item.setField("thumb", this.url);
						}						
						item.setField("media_link", this.url);
					}					
				}				
				break;			
		}								
	}	
}
