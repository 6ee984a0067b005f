/*
 * Supplies the element paths that a RuleSet-based XML parser uses to map Atom elements to item
 * fields. Each path is built from a namespace in brackets followed by a local name, nested from
 * feed down to entry.
 */
package com.mivorio.dev245803.app290233;

import com.xmlrules.parser.model.NodeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Rules for Atom 1.0 feeds: entry fields, entry links, xml:base and the feed logo.
 */
final class AtomFeedParser extends RuleSet {
    private static final String ATOM = "[http://www.w3.org/2005/Atom]";
    private static final String XML_BASE = "[http://www.w3.org/XML/1998/namespace]base";
    private static final String feed_path = "/" + ATOM + "feed";
    private static final String item_path = feed_path + "/" + ATOM + "entry";

    @Override
    public final Map getRules() {
        // Keys name the item fields that each matched element fills.
        final Map rules = new HashMap();
        rules.put("title", item_path + "/" + ATOM + "title");
        rules.put("description", item_path + "/" + ATOM + "summary");
        rules.put("content", item_path + "/" + ATOM + "content");
        rules.put("pubdate", item_path + "/" + ATOM + "published");
        rules.put("updated", item_path + "/" + ATOM + "updated");
        // ITEM maps to the entry element itself, the same path that getItemPath returns.
        rules.put("ITEM", item_path);
        return rules;
    }

    /**
     * The link rule reads rel, type and href in that order, as AtomEntryRule expects.
     */
    @Override
    public final void addExtraRules(final ArrayList list) {
        list.add(new AtomEntryRule(this, NodeType.ATTRIBUTE, item_path + "/" + ATOM + "link", "rel", "type", "href"));
        // xml:base is read both on the feed element and on each entry.
        list.add(new FeedBaseRule(this, NodeType.ATTRIBUTE, feed_path, XML_BASE));
        list.add(new ChannelBaseRule(this, NodeType.ATTRIBUTE, item_path, XML_BASE));
        // The logo becomes the channel_image field and is read from the feed, not from an entry.
        RssItemBuilder.addField(list, "channel_image", feed_path + "/" + ATOM + "logo");
    }

    @Override
    public final String getItemPath() {
        return item_path;
    }
}
