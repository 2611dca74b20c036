/*
 * Sets up a STOMP broker over WebSocket with two endpoints that share one handshake setup. Each
 * handshake first runs the interceptor, which stores a fresh random id in the session attributes
 * and copies the HTTP session attributes. The handshake handler then turns that id into the
 * connection's Principal. Because the id is the user name, a message sent to that user reaches
 * only that one connection, even when two devices log in the same way.
 */
package sw.programme.endecloudserver.configuration;

import java.security.Principal;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.server.support.DefaultHandshakeHandler;
import org.springframework.web.socket.server.support.HttpSessionHandshakeInterceptor;

import sw.programme.endecloudserver.constant.GeneralDefines;
import sw.programme.endecloudserver.manager.SessionManager;

/**
 * STOMP for the devices and the console. Each connection gets an id, kept in its session
 * attributes under SessionManager.SESSION_ID_KEY and used as its user name, so that messages sent
 * to that user reach that connection.
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfiguration implements WebSocketMessageBrokerConfigurer {

    /**
     * Both endpoints get the same handler and interceptor, so devices and console users are named
     * the same way.
     */
    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint(GeneralDefines.WS_ENDPOINT_DEVICE, GeneralDefines.WS_ENDPOINT_CONSOLE_USER)
                .setHandshakeHandler(new DefaultHandshakeHandler() {
                    // This runs after the interceptors, so the id put in beforeHandshake is
                    // already in the attributes.
                    @Override
                    protected Principal determineUser(ServerHttpRequest request, WebSocketHandler wsHandler,
                            Map<String, Object> attributes) {
                        String sessionId = (String) attributes.get(SessionManager.SESSION_ID_KEY);
                        // Principal has only one abstract method, getName, so a lambda can
                        // implement it. The name is the random id, so destinations under
                        // "/user/..." resolve to this connection only.
                        return () -> sessionId;
                    }
                })
                // Copies the HTTP session's attributes, such as the console's login user
                .addInterceptors(new HttpSessionHandshakeInterceptor() {
                    // The id is stored before super runs, so it is there whatever the session
                    // copying does.
                    @Override
                    public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response,
                            WebSocketHandler wsHandler, Map<String, Object> attributes) throws Exception {
                        // Each handshake gets a new UUID. A device that reconnects gets a new name
                        // and does not receive messages meant for its old connection.
                        attributes.put(SessionManager.SESSION_ID_KEY, UUID.randomUUID().toString());
                        // Returns whatever super decides, so a handshake that super refuses stays
                        // refused.
                        return super.beforeHandshake(request, response, wsHandler, attributes);
                    }
                });
    }

    /**
     * The in-memory broker serves topic and queue destinations. Frames sent to "/app/..." go to
     * the application's message handlers instead. For example, AgilityTest sends to
     * "/app/add/agility/data".
     */
    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        registry.enableSimpleBroker("/topic", "/queue");
        registry.setApplicationDestinationPrefixes("/app");
    }
}
