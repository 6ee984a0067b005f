/*
 * Base for feed-format rule sets: a subclass gives its field rules and item path, and the shared
 * methods append rules for thumbnails, enclosures, media content, links and media groups to the
 * caller's list. Every path they build starts from getItemPath, so a subclass must return its item
 * element path before these methods run.
 */
package com.mivorio.dev245803.app290233;

import java.util.ArrayList;
import java.util.Map;

abstract class RuleSet {	
	public abstract Map getRules();
	public void addExtraRules(final ArrayList list) {
		
	}
	/**
	 * Adds the item-level thumbnail and link rules; includeMediaContent adds MrssContentRule and
	 * includeGroupThumbnail adds a group thumbnail rule, each otherwise left out.
	 */
	public void addRules(final ArrayList list, final boolean includeGroupThumbnail, final boolean includeMediaContent) {
		list.add(new ThumbnailUrlRule(this, com.xmlrules.parser.model.NodeType.ATTRIBUTE, this.getItemPath() + "/[http://search.yahoo.com/mrss/]thumbnail", "url"));
		// Same thumbnail element as the line above, but with the namespace written without its
		// trailing slash.
		list.add(new ThumbnailRule(this, com.xmlrules.parser.model.NodeType.ATTRIBUTE, this.getItemPath() + "/[http://search.yahoo.com/mrss]thumbnail", "url"));
		list.add(new ContentThumbnailRule(this, com.xmlrules.parser.model.NodeType.ATTRIBUTE, this.getItemPath() + "/[http://search.yahoo.com/mrss/]content/[http://search.yahoo.com/mrss/]thumbnail", "url"));
		// Three attribute names are passed, but EnclosureRule acts only on the first two.
		list.add(new EnclosureRule(this, com.xmlrules.parser.model.NodeType.ATTRIBUTE, this.getItemPath() + "/enclosure", "type", "url", "length"));
		if(includeMediaContent == true) {
			list.add(new MrssContentRule(this, com.xmlrules.parser.model.NodeType.ATTRIBUTE, this.getItemPath() + "/[http://search.yahoo.com/mrss/]content", "url", "type"));
		}
		list.add(new AtomLinkRule(this, com.xmlrules.parser.model.NodeType.ATTRIBUTE, this.getItemPath() + "/[http://www.w3.org/2005/Atom]link", "type", "rel", "href"));
		RssItemBuilder.addField(list, "thumb", this.getItemPath() + "/image/url");
		RssItemBuilder.addField(list, "thumb", this.getItemPath() + "/image");
		if(includeGroupThumbnail == true) {
			list.add(new GroupThumbnailUrlRule(this, com.xmlrules.parser.model.NodeType.ATTRIBUTE, this.getGroupPath() + "/" + "[http://search.yahoo.com/mrss/]thumbnail", "url"));
		}
	}

	public abstract String getItemPath();

	/**
	 * Adds rules for a media group element under the item: its thumbnail, its content, whose
	 * format attribute decides media_link, its upload time as updated, and its description.
	 */
	public void addGroupRules(final ArrayList list) {
		list.add(new GroupThumbnailRule(this, com.xmlrules.parser.model.NodeType.ATTRIBUTE, this.getGroupPath() + "/" + "[http://search.yahoo.com/mrss/]thumbnail", "url"));
		list.add(new GroupContentRule(this, com.xmlrules.parser.model.NodeType.ATTRIBUTE, this.getGroupPath() + "/" + "[http://search.yahoo.com/mrss/]content", "url", "[http://gdata.youtube.com/schemas/2007]format"));
		RssItemBuilder.addField(list, "updated", this.getGroupPath() + "/" + "[http://gdata.youtube.com/schemas/2007]uploaded");
		RssItemBuilder.addField(list, "description", this.getGroupPath() + "/" + "[http://search.yahoo.com/mrss/]description");
	}

	/**
	 * For Rss20Rules this is "/rss/channel/item/" followed by the bracketed group element name.
	 */
	public String getGroupPath() {
		return this.getItemPath() + "/" + "[http://search.yahoo.com/mrss/]group";
	}
}
