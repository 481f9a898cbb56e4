/*
 * Builds a server-mode SSLEngine from static Gateway settings. It loads the gateway's JKS keystore
 * for its own key, and loads a trust store only when two-way authentication is on. Each call
 * creates a fresh SSLContext and rereads the keystore files from disk.
 */
package cn.com.selralor.tstar.gateway.securechat;

import cn.com.selralor.tstar.gateway.Gateway;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManagerFactory;

public class GatewaySSLEngineFactory {
    public static SSLEngine createSSLEngine() {
        // Initialize the SSLContext
        String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
        // Falls back to SunX509 when the security property is unset. The same algorithm is used
        // for both key and trust manager factories.
        if (algorithm == null)
            algorithm = "SunX509";

        SSLContext sslContext = null;

        try {
            KeyStore serverKS = KeyStore.getInstance("JKS");
            try (FileInputStream in = new FileInputStream(Gateway.gatewayKeystorePath)) {
                serverKS.load(in, Gateway.gatewayKeystorePassword.toCharArray());
            }
            KeyManagerFactory serverKMF = KeyManagerFactory.getInstance(algorithm);
            // The key password is separate from the keystore password and is used to recover the
            // private key entries.
            serverKMF.init(serverKS, Gateway.gatewayKeyPassword.toCharArray());

            sslContext = SSLContext.getInstance(Gateway.secureProtocol);
            TrustManagerFactory serverTKMF = null;
            if (Gateway.isTwoWay) {
                KeyStore serverTKS = KeyStore.getInstance("JKS");
                try (FileInputStream in = new FileInputStream(Gateway.gatewayKeystoreTrustPath)) {
                    serverTKS.load(in, Gateway.gatewayKeystoreTrustPassword.toCharArray());
                }
                serverTKMF = TrustManagerFactory.getInstance(algorithm);
                serverTKMF.init(serverTKS);
                // With two-way authentication, client certificates are checked against the trust
                // store's entries.
                sslContext.init(serverKMF.getKeyManagers(), serverTKMF.getTrustManagers(), null);
            } else {
                // Null trust managers make the context use the platform's default trust managers.
                sslContext.init(serverKMF.getKeyManagers(), null, null);
            }

            SSLEngine sslEngine = sslContext.createSSLEngine();
            sslEngine.setUseClientMode(false);
            // Client certificates are required only in two-way mode. Otherwise the server does not
            // request them.
            sslEngine.setNeedClientAuth(Gateway.isTwoWay);

            return sslEngine;
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, including a missing file or a wrong password, is rethrown as an
            // Error, which catch (Exception) blocks do not intercept.
            throw new Error("Failed to initialize the server SSLContext", e);
        }
    }
}
