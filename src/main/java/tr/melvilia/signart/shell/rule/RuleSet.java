/*
 * Keeps rules in insertion order and answers with the allowed flag of the first rule whose
 * patterns all match the three values.
 */
package tr.melvilia.signart.shell.rule;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class RuleSet
{
    private List rules;
    
    public RuleSet() 
    {
        this.rules = new LinkedList();
    }
    
    public final void addRule(String firstRegex, String secondRegex, String thirdRegex, 
                              boolean allowed)
    {
        Rule rule = new Rule(firstRegex, secondRegex, thirdRegex, allowed);
        this.rules.add(rule);
    }
    
    /**
     * Earlier rules take precedence over later ones; when no rule matches, or the set is empty, a
     * plain Exception is thrown instead of a default answer.
     */
    public final boolean evaluate(String firstValue, String secondValue, String thirdValue) 
        throws Exception 
    {
        Iterator i = this.rules.iterator();
        while (i.hasNext())
        {
            Rule rule;
            if ((rule = (Rule)i.next()).matches(firstValue, secondValue, thirdValue))
            {
                return rule.isAllowed();
            }
        }
        
        throw new Exception("Cannot find a rule!");
    }
    
    /**
     * Replaces the list, so rules added afterwards start a fresh order.
     */
    public final void clear()
    {
        this.rules = new LinkedList();
    }
}
