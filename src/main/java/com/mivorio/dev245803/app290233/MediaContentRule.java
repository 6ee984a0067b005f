/*
 * Sets the FeedItem's media_link from a media content element: index 0 stores the URL, and index
 * 1, the type, writes that URL when the type contains "image", for example "image/jpeg"; thumb is
 * left alone here.
 */
package com.mivorio.dev245803.app290233;

final class MediaContentRule extends com.feed.parser.rules.Rule {	
	final Rss20Rules parent;
	private String url = "";
	private String mediaType = "";
	MediaContentRule(final Rss20Rules parent, final com.xmlrules.parser.model.NodeType type, final String path, final String ... attributes){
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
						item.setField("media_link", this.url);
					}					
				}
				break;			
		}								
	}	
}
