/*
 * Closes the scanner of a cached DataQuerier when Guava removes the entry by itself, through
 * expiry or the size limit.
 */
package cn.com.selralor.tstar.datainterface.service.impl;

import cn.com.selralor.tstar.datainterface.service.entity.DataQuerier;

import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//移除监听器，缓存条目被移除时调用；条目过期或被驱逐时关闭ResultScanner
public class DataQuerierRemovalListener implements RemovalListener<Long,DataQuerier>{

    private static final Logger LOG = LoggerFactory.getLogger(DataQuerierRemovalListener.class);
    
    @Override
    public void onRemoval(RemovalNotification<Long,DataQuerier> removal) {
        Long hbaseQuerierId = removal.getKey();
        LOG.debug("remove data querier cause:" + removal.getCause());
        // wasEvicted is false for explicit invalidation and replacement, so those callers must
        // close the scanner themselves.
        if(removal.wasEvicted()){
            DataQuerier querier = removal.getValue();
            querier.getScanner().close();
        }
    }

}
