package com.garletia.tcat.monitoring.tomcat.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;

/**
 * Session search criteria entered in the console. Each criterion is given as text and is used
 * only when the text is set and valid; the setters parse it once.
 */
public class SessionSearchInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private boolean apply;
    private boolean useAttr;

    /** Regular expression the session id must match. */
    private String sessionId;
    /**
     * Set together with sessionId. It is null when the text is blank or not a valid expression,
     * and null turns the criterion off.
     */
    private Pattern sessionIdPattern;
    /** Age and idle time bounds, in seconds. */
    private String ageFrom;
    /**
     * Each *Sec field is null when its text is null, blank, not a whole number or beyond the long
     * range; null means that bound is not applied.
     */
    private Long ageFromSec;
    private String ageTo;
    private Long ageToSec;
    private String idleTimeFrom;
    private Long idleTimeFromSec;
    private String idleTimeTo;
    private Long idleTimeToSec;
    /** Part of the last accessed IP. */
    private String lastIP;
    /** Comma-separated regular expressions, each must match an attribute name. */
    private String attrName;
    private List<Pattern> attrNamePatterns = new ArrayList<Pattern>();

    public boolean isApply()
    {
        return apply;
    }

    public void setApply(boolean apply)
    {
        this.apply = apply;
    }

    /**
     * @return <code>true</code> if the attributes are asked for or searched by name.
     */
    public boolean isUseAttr()
    {
        // Searching by attribute name needs the attributes, so it counts as using them even when
        // the flag is false.
        return useAttr || isUseAttrName();
    }

    public void setUseAttr(boolean useAttr)
    {
        this.useAttr = useAttr;
    }

    public boolean isUseSearch()
    {
        // True when at least one criterion parsed; the apply flag plays no part here.
        return isUseSessionId() || isUseAgeFrom() || isUseAgeTo() || isUseIdleTimeFrom() || isUseIdleTimeTo()
                || isUseLastIP() || isUseAttrName();
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
        // An invalid expression is not rejected: the pattern stays null and the criterion is
        // dropped.
        sessionIdPattern = StringUtils.isBlank(sessionId) ? null : toPattern(sessionId);
    }

    public boolean isUseSessionId()
    {
        return sessionIdPattern != null;
    }

    public Pattern getSessionIdPattern()
    {
        return sessionIdPattern;
    }

    public String getAgeFrom()
    {
        return ageFrom;
    }

    public void setAgeFrom(String ageFrom)
    {
        this.ageFrom = ageFrom;
        ageFromSec = toLong(ageFrom);
    }

    public boolean isUseAgeFrom()
    {
        return ageFromSec != null;
    }

    public long getAgeFromSec()
    {
        // Gives 0 when unset, and 0 is also a usable bound, so check isUseAgeFrom first.
        return ageFromSec == null ? 0 : ageFromSec;
    }

    public String getAgeTo()
    {
        return ageTo;
    }

    public void setAgeTo(String ageTo)
    {
        this.ageTo = ageTo;
        ageToSec = toLong(ageTo);
    }

    public boolean isUseAgeTo()
    {
        return ageToSec != null;
    }

    public long getAgeToSec()
    {
        return ageToSec == null ? 0 : ageToSec;
    }

    public String getIdleTimeFrom()
    {
        return idleTimeFrom;
    }

    public void setIdleTimeFrom(String idleTimeFrom)
    {
        this.idleTimeFrom = idleTimeFrom;
        idleTimeFromSec = toLong(idleTimeFrom);
    }

    public boolean isUseIdleTimeFrom()
    {
        return idleTimeFromSec != null;
    }

    public long getIdleTimeFromSec()
    {
        return idleTimeFromSec == null ? 0 : idleTimeFromSec;
    }

    public String getIdleTimeTo()
    {
        return idleTimeTo;
    }

    public void setIdleTimeTo(String idleTimeTo)
    {
        this.idleTimeTo = idleTimeTo;
        idleTimeToSec = toLong(idleTimeTo);
    }

    public boolean isUseIdleTimeTo()
    {
        return idleTimeToSec != null;
    }

    public long getIdleTimeToSec()
    {
        return idleTimeToSec == null ? 0 : idleTimeToSec;
    }

    public String getLastIP()
    {
        return lastIP;
    }

    public void setLastIP(String lastIP)
    {
        // Spaces around the text are dropped, and blank text becomes null, which turns the
        // criterion off.
        this.lastIP = StringUtils.trimToNull(lastIP);
    }

    public boolean isUseLastIP()
    {
        return lastIP != null;
    }

    public String getAttrName()
    {
        return attrName;
    }

    public void setAttrName(String attrName)
    {
        this.attrName = attrName;
        // This is a new list, so a list returned earlier by getAttrNamePatterns keeps its old
        // contents.
        attrNamePatterns = new ArrayList<Pattern>();
        // Null text gives no items. Adjacent commas give no empty item, and blank items are
        // skipped, e.g. "a, ,b" yields two patterns.
        for (String regex : StringUtils.split(StringUtils.defaultString(attrName), ','))
        {
            if (StringUtils.isNotBlank(regex))
            {
                Pattern pattern = toPattern(regex);
                if (pattern == null)
                {   // one invalid expression makes the whole criterion unused
                    attrNamePatterns.clear();
                    break;
                }
                attrNamePatterns.add(pattern);
            }
        }
    }

    public boolean isUseAttrName()
    {
        return !attrNamePatterns.isEmpty();
    }

    /**
     * @return the attribute name patterns, empty when not used.
     */
    public List<Pattern> getAttrNamePatterns()
    {
        return attrNamePatterns;
    }

    /**
     * @return the number in the text, or null if it is blank or not a number.
     */
    private static Long toLong(String text)
    {
        try
        {
            // Spaces around the number are allowed, e.g. " 60 " gives 60.
            return Long.valueOf(StringUtils.trim(text));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * @return the compiled (trimmed) regular expression, or null if it is invalid.
     */
    private static Pattern toPattern(String regex)
    {
        try
        {
            // Each expression is trimmed, e.g. " user.* " compiles as "user.*".
            return Pattern.compile(regex.trim());
        }
        catch (PatternSyntaxException e)
        {
            return null;
        }
    }
}
