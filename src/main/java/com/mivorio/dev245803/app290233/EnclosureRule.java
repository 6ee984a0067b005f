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
	public final void a(final int index, final String value, final Object target) {
		final String prefix = "handleParsedAttribute: ";
		final FeedItem item = (FeedItem)target;
		final String indexMessage = prefix + Integer.toString(index);
		switch(index) {
			case 0:
				this.linkType = value;
				final String typeMessage = "link type: " + this.linkType;
				break;
			case 1:
				this.imageUrl = value;
				final String urlMessage = "image enclosure url: " + this.imageUrl;
				final String imageTypeMessage = "image enclosure type: " + this.linkType;
				// thumb is set only when the type from index 0 contains image; length and other
				// indexes change nothing.
				if(this.linkType != null && this.linkType.indexOf("image") != -1) {
					item.setField("thumb", this.imageUrl);
				}
				break;				
			default:
				final String valueMessage = "link value: " + value;
			
		}
	}	
}
