/*
 * Gives the feed parser its rules for RSS 1.0 documents. Each path step is a namespace in brackets
 * followed by a local name, starting from the RDF root. Item fields come from children of item in
 * the RSS 1.0, Dublin Core and content-module namespaces.
 */
package com.mivorio.dev245803.app290233;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Rules for RSS 1.0 (RDF) feeds, whose items sit beside the channel under rdf:RDF.
 */
final class RdfFeedParser extends RuleSet {
    private static final String RSS = "[http://purl.org/rss/1.0/]";
    private static final String rdf_path = "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF";
    private static final String item_path = rdf_path + "/" + RSS + "item";

    @Override
    public final Map getRules() {
        final Map rules = new HashMap();
        rules.put("title", item_path + "/" + RSS + "title");
        rules.put("link", item_path + "/" + RSS + "link");
        rules.put("description", item_path + "/" + RSS + "description");
        // The publication date comes from the Dublin Core date element, not from an RSS element.
        rules.put("pubdate", item_path + "/[http://purl.org/dc/elements/1.1/]date");
        rules.put("encoded", item_path + "/[http://purl.org/rss/1.0/modules/content/]encoded");
        // The ITEM key holds the item path itself, the same value getItemPath returns.
        rules.put("ITEM", item_path);
        return rules;
    }

    @Override
    public final void addExtraRules(final ArrayList list) {
        // The channel image URL is read from an image element directly under the RDF root, outside
        // any item.
        RssItemBuilder.addField(list, "channel_image", rdf_path + "/" + RSS + "image/" + RSS + "url");
    }

    @Override
    public final String getItemPath() {
        return item_path;
    }
}
