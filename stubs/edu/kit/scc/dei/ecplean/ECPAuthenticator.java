// Stand-in for the sign-in client (SAML ECP): no identity provider here, so authenticate() always fails.
package edu.kit.scc.dei.ecplean;

import java.net.URI;

import org.apache.http.impl.client.HttpClientBuilder;

public class ECPAuthenticator {

    /**
     * This stub drops every argument, while the library's authenticator uses them for the sign-in
     * at the identity provider.
     */
    public ECPAuthenticator(HttpClientBuilder clientBuilder, String username, String password,
        URI idpEcpUri, URI spUri, String proxyUsername, String proxyPassword)
    {
    }

    /**
     * @return user name and password for the service provider after a successful sign-in.
     * @throws ECPAuthenticationException
     *             always: sign-in through an identity provider is not available here.
     */
    public String[] authenticate() throws ECPAuthenticationException {
        throw new ECPAuthenticationException("sign-in not available");
    }
}
