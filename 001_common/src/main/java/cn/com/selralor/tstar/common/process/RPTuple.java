/*
 * Adds a string map to a TStar record, which processing steps fill and read. The map starts empty
 * and its reference never changes.
 */
package cn.com.selralor.tstar.common.process;

import cn.com.selralor.tstar.common.entity.TStarData;

import java.util.HashMap;
import java.util.Map;

/**
 * 实时处理数据：TStar标准数据加处理过程中解析出的上下文
 */
public class RPTuple extends TStarData {

    private final Map<String, String> context = new HashMap<>();

    public Map<String, String> getContext() {
        return context;
    }
}
