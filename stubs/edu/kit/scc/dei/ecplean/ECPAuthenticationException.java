// Stand-in for the sign-in client's error: sign-in through an identity provider failed.
package edu.kit.scc.dei.ecplean;

public class ECPAuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ECPAuthenticationException(String message) {
        super(message);
    }
}
