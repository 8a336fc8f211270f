/*
 * Wraps a regex Matcher so callers can read only its numbered capture groups.
 */
package rennoren.dto;

import java.util.regex.Matcher;

public class MatcherGroups {

    private Matcher matcher;

    public MatcherGroups(Matcher matcher) {
        this.matcher = matcher;
    }

    public String group(int group) {
        return matcher.group(group);
    }
}
