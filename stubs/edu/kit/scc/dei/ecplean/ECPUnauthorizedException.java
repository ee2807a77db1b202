// Stand-in for the sign-in client's error: the identity provider refused the user name or password.
package edu.kit.scc.dei.ecplean;

public class ECPUnauthorizedException extends ECPAuthenticationException {

    private static final long serialVersionUID = 1L;

    public ECPUnauthorizedException(String message) {
        super(message);
    }
}
