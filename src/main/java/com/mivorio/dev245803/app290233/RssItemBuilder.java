package com.mivorio.dev245803.app290233;

import com.xmlrules.parser.model.NodeType;

import java.util.ArrayList;
import java.util.Map;

public final class RssItemBuilder
{
    /**
     * Adds a TrimmedFieldRule that reads character data at path into field key.
     */
    public static void addField(ArrayList list, String key, String path)
    {
        list.add(new TrimmedFieldRule(NodeType.CHARACTER, path, new String[0], key));
    }

    /**
     * Adds a rule only for keys present in the rule set's map. The "ITEM" key adds an ItemWriter
     * for the item tag, and extra rules always follow. Then group rules are added if isYouTubeFeed
     * is set, otherwise standard rules if hasMediaContent is set. In that addRules call,
     * !isYouTubeFeed is always true.
     */
    public final void addItemElements(ArrayList list, RuleSet ruleSet, boolean hasMediaContent, boolean isYouTubeFeed, boolean includeMediaContent)
    {
        Map map = ruleSet.getRules();
        String titlePath = (String)map.get("title");
        if(titlePath != null)
            addField(list, "title", titlePath);
        String linkPath = (String)map.get("link");
        if(linkPath != null)
            addField(list, "link", linkPath);
        String descriptionPath = (String)map.get("description");
        if(descriptionPath != null)
            addField(list, "description", descriptionPath);
        String contentPath = (String)map.get("content");
        if(contentPath != null)
            addField(list, "content", contentPath);
        String pubDatePath = (String)map.get("pubdate");
        if(pubDatePath != null)
            addField(list, "pubdate", pubDatePath);
        String updatedPath = (String)map.get("updated");
        if(updatedPath != null)
            addField(list, "updated", updatedPath);
        String encodedPath = (String)map.get("encoded");
        if(encodedPath != null)
            addField(list, "encoded", encodedPath);
        String itemPath = (String)map.get("ITEM");
        if(itemPath != null)
        {
            ItemWriter itemWriter = new ItemWriter(this, NodeType.TAG, itemPath);
            list.add(itemWriter);
        }
        ruleSet.addExtraRules(list);
        if(isYouTubeFeed)
            ruleSet.addGroupRules(list);
        else
        if(hasMediaContent)
            ruleSet.addRules(list, !isYouTubeFeed, includeMediaContent);
    }

}
