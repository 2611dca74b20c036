/*
 * Hands password hashing and password checking to the data manager bean, so Spring Security uses
 * that bean's scheme and not one of its own.
 */
package sw.programme.endecloudserver.configuration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

import sw.programme.endecloudserver.manager.EnDeCloudDataManager;

@Component
public class CustomPasswordEncoder implements PasswordEncoder {

    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;

    @Override
    public String encode(CharSequence rawPassword) {
        if (rawPassword == null)
            throw new IllegalArgumentException("Password cannot be null");
        return enDeCloudDataManager.encodePassword(rawPassword.toString());
    }

    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        if (rawPassword == null)
            throw new IllegalArgumentException("Password cannot be null");

        // A missing or empty stored hash returns false without calling the manager, whereas a null
        // raw password throws.
        if (encodedPassword == null || encodedPassword.isEmpty())
            return false;

        return enDeCloudDataManager.validatePassword(rawPassword.toString(), encodedPassword);
    }
}
