/*
 * Supplies element paths for RSS 2.0 feeds: getRules maps field keys to paths under the item
 * element, with "ITEM" naming the item itself, and addExtraRules adds the channel image URL plus,
 * when includeMedia is set, a MediaContentRule reading url and type.
 */
package com.mivorio.dev245803.app290233;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class Rss20Rules extends RuleSet {	
	private boolean includeMedia = false;
	
	public Rss20Rules(boolean includeMedia)
	{
		super();
		this.includeMedia = includeMedia;
	}
	private static final String item_path = "/rss/channel/item";
	@Override
	public final Map getRules() {
		final Map rules = new HashMap();
		rules.put("title", "/rss/channel/item/title");
		rules.put("link", "/rss/channel/item/link");
		rules.put("description", item_path + "/description");
		rules.put("pubdate", item_path + "/pubDate");
		rules.put("encoded", item_path + "/[http://purl.org/rss/1.0/modules/content/]encoded");
		rules.put("ITEM", item_path);
		return rules;
	}	
	
	@Override
	public final void addExtraRules(final ArrayList list) {
		RssItemBuilder.addField(list, "channel_image", "/rss/channel/image/url");
		if(includeMedia) {
			list.add(new MediaContentRule(this, com.xmlrules.parser.model.NodeType.ATTRIBUTE, item_path + "/[http://search.yahoo.com/mrss/]content", "url", "type"));
		}
	}
	
	/**
	 * Returns the same literal as item_path; RuleSet builds its thumbnail and group paths on it.
	 */
	@Override
	public final String getItemPath() {
		return "/rss/channel/item";
	}
}
