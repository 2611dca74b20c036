/*
 * Renders the "error" view for GET "errors", putting the current response status code into the
 * model under "status".
 */
package sw.programme.endecloudserver.controller;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class ErrorController {

  @RequestMapping(value = "errors", method = RequestMethod.GET)
  public String error(
    HttpServletResponse response,
    Model model
  ) {
    // The status is read from the servlet response, so the view shows the code set by whichever
    // request was forwarded here.
    model.addAttribute(
      "status", response.getStatus()
    );
    return "error";
  }
}
