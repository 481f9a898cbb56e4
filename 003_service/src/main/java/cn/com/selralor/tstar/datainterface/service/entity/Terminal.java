/*
 * Holds a terminal's id, register time and a String-keyed description map, all in final fields.
 */
package cn.com.selralor.tstar.datainterface.service.entity;

import java.util.Map;

public class Terminal {
    private final String id;
    private final long registerTime;
    private final Map<String, Object> desc;
    
    /**
     * Rejects a null id and fixes registerTime at 0.
     */
    public Terminal(String id, Map<String, Object> desc) {
        if (id == null) {
            throw new IllegalArgumentException("Terminal id cannot be null.");
        }
        this.id = id;
        this.desc = desc;
        this.registerTime = 0;
    }
    
    /**
     * Stores all three arguments as given.
     */
    public Terminal(String id, long registerTime,
            Map<String, Object> desc) {
        this.id = id;
        this.registerTime = registerTime;
        this.desc = desc;
    }
    
    public String getId() {
        return id;
    }
    
    public long getRegisterTime() {
        return registerTime;
    }
    
    public Map<String, Object> getDesc() {
        return desc;
    }

    /**
     * For example, new Terminal("t1", null) prints as Terminal [id=t1, registerTime=0, desc=null].
     */
    @Override
    public String toString() {
        return "Terminal [id=" + id + ", registerTime=" + registerTime
                + ", desc=" + desc + "]";
    }
}
