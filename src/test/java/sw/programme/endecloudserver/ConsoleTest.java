package sw.programme.endecloudserver;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The console jobs over HTTP with a login.
 */
class ConsoleTest extends ServerTestSupport {

    @Test
    void homeShowsUserNameAndRole() throws Exception {
        HttpResponse<String> response = send(admin(), "GET", "/home", null);
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).contains("<span id=\"username\">admin</span>", "<span id=\"userRole\">1</span>");
    }
}
