/*
 * Sets the default time zone to Asia/Jakarta and resolves server.port before starting Spring. The
 * port comes from the server section of conf/general.ini when that file exists, and otherwise from
 * the PORT environment variable. With no port, the process exits with status 1.
 */
@file:JvmName("IpPhoneBridgeApplicationKt")

package co.id.garvanor.ipphonebridge

import java.io.File
import java.util.Properties
import java.util.TimeZone
import kotlin.system.exitProcess
import org.apache.logging.log4j.LogManager
import org.ini4j.Wini
import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.scheduling.annotation.EnableScheduling

@SpringBootApplication
@EnableScheduling
class IpPhoneBridgeApplication {
}

fun main(args: Array<String>) {
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jakarta"))
    val pp = Properties()
    if (File("conf/general.ini").exists()) {
        val config = Wini(File("conf/general.ini"))
        // If the ini file exists but has no port key, PORT is not checked and startup stops.
        config["server", "port"]?.let { pp["server.port"] = it }
    }else{
        System.getenv("PORT")?.let { pp["server.port"] = it }
    }
    if (pp["server.port"] == null){
        println("undefined port")
        exitProcess(1)
    }
    val sApp = SpringApplication(IpPhoneBridgeApplication::class.java)
    sApp.setDefaultProperties(pp)
    sApp.run(*args)
    LogManager.getLogger(IpPhoneBridgeApplication::class.java).info("Bridge Start")
}
