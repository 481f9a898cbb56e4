/*
 * Result of creating a data query: success flag, error code and the numeric id of the new query,
 * built through the nested Builder.
 */
package cn.com.selralor.tstar.datainterface.service.entity;

public class CreateDataQueryResult extends Result {
    public static class Builder extends Result.Builder {
        /**
         * Defaults to 0 when setQueryId is never called.
         */
        private long queryId;

        public Builder setQueryId(long queryId) {
            this.queryId = queryId;
            return this;
        }

        public CreateDataQueryResult build() {
            return new CreateDataQueryResult(success, errorCode, queryId);
        }
    }

    private final long queryId;

    private CreateDataQueryResult(boolean isSuccess, int errorCode, long queryId) {
        super(isSuccess, errorCode);
        this.queryId = queryId;
    }

    public long getQueryId() {
        return queryId;
    }
}
