package com.dalralin.backup.server.web.session;

import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.entity.User;

import org.springframework.security.providers.encoding.PasswordEncoder;
import org.springframework.security.userdetails.UserDetails;
import org.springframework.security.userdetails.UserDetailsService;
import org.springframework.security.userdetails.UsernameNotFoundException;

/**
 * Spring Security's source of users: the users in the database. The principal of a login is
 * the om User itself.
 */
public class DatabaseUserDetailsService implements UserDetailsService {

    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        User user = UserFacade.getUser(username);

        if(user == null)
            throw new UsernameNotFoundException("No user " + username);

        return user;
    }

    /**
     * Checks a login's password against the hash stored with the user (see UserFacade).
     */
    public static class HashedPasswordEncoder implements PasswordEncoder {

        public String encodePassword(String rawPass, Object salt) {
            return UserFacade.hashPassword(rawPass);
        }

        public boolean isPasswordValid(String encPass, String rawPass, Object salt) {
            return UserFacade.checkPassword(encPass, rawPass);
        }
    }
}
