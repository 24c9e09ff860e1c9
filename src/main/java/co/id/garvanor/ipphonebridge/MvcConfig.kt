/*
 * Serves files from the web directory, relative to the working directory, at URLs under
 * resources/, with a cache period of 30 days. PathResourceResolver maps the rest of the path to a
 * file below that directory.
 */
package co.id.garvanor.ipphonebridge

import org.springframework.context.annotation.Configuration
import org.springframework.web.servlet.config.annotation.EnableWebMvc
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer
import org.springframework.web.servlet.resource.PathResourceResolver

    @Configuration
    @EnableWebMvc
    class MvcConfig : WebMvcConfigurer {
        override fun addResourceHandlers(registry: ResourceHandlerRegistry) {
            registry.addResourceHandler("resources/**")
                    .addResourceLocations("file:web/")
                    .setCachePeriod(2592000) // 30 days, in seconds
                    .resourceChain(true)
                    .addResolver(PathResourceResolver())
        }
}
