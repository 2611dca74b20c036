/*
 * Sets up web security with a filter chain that opens a fixed list of paths and requires login for
 * the rest, plus a UserDetailsService that loads console users through EnDeCloudDataManager.
 * prePostEnabled turns on Spring's @PreAuthorize and @PostAuthorize checks on methods elsewhere,
 * which compare against the roles built here.
 */
package sw.programme.endecloudserver.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.SecurityFilterChain;

import sw.programme.endecloudserver.constant.GeneralDefines;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.model.User;
import sw.programme.endecloudserver.type.UserRole;

/**
 * The console is behind a form login; the device paths are open, and JwtAuthenticationFilter
 * guards the device socket. CustomPasswordEncoder is the password encoder.
 */
@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityConfiguration {

    /**
     * Spring Security tries the matchers in the order given, so the open paths must come before
     * anyRequest(); a path added after anyRequest() would never be reached. The open list covers
     * the device and file paths, the device socket endpoint and "/errors", the page
     * BeanConfiguration sends every error to. Any other request, including the console socket
     * endpoint, needs a form login, whose success goes to CustomAuthenticationSuccessHandler.
     */
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http,
            CustomAuthenticationSuccessHandler customAuthenticationSuccessHandler) throws Exception {
        // With CSRF turned off, a POST or PUT with a body is accepted without a CSRF token, from
        // both devices and the console.
        http.csrf().disable()
                .authorizeRequests()
                .antMatchers("/device/**", "/v2/device/**", "/file/**", "/v2/file/**",
                        GeneralDefines.WS_ENDPOINT_DEVICE + "/**", "/errors").permitAll()
                .anyRequest().authenticated()
                .and()
                .formLogin().successHandler(customAuthenticationSuccessHandler);
        return http.build();
    }

    /**
     * Users come from the data manager; the authority is "ROLE_" and the role name.
     */
    @Bean
    public UserDetailsService userDetailsService(EnDeCloudDataManager enDeCloudDataManager) {
        // Spring calls this once per login attempt. Nothing is cached here, so each attempt reads
        // the user again through the data manager.
        return username -> {
            User user = enDeCloudDataManager.executeGetUser(username);
            // A null from the data manager means no such user. Spring Security reports
            // UsernameNotFoundException as a failed login, not as a server error.
            if (user == null) {
                throw new UsernameNotFoundException("User not found: " + username);
            }
            // The stored, already encoded password is passed on unchanged so the password encoder
            // can match it. roles() adds the "ROLE_" prefix itself, so the role name must not
            // start with it. For example, a role name "ADMIN" becomes the authority "ROLE_ADMIN".
            return org.springframework.security.core.userdetails.User.withUsername(user.getUsername())
                    .password(user.getPassword())
                    .roles(UserRole.valueOf(user.getRoleId()).getRoleName())
                    .build();
        };
    }
}
