/*
 * Sets up STOMP messaging over WebSocket. Clients connect at /_ws. Frames sent to /app
 * destinations go to application handlers, and an in-memory simple broker relays /topic
 * destinations. A subscription listener registers each phone number that subscribes to its partial
 * topic in ClientHolder, or refreshes the connect time of a number already there.
 */
package co.id.garvanor.ipphonebridge

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.springframework.context.annotation.Configuration
import org.springframework.context.event.EventListener
import org.springframework.messaging.simp.SimpMessageHeaderAccessor
import org.springframework.messaging.simp.config.MessageBrokerRegistry
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker
import org.springframework.web.socket.config.annotation.StompEndpointRegistry
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer
import org.springframework.web.socket.messaging.SessionSubscribeEvent

@Configuration
@EnableWebSocketMessageBroker
class WebSocketConfig : WebSocketMessageBrokerConfigurer {
    override fun configureMessageBroker(registry: MessageBrokerRegistry) {
        // The simple broker keeps subscriptions in memory, so every subscription is lost on
        // restart.
        registry.enableSimpleBroker("/topic")
        registry.setApplicationDestinationPrefixes("/app")
    }

    override fun registerStompEndpoints(registry: StompEndpointRegistry) {
        registry.addEndpoint("/_ws")
    }

    /** A phone that subscribes to /topic/partial/{number} is recorded; a known one keeps its counts. */
    @EventListener
    fun onSubscribe(event: SessionSubscribeEvent) {
        val destination = SimpMessageHeaderAccessor.getDestination(event.message.headers) ?: return
        // Other subscriptions, such as /topic/other, are ignored.
        if (!destination.startsWith("/topic/partial/")) return
        // For example, /topic/partial/5551 gives the number "5551".
        val number = destination.removePrefix("/topic/partial/")
        // Local time to the millisecond, as text.
        val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"))
        // The let block yields Unit, which is non-null, so put runs only when the number is
        // absent. A known client keeps its request counts and only its connectAt changes.
        ClientHolder.get()[number]?.let { it.connectAt = now } ?: ClientHolder.put(number, Client(number, now, ""))
    }
}
