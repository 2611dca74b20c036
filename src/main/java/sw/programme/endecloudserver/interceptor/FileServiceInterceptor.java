/*
 * Tracks in-flight requests on the shared FileService by raising its count before each handled
 * request and lowering it when the request completes.
 */
package sw.programme.endecloudserver.interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

import sw.programme.endecloudserver.service.FileService;

@Component
public class FileServiceInterceptor implements HandlerInterceptor {
    @Autowired
    private FileService fileService;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        fileService.increaseRequestCount();

        // Always returns true, so the request always proceeds and the counter is only bookkeeping.
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // Spring calls afterCompletion only when preHandle returned true, which here is every
        // time, so each increment gets one decrement even when the handler threw (ex non-null).
        fileService.decreaseRequestCount();
    }
}
