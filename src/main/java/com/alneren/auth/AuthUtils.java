/*
 * Converts item and run permissions to short names and back, reaches the role maps of the
 * role-based authorization strategy, and switches the security context to a given user.
 */
package com.alneren.auth;

import com.michelin.cio.hudson.plugins.rolestrategy.RoleBasedAuthorizationStrategy;
import com.michelin.cio.hudson.plugins.rolestrategy.RoleMap;
import com.synopsys.arc.jenkins.plugins.rolestrategy.RoleType;

import hudson.model.Item;
import hudson.model.Run;
import hudson.model.User;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.security.Permission;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class AuthUtils {

    /**
     * Pairs of a permission id prefix and a short name prefix; item permissions lose their prefix
     * entirely, while run permissions keep "Run.".
     */
    private static final String[][] PERMISSION_PREFIXES =
    {
        { Item.class.getName() + ".", "" },
        { Run.class.getName() + ".", "Run." }
    };

    /**
     * For example, the item permission with id hudson.model.Item.Build becomes Build, and
     * hudson.model.Run.Delete becomes Run.Delete; permissions from other groups give null.
     */
    public static String permissionToString(Permission permission) {
        String permId = permission.getId();
        for (String[] prefixes : PERMISSION_PREFIXES) {
            String idPrefix = prefixes[0];
            String namePrefix = prefixes[1];
            if (permId.startsWith(idPrefix))
                return namePrefix + permId.substring(idPrefix.length());
        }
        return null;
    }

    public static Permission permissionFromString(String permName) {
        // The length up to and including the first dot must equal the short prefix: Build gives 0
        // and matches the empty prefix, and Run.Delete gives 4 and matches Run. Foo.Bar also gives
        // 4 but matches neither, so null is returned.
        int namePrefixLen = permName.indexOf('.') + 1;
        for (String[] prefixes : PERMISSION_PREFIXES) {
            String idPrefix = prefixes[0];
            String namePrefix = prefixes[1];
            if (namePrefixLen == namePrefix.length() && permName.startsWith(namePrefix))
                return Permission.fromId(idPrefix + permName.substring(namePrefixLen));
        }
        return null;
    }

    static RoleMap getRoleMapOfType(RoleType type) throws ReflectiveOperationException {
        RoleBasedAuthorizationStrategy roleStrategy = RoleBasedAuthorizationStrategy.getInstance();
        if (roleStrategy == null)
            throw new RuntimeException("Unsupported authorization strategy");
        // getRoleMaps is not public, so it is called by reflection; when the role strategy is
        // inactive, the check above has already thrown.
        Method getRoleMaps = RoleBasedAuthorizationStrategy.class.getDeclaredMethod("getRoleMaps");
        getRoleMaps.setAccessible(true);
        Map<RoleType,RoleMap> roleMaps = (Map<RoleType,RoleMap>)getRoleMaps.invoke(roleStrategy);
        return roleMaps.get(type);
    }

    public static ACLContext runAs(User u) {
        try {
            return ACL.as(u);
        }
        catch (UsernameNotFoundException e) {
            // When user details cannot be loaded, a token carrying only the user id and no
            // authorities is used instead.
            return ACL.as2(new UsernamePasswordAuthenticationToken(u.getId(), "", Collections.emptySet()));
        }
    }
}
