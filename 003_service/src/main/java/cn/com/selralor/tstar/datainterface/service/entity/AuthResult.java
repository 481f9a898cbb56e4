/*
 * Authentication outcome: a success flag plus the user's details, made only through the nested
 * builder because the constructor is private.
 */
package cn.com.selralor.tstar.datainterface.service.entity;

public class AuthResult extends Result {
    public static class Builder extends Result.Builder {
        private UserInfo userInfo;
        
        public Builder setUserInfo(final UserInfo userInfo) {
            this.userInfo = userInfo;
            return this;
        }
        
        public AuthResult build() {
            return new AuthResult(this.success, this.userInfo);
        }
    }
    
    private final UserInfo userInfo;
    
    private AuthResult(boolean isSuccess, 
            UserInfo userInfo) {
        // The error code is always -1 for this type; any error code set on the builder is not
        // passed on.
        super(isSuccess, -1);
        this.userInfo = userInfo;
    }
    
    public UserInfo getUserInfo() {
        return userInfo;
    }
}
