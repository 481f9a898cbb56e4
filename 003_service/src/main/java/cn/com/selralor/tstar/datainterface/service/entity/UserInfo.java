/*
 * Holds one user's account data: group, a list of terminal types, username and id, mobile and
 * email, an API key, an Integer named initApiKeyVisitIP and a load time, all set at construction.
 */
package cn.com.selralor.tstar.datainterface.service.entity;

import java.util.List;

public class UserInfo {
    private final String group;
    /**
     * The only field not declared final; nothing in this class reassigns it, so it keeps the list
     * passed to the constructor.
     */
    private List<String> terminalTypeList;
    private final String username;
    private final Integer userId;
    private final String mobile;
    private final String email;
    private final String apiKey;
    private final Integer initApiKeyVisitIP;
    private final Long loadTime;
    
    public UserInfo(String group,
            List<String> terminalTypeList,
            String username,
            Integer userId,
            String mobile,
            String email,
            String apiKey,
            Integer initApiKeyVisitIP,
            Long loadTime) {
        // Five fields are required, while terminalTypeList, mobile, email and initApiKeyVisitIP
        // may be null; a null among the five throws before any field is set.
        if (group == null
                || username == null
                || userId == null
                || apiKey == null
                || loadTime == null) {
            throw new IllegalArgumentException("Fields: group, username, userId, apiKey, loadTime cannot be null.");
        }

        this.group = group;
        this.terminalTypeList = terminalTypeList;
        this.username = username;
        this.userId = userId;
        this.mobile = mobile;
        this.email = email;
        this.apiKey = apiKey;
        this.initApiKeyVisitIP = initApiKeyVisitIP;
        this.loadTime = loadTime;
    }

    public String getGroup() {
        return group;
    }

    public List<String> getTerminalTypeList() {
        return terminalTypeList;
    }

    public String getUsername() {
        return username;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Boxed Integer, never null after construction.
     */
    public Integer getUserId() {
        return userId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public Integer getInitApiKeyVisitIP() {
        return initApiKeyVisitIP;
    }

    /**
     * Boxed Long, never null after construction, since the constructor rejects null.
     */
    public Long getLoadTime() {
        return loadTime;
    }
}
