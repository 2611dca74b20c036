/*
 * Renders the "home" view for "/" and "/home", putting the authenticated user's name and the
 * integer role value computed by UserRole into the model.
 */
package sw.programme.endecloudserver.controller;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

import sw.programme.endecloudserver.type.UserRole;

@Controller
public class HomeController {

  private final Logger logger = LoggerFactory.getLogger(HomeController.class);

  @GetMapping(path = {"/", "/home"})
  public String home(
    HttpServletRequest request,
    Authentication authentication,
    Model model
  ) {
    int userRoles = UserRole.getRolesWithAuthentication(authentication);
    // Calling getSession with no arguments creates an HTTP session if the request has none, so one
    // exists once the home page has been served.
    request.getSession();
    String username = authentication.getName();

    this.logger.info("username: " + username);
    model.addAttribute("username", username);
    model.addAttribute("userRole", userRoles);

    return "home";
  }
}
