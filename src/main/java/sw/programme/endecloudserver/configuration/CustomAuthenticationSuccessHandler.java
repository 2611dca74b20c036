/*
 * After a successful login, stores the user name and the full user object in the HTTP session
 * under the two session keys, logs the login with the session id, and redirects the browser to
 * "/home".
 */
package sw.programme.endecloudserver.configuration;

import static sw.programme.endecloudserver.constant.GeneralDefines.SESSION_KEY_LOGIN_USER;
import static sw.programme.endecloudserver.constant.GeneralDefines.SESSION_KEY_LOGIN_USER_OBJ;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

@Component
public class CustomAuthenticationSuccessHandler implements AuthenticationSuccessHandler {

    private final Logger logger = LoggerFactory.getLogger(CustomAuthenticationSuccessHandler.class);

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication
            authentication) throws IOException {
        // Assumes the principal is a Spring Security User; any other principal type makes this
        // cast throw ClassCastException.
        User user = (User) authentication.getPrincipal();

        // getSession() creates a session if the request has none, so the attributes below always
        // have a session to go into.
        HttpSession session = request.getSession();
        session.setAttribute(SESSION_KEY_LOGIN_USER, user.getUsername());
        session.setAttribute(SESSION_KEY_LOGIN_USER_OBJ, user);

        logger.info("User login: " + user.getUsername() + ", session id: " + session.getId());

        response.sendRedirect("/home");
    }
}
