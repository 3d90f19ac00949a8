// Stand-in for Acegi Security's org.acegisecurity.acls.sid.PrincipalSid: the sid of a principal (user name).
package org.acegisecurity.acls.sid;

import org.springframework.security.core.Authentication;

public final class PrincipalSid {
    private final String principal;

    public PrincipalSid(String principal) {
        this.principal = principal;
    }

    public PrincipalSid(Authentication authentication) {
        this(authentication.getName());
    }

    public String getPrincipal() {
        return principal;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PrincipalSid && ((PrincipalSid) o).principal.equals(principal);
    }

    @Override
    public int hashCode() {
        return principal.hashCode();
    }

    @Override
    public String toString() {
        return "PrincipalSid[" + principal + "]";
    }
}
