package sw.programme.endecloudserver.configuration;

import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.web.server.ErrorPage;
import org.springframework.boot.web.server.ErrorPageRegistrar;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.BufferedImageHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.scheduling.annotation.EnableScheduling;

import okhttp3.OkHttpClient;
import sw.programme.endecloudserver.constant.GeneralDefines;
import sw.programme.endecloudserver.manager.SessionManager;
import sw.programme.endecloudserver.model.LocalAppData;

/**
 * The shared beans that the managers, controllers and schedulers inject, and the scheduling of the
 * schedulers.
 */
@Configuration
@EnableScheduling
public class BeanConfiguration {

    /**
     * One thread, so the data manager runs one native call at a time.
     */
    @Bean(destroyMethod = "shutdown")
    public ExecutorService dataUpdateExecutorService() {
        return Executors.newSingleThreadExecutor();
    }

    @Bean(destroyMethod = "shutdown")
    public ExecutorService agilityDataUpdateExecutorService() {
        return Executors.newSingleThreadExecutor();
    }

    /**
     * Background jobs, such as publishing a profile to its devices.
     */
    @Bean(destroyMethod = "shutdown")
    public ExecutorService jobExecutorService() {
        return Executors.newCachedThreadPool();
    }

    @Bean
    public OkHttpClient httpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(GeneralDefines.HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .build();
    }

    @Bean
    public LocalAppData localAppData() {
        return new LocalAppData();
    }

    @Bean
    public SessionManager sessionManager() {
        return new SessionManager();
    }

    /**
     * Writes the enrollment QR code image.
     */
    @Bean
    public HttpMessageConverter<BufferedImage> bufferedImageHttpMessageConverter() {
        return new BufferedImageHttpMessageConverter();
    }

    /**
     * Every error is shown by ErrorController.
     */
    @Bean
    public ErrorPageRegistrar errorPageRegistrar() {
        return registry -> registry.addErrorPages(new ErrorPage("/errors"));
    }
}
