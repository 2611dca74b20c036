/*
 * Adds the file-service interceptor to every path under "/file/" except the status endpoint, so
 * status requests never pass through the interceptor.
 */
package sw.programme.endecloudserver.configuration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import sw.programme.endecloudserver.interceptor.FileServiceInterceptor;

@Configuration
public class WebConfiguration implements WebMvcConfigurer {

    @Autowired
    private FileServiceInterceptor fileServiceInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(fileServiceInterceptor)
                .addPathPatterns("/file/**").excludePathPatterns("/file/service/status");
    }
}
