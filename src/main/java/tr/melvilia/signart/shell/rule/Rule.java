/*
 * Decides whether three string values match three patterns, each tested case-insensitively as a
 * substring regular expression. A pattern starting with * matches anything, one starting with !
 * matches when the rest is not found, and any other pattern matches when it is found. A rule
 * matches only when all three patterns match, and its allowed flag is what RuleSet returns for the
 * first matching rule.
 */
package tr.melvilia.signart.shell.rule;

public final class Rule
{
    private String firstPattern;
    private String secondPattern;
    private String thirdPattern;    
    
    private boolean allowed;

    /**
     * Leaves every pattern null, so a rule made this way never matches.
     */
    public Rule() 
    {
        this.firstPattern = null;
        this.thirdPattern = null;
        this.allowed = false;
    }
    
    public Rule(String firstPattern, String secondPattern, String thirdPattern, 
                boolean allowed) 
    {
        this.firstPattern = firstPattern;
        this.secondPattern = secondPattern;
        this.thirdPattern = thirdPattern;
        this.allowed = allowed;
    }
    
    public final boolean isAllowed() 
    {
        return allowed;
    }
    
    /**
     * Checks the first, then the third, then the second pattern, and any null or empty pattern
     * makes the rule fail. A null value throws NullPointerException when its pattern does not
     * start with *.
     */
    public final boolean matches(String firstValue, String secondValue, String thirdValue)
    {
        if (firstPattern == null || firstPattern.length() == 0)
        {
            return false;
        }
        
        boolean firstMatches = false;
        boolean secondMatches = false; 
        boolean thirdMatches = false;
        
        // Only the first character is checked, so "*abc" also matches any value.
        if (firstPattern.startsWith("*"))
        {
            firstMatches = true;
        }
        else if (firstPattern.startsWith("!"))
        {
            // The text after ! goes into the regex unquoted, so regex metacharacters keep their
            // meaning; for example "!test" on "MyTEST" finds the text, so this pattern fails.
            if (!firstValue.matches("(?i).*" + firstPattern.substring(1) + ".*"))
            {
                firstMatches = true;
            } 
        }
        else 
        {
            // Example: pattern "ab" on "xABy" builds "(?i).*ab.*", which matches.
            if (firstValue.matches("(?i).*" + firstPattern + ".*"))
            {
                firstMatches = true;
            }
        }
        
        
        if (thirdPattern != null && thirdPattern.startsWith("*"))
        {
            thirdMatches = true;
        }
        else if ((thirdPattern == null) || (thirdPattern.length() <= 0))
        {
            return false;
        }
        else if (thirdPattern.startsWith("!"))
        {
            if (!thirdValue.matches("(?i).*" + thirdPattern.substring(1) + ".*"))
            {
                thirdMatches = true;
            } 
        }
        else 
        {
            if (thirdValue.matches("(?i).*" + thirdPattern + ".*"))
            {
                thirdMatches = true;
            }
        }
        
        
        if (secondPattern != null && secondPattern.startsWith("*"))
        {
            secondMatches = true;
        }
        else if ((secondPattern == null) || (secondPattern.length() <= 0))
        {
            return false;
        }        
        else if (secondPattern.startsWith("!"))
        {
            if (!secondValue.matches("(?i).*" + secondPattern.substring(1) + ".*"))
            {
                secondMatches = true;
            } 
        }
        else 
        {
            if (secondValue.matches("(?i).*" + secondPattern + ".*"))
            {
                secondMatches = true;
            }
        }
        
        
        if ((firstMatches == true) && (thirdMatches == true) && (secondMatches == true))
        {
            return true;
        }
        else 
        {
            return false;
        }
    }
}
