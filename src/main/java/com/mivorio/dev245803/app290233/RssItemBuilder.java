package com.mivorio.dev245803.app290233;

import com.xmlrules.parser.model.NodeType;

import java.util.ArrayList;
import java.util.Map;

public final class RssItemBuilder
{
    /**
     * Adds a TrimmedFieldRule that reads character data at path s1 into field s.
     */
    public static void addField(ArrayList arraylist, String s, String s1)
    {
        arraylist.add(new TrimmedFieldRule(NodeType.CHARACTER, s1, new String[0], s));
    }

    /**
     * Adds a rule only for keys present in the rule set's map. The "ITEM" key adds an ItemWriter
     * for the item tag, and extra rules always follow. Then group rules are added if flag1 is set,
     * otherwise standard rules if flag is set. In that addRules call, !flag1 is always true.
     */
    public final void addItemElements(ArrayList arraylist, RuleSet ruleset, boolean flag, boolean flag1, boolean flag2)
    {
        Map map = ruleset.getRules();
        String s = (String)map.get("title");
        if(s != null)
            addField(arraylist, "title", s);
        String s1 = (String)map.get("link");
        if(s1 != null)
            addField(arraylist, "link", s1);
        String s2 = (String)map.get("description");
        if(s2 != null)
            addField(arraylist, "description", s2);
        String s3 = (String)map.get("content");
        if(s3 != null)
            addField(arraylist, "content", s3);
        String s4 = (String)map.get("pubdate");
        if(s4 != null)
            addField(arraylist, "pubdate", s4);
        String s5 = (String)map.get("updated");
        if(s5 != null)
            addField(arraylist, "updated", s5);
        String s6 = (String)map.get("encoded");
        if(s6 != null)
            addField(arraylist, "encoded", s6);
        String s7 = (String)map.get("ITEM");
        if(s7 != null)
        {
            ItemWriter itemwriter1 = new ItemWriter(this, NodeType.TAG, s7);
            arraylist.add(itemwriter1);
        }
        ruleset.addExtraRules(arraylist);
        if(flag1)
            ruleset.addGroupRules(arraylist);
        else
        if(flag)
            ruleset.addRules(arraylist, !flag1, flag2);
    }

}
